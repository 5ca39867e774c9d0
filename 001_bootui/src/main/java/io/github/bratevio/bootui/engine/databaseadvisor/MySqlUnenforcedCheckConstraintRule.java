/*
 * Reports MySQL check constraints declared NOT ENFORCED, reading them from vendor findings already
 * gathered in each schema snapshot. Only MySQL snapshots are considered, and those with a known
 * version below 8.0.16 are dropped; the shared vendor support then decides whether the whole rule
 * is skipped. Each remaining snapshot passes through coverage and, when its data is available,
 * contributes one finding per listed constraint. Snapshots whose data is complete are counted into
 * the total given to the assessed result.
 */
package io.github.bratevio.bootui.engine.databaseadvisor;

import io.github.bratevio.bootui.core.dto.DatabaseAdvisorRuleResultDto;

import java.util.List;

final class MySqlUnenforcedCheckConstraintRule extends AbstractDatabaseAdvisorRule {

  MySqlUnenforcedCheckConstraintRule() {
    super(
        new DatabaseAdvisorRuleDefinition(
            "DB-MYSQL-004",
            "Unenforced MySQL check constraints",
            DatabaseAdvisorCategory.SCHEMA,
            "LOW",
            "Detects MySQL 8.0.16+ check constraints on base tables with information_schema.table_constraints.ENFORCED = 'NO'. MariaDB does not expose ENFORCED check constraints and is not evaluated.",
            "Review whether NOT ENFORCED is intentional. Enforce the check constraint with ALTER TABLE ... ALTER CHECK ... ENFORCED after verifying that existing rows satisfy it, or drop an obsolete constraint.",
            "https://dev.mysql.com/doc/refman/8.4/en/create-table-check-constraints.html"));
  }

  @Override
  DatabaseAdvisorRuleResultDto evaluateRule(DatabaseAdvisorContext context) {
    List<SchemaSnapshot> mysqlSchemas = context.schemasOf(Dialect.MYSQL);
    List<SchemaSnapshot> evaluated =
        mysqlSchemas.stream()
            .filter(
                candidate -> !candidate.version().known() || candidate.version().atLeast(8, 0, 16))
            .toList();
    // Skips only when MySQL datasources exist and every one reports a known version older than
    // 8.0.16; an unknown version is kept and evaluated.
    if (!mysqlSchemas.isEmpty() && evaluated.isEmpty()) {
      return skipped("Not applicable: check constraints require MySQL 8.0.16 or later.");
    }
    // The message passed here depends on whether MariaDB datasources are present, since MariaDB
    // snapshots are never in the evaluated list.
    String skip =
        VendorRuleSupport.skipReason(
            context,
            definition().id(),
            evaluated,
            VendorFindingKinds.MYSQL_UNENFORCED_CHECK_CONSTRAINTS,
            context.schemasOf(Dialect.MARIADB).isEmpty()
                ? "No MySQL datasource was detected."
                : "MariaDB does not support NOT ENFORCED check constraints; only MySQL 8.0.16 or later is evaluated.");
    if (skip != null) {
      return skipped(skip);
    }

    DatabaseFindings findings = new DatabaseFindings();
    for (SchemaSnapshot schema : evaluated) {
      // Coverage is called for each evaluated schema before the availability check, so a schema
      // without the data still passes through it.
      VendorRuleSupport.coverage(
          context, definition().id(), schema, VendorFindingKinds.MYSQL_UNENFORCED_CHECK_CONSTRAINTS);
      if (!VendorRuleSupport.available(
          schema, VendorFindingKinds.MYSQL_UNENFORCED_CHECK_CONSTRAINTS)) {
        continue;
      }
      for (MySqlUnenforcedCheckConstraint constraint :
          schema.vendorFindings().findings(VendorFindingKinds.MYSQL_UNENFORCED_CHECK_CONSTRAINTS)) {
        // The identity carries the constraint name as its qualifier, so two constraints on one
        // table become separate findings.
        findings.add(
            schema.dataSourceName()
                + ": check constraint "
                + constraint.constraint()
                + " on "
                + constraint.qualifiedTable()
                + " is NOT ENFORCED (information_schema.table_constraints.ENFORCED = 'NO'); writes and existing rows are not checked.",
            DatabaseIdentities.table(
                schema.dataSourceName(),
                null,
                constraint.schema(),
                constraint.table(),
                "constraint=" + constraint.constraint()));
      }
    }

    int completeDatabases =
        (int)
            evaluated.stream()
                .filter(
                    schema ->
                        VendorRuleSupport.complete(
                            schema, VendorFindingKinds.MYSQL_UNENFORCED_CHECK_CONSTRAINTS))
                .count();
    return VendorRuleSupport.assessed(this, context, completeDatabases, findings);
  }
}
