/*
 * Flags Oracle global indexes whose orphaned-entries flag is YES, for each Oracle schema snapshot
 * that carries index details. If there is no Oracle schema or no such evidence, the whole rule is
 * skipped. Otherwise each schema has its coverage recorded and schemas lacking the details are
 * passed over. For each remaining index, a YES or NO flag counts as evaluated and a YES also
 * becomes a finding. Any other flag value is reported as unknown and not counted. The count and
 * findings are then turned into the result by VendorRuleSupport.assessed.
 */
package io.github.bratevio.bootui.engine.databaseadvisor;

import io.github.bratevio.bootui.core.dto.DatabaseAdvisorRuleResultDto;

import java.util.List;

/**
 * Flags non-domain, usable Oracle indexes with entries from dropped partitions.
 */
final class OracleOrphanedIndexEntriesRule extends AbstractDatabaseAdvisorRule {

    /**
     * Severity is LOW and the category is SCHEMA; the id is read back through definition() when
     * calling VendorRuleSupport.
     */
    OracleOrphanedIndexEntriesRule() {
        super(new DatabaseAdvisorRuleDefinition(
                "DB-ORACLE-004",
                "Oracle global indexes with orphaned partition entries",
                DatabaseAdvisorCategory.SCHEMA,
                "LOW",
                "Detects Oracle global indexes with all_indexes.orphaned_entries = 'YES' left by deferred "
                        + "partition maintenance (DROP/TRUNCATE PARTITION ... UPDATE INDEXES). Domain and "
                        + "already-UNUSABLE indexes are excluded.",
                "Verify whether PMO_DEFERRED_GIDX_MAINT_JOB is scheduled and completing, or run "
                        + "DBMS_PART.CLEANUP_GIDX / ALTER INDEX ... COALESCE CLEANUP during an appropriate window "
                        + "so index scans do not continue traversing entries from dropped partitions.",
                "https://docs.oracle.com/en/database/oracle/oracle-database/19/refrn/ALL_INDEXES.html"));
    }

    @Override
    DatabaseAdvisorRuleResultDto evaluateRule(DatabaseAdvisorContext context) {
        List<SchemaSnapshot> oracleSchemas = context.schemasOf(Dialect.ORACLE);
        // A non-null message means the rule cannot run at all, and it becomes the skipped result.
        String skipMessage = VendorRuleSupport.skipReason(
                context, definition().id(), oracleSchemas,
                VendorFindingKinds.ORACLE_INDEX_DETAILS, "No Oracle datasource was detected.");
        if (skipMessage != null) {
            return skipped(skipMessage);
        }
        DatabaseFindings findings = new DatabaseFindings();
        int evaluatedItems = 0;
        for (SchemaSnapshot schema : oracleSchemas) {
            // Coverage is recorded for every Oracle schema, including schemas that the
            // availability check below then passes over.
            VendorRuleSupport.coverage(context, definition().id(), schema, VendorFindingKinds.ORACLE_INDEX_DETAILS);
            if (!VendorRuleSupport.available(schema, VendorFindingKinds.ORACLE_INDEX_DETAILS)) {
                continue;
            }
            for (OracleIndexDetail detail : schema.vendorFindings().findings(VendorFindingKinds.ORACLE_INDEX_DETAILS)) {
                // Domain and unusable indexes are dropped before the flag is read, so they are
                // neither counted nor reported as unknown.
                if (detail.domain() || detail.unusable()) {
                    continue;
                }
                // Calling equalsIgnoreCase on the literal tolerates a null flag; a null falls
                // through to the unknown branch like any other unexpected value.
                if ("YES".equalsIgnoreCase(detail.orphanedEntries())) {
                    evaluatedItems++;
                    // The identity is the table plus an index= qualifier, so two flagged indexes
                    // on the same table stay distinct findings.
                    findings.add(
                            schema.dataSourceName() + ": index " + detail.schema() + "." + detail.index()
                                    + " on table " + detail.qualifiedTable()
                                    + " has ORPHANED_ENTRIES = YES in all_indexes from deferred "
                                    + "partition maintenance (" + detail.indexType() + ").",
                            DatabaseIdentities.table(schema.dataSourceName(), null,
                                    detail.schema(), detail.table(), "index=" + detail.index()));
                } else if ("NO".equalsIgnoreCase(detail.orphanedEntries())) {
                    evaluatedItems++;
                } else {
                    // An unknown state is noted against the table, but evaluatedItems is not
                    // incremented.
                    unknown(context, detail.qualifiedTable()
                            + ": index orphaned_entries state is unknown in all_indexes.");
                }
            }
        }
        // evaluatedItems counts only indexes with a definite YES or NO answer.
        return VendorRuleSupport.assessed(this, context, evaluatedItems, findings);
    }
}
