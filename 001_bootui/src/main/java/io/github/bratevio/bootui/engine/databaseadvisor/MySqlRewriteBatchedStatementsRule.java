/*
 * Suggests rewriteBatchedStatements for a Connector/J datasource on which Hibernate JDBC batching
 * is in use. assess passes three gates in order, and any of them can return early: the shared
 * Connector/J applicability check, batchingGate, and an unresolved reading of the setting. Only
 * when the setting is not configured true does it fetch the datasource's batching details from the
 * context and record a single finding that names the batch size.
 */
package io.github.bratevio.bootui.engine.databaseadvisor;

import io.github.bratevio.bootui.spi.DatabaseAdvisorEvidenceProvider;

/**
 * Suggests {@code rewriteBatchedStatements} when Hibernate JDBC batching is
 * configured, so that Connector/J rewrites batched INSERT or REPLACE
 * statements into multi-values statements. Informational, MEDIUM.
 */
final class MySqlRewriteBatchedStatementsRule extends AbstractDriverRule {

  MySqlRewriteBatchedStatementsRule() {
    super(
        new DatabaseAdvisorRuleDefinition(
            "DB-DRIVER-002",
            "MySQL Connector/J does not rewrite batched statements",
            DatabaseAdvisorCategory.DRIVER,
            "MEDIUM",
            "Detects a datasource using MySQL Connector/J where Hibernate JDBC batching is enabled (hibernate.jdbc.batch_size"
                + " above 1) but the driver property rewriteBatchedStatements, whose default is false, is not true in the"
                + " JDBC URL or the pool's driver properties. Without it Connector/J does not rewrite a batch of prepared"
                + " INSERT or REPLACE statements into multi-values statements. Only configured evidence is read. A"
                + " MariaDB server reached through MySQL Connector/J is included; MariaDB Connector/J is not evaluated.",
            "Evaluate rewriteBatchedStatements=true in the JDBC URL or in the pool's data-source properties and measure."
                + " Connector/J documents that it enables multi-queries regardless of allowMultiQueries, which might allow"
                + " SQL injection when plain statements are used with unsanitized input (Hibernate uses prepared"
                + " statements). Rewritten batches can also report different update counts and generated keys: read the"
                + " Connector/J documentation for rewritten INSERT ... ON DUPLICATE KEY UPDATE batches and for"
                + " Statement.getGeneratedKeys() before enabling it.",
            "https://dev.mysql.com/doc/connector-j/en/"
                + "connector-j-connp-props-performance-extensions.html"),
        "No datasource using MySQL Connector/J was detected.");
  }

  @Override
  Outcome assess(
      DatabaseAdvisorContext context, SchemaSnapshot schema, DatabaseFindings findings) {
    DriverEvidence evidence = schema.driver();
    Outcome applicability = MySqlConnectorJ.applicability(schema, evidence);
    if (applicability != null) {
      return applicability;
    }
    // batchingGate runs before the setting is read, and a non-null outcome from it ends the
    // assessment. The batch size read further down is fetched only after this gate has let the
    // datasource through.
    Outcome gate = batchingGate(context, schema);
    if (gate != null) {
      return gate;
    }

    String name = DriverSettingCatalog.REWRITE_BATCHED_STATEMENTS;
    BooleanSetting setting = BooleanSetting.of(evidence, name);
    if (setting.unresolved() != null) {
      return setting.unresolved();
    }
    // A true setting means the driver already rewrites batches, so the datasource counts as
    // assessed with no finding.
    if (setting.configuredTrue()) {
      return Outcome.assessed();
    }

    DatabaseAdvisorEvidenceProvider.JdbcBatching batching =
        context.jdbcBatchingOf(schema.dataSourceName());
    // Two wordings cover an absent property and an explicit non-true value. For example, not set
    // with a batch size of 50 gives "`rewriteBatchedStatements` is not set in the JDBC URL or the
    // pool's driver properties (driver default `false`) while Hibernate batches writes (batch size
    // 50)".
    String state = setting.configured() == null
        ? "is not set in the JDBC URL or the pool's driver properties (driver default `false`)"
        : "is " + DriverRuleText.shown(setting.configured().value())
            + ", configured in the " + setting.configured().label();
    String detail = "Datasource `" + schema.dataSourceName() + "`: `" + name + "` " + state
        + " while Hibernate batches writes (batch size " + batching.batchSize()
        + "). Evidence: configured.";
    findings.add(detail, settingIdentity(schema.dataSourceName(), name));
    return Outcome.assessed();
  }
}
