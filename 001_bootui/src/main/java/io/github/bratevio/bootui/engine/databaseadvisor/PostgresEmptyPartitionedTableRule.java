package io.github.bratevio.bootui.engine.databaseadvisor;

import io.github.bratevio.bootui.core.dto.DatabaseAdvisorRuleResultDto;

import java.util.List;

/**
 * PostgreSQL partitioned parent tables (`pg_class.relkind = 'p'`) with no child entries
 * in `pg_inherits`, excluding system and extension-owned tables. PostgreSQL 10 and later
 * reject any `INSERT` into a partitioned table that has no partition and no `DEFAULT`
 * partition to route it to, so such a table turns every write into an error the moment
 * it starts taking traffic.
 */
final class PostgresEmptyPartitionedTableRule extends AbstractDatabaseAdvisorRule {

    PostgresEmptyPartitionedTableRule() {
        super(new DatabaseAdvisorRuleDefinition(
            "DB-PG-006",
            "PostgreSQL partitioned table has no attached partitions",
            DatabaseAdvisorCategory.SCHEMA,
            "HIGH",
            "Detects declaratively partitioned parent tables (pg_class.relkind = 'p') with no child "
                + "partitions in pg_inherits, excluding system and extension-owned tables.",
            "Create or attach at least one partition (or a DEFAULT partition) for the partitioned table "
                + "before inserting rows, or drop the unused partitioned parent table.",
            "https://www.postgresql.org/docs/current/ddl-partitioning.html"
        ));
    }

    @Override
    DatabaseAdvisorRuleResultDto evaluateRule(DatabaseAdvisorContext context) {
        var schemas = context.schemasOf(Dialect.POSTGRESQL);

        // Declarative partitioning (relkind='p' and pg_inherits) requires PostgreSQL 10.
        // Pre-10 servers don't have partitioning at all, never produce a finding, and therefore
        // are out of scope for this rule. A snapshot with an unknown version still runs rather
        // than being silently skipped.
        var candidates = schemas.stream()
            .filter(schema -> !schema.version().known() || schema.version().atLeast(10, 0))
            .toList();
        // Skipped as not applicable only when PostgreSQL schemas exist and every one is known to
        // be older than 10. With no PostgreSQL schema at all, the skip reason below covers it
        // instead.
        if (!schemas.isEmpty() && candidates.isEmpty()) {
            return skipped("Not applicable: declarative partitioning requires PostgreSQL 10 or later.");
        }
        String skipReason = VendorRuleSupport.skipReason(context,
            definition().id(), candidates, VendorFindingKinds.POSTGRES_PARTITIONS,
            "No PostgreSQL datasource was detected.");
        if (skipReason != null) {
            return skipped(skipReason);
        }
        var findings = new DatabaseFindings();
        for (var schema : candidates) {
            // Coverage is recorded for every candidate before the availability check, so a schema
            // whose partition read is unavailable is still accounted for.
            VendorRuleSupport.coverage(context, definition().id(), schema, VendorFindingKinds.POSTGRES_PARTITIONS);
            if (!VendorRuleSupport.available(schema, VendorFindingKinds.POSTGRES_PARTITIONS)) {
                continue;
            }
            for (var partition : schema.vendorFindings().findings(VendorFindingKinds.POSTGRES_PARTITIONS)) {
                // Both flags are tested because emptyPartitionedParent is only meaningful on a
                // parent.
                if (partition.partitionedParent() && partition.emptyPartitionedParent()) {
                    findings.add(schema.dataSourceName() + ": partitioned table " + partition.qualifiedTable()
                            + " has no attached partitions in pg_inherits; every INSERT into it will fail until"
                            + " a partition is attached.",
                        DatabaseIdentities.table(schema.dataSourceName(), null,
                            partition.schema(), partition.table()));
                }
            }
        }
        // The assessed count uses complete(), a separate test from the available() check that
        // gates the findings loop. A schema can therefore add findings without being counted as
        // assessed.
        int assessed = (int) candidates.stream()
            .filter(schema -> VendorRuleSupport.complete(schema, VendorFindingKinds.POSTGRES_PARTITIONS))
            .count();
        return VendorRuleSupport.assessed(this, context, assessed, findings);
    }
}
