package io.github.bratevio.bootui.engine.databaseadvisor;

import io.github.bratevio.bootui.spi.DatabaseAdvisorEvidenceProvider;

/**
 * `DB-DRIVER-001`. With `reWriteBatchedInserts=true` pgjdbc rewrites a batched
 * `INSERT` into a multi-row `INSERT` and documents the effect as a 2-3x improvement:
 * without it each statement of a batch is still sent as its own one-row `INSERT`. It
 * only matters when the application batches inserts. The driver property is only visible
 * when it is configured through the JDBC URL or the pool's driver properties: settings the
 * driver takes from elsewhere (a service file, driverconfig.properties) are not visible.
 */
final class PostgresRewriteBatchedInsertsRule extends AbstractDriverRule {

    PostgresRewriteBatchedInsertsRule() {
        super(new DatabaseAdvisorRuleDefinition(
            "DB-DRIVER-001",
            "PostgreSQL driver does not rewrite batched inserts",
            DatabaseAdvisorCategory.DRIVER,
            "MEDIUM",
            "Detects a datasource using the PostgreSQL JDBC driver (pgjdbc) where Hibernate JDBC"
                + " batching is enabled (hibernate.jdbc.batch_size above 1) but the driver property "
                + "reWriteBatchedInserts, whose default is false, is not true in the JDBC URL or the "
                + "pool's driver properties. Without it each batched insert is still sent as its own "
                + "one-row statement. Only configured evidence is read: settings the driver takes "
                + "from elsewhere (a service file, driverconfig.properties) are not visible.",
            "Set reWriteBatchedInserts=true in the JDBC URL or in the pool's data-source properties "
                + "(for HikariCP, spring.datasource.hikari.data-source-properties."
                + "reWriteBatchedInserts) and measure: pgjdbc documents that it turns batched inserts "
                + "into multi-row inserts, a 2-3x improvement. It affects INSERT statements only, and "
                + "Hibernate cannot batch inserts of entities that use GenerationType.IDENTITY (see "
                + "HIB-ID-006).",
            "https://jdbc.postgresql.org/documentation/use/"),
            "No PostgreSQL datasource using the PostgreSQL JDBC driver (pgjdbc) was detected.");
    }

    @Override
    Outcome assess(DatabaseAdvisorContext context, SchemaSnapshot schema, DatabaseFindings findings) {
        // Any other dialect is not applicable, so it is neither skipped nor assessed.
        if (schema.dialect() != Dialect.POSTGRESQL) {
            return Outcome.notApplicable();
        }
        DriverEvidence evidence = schema.driver();
        // A non-null outcome means the driver could not be identified, and that outcome is
        // returned as is.
        Outcome unidentified = driverUnidentified(evidence);
        if (unidentified != null) {
            return unidentified;
        }
        // Only pgjdbc has this property. Any other identified driver is skipped and its name is
        // quoted.
        if (evidence.driver() != DriverSettingCatalog.Driver.PGJDBC) {
            return Outcome.skip("uses the driver `" + DatabaseAdvisorRuleSupport.detail(evidence.driverName())
                + "`, not the PostgreSQL JDBC driver (pgjdbc); not evaluated.");
        }
        // A non-null gate ends the check before the property is read. Per the rule definition, a
        // finding needs Hibernate batching with a batch size above 1.
        Outcome batching = batchingGate(context, schema);
        if (batching != null) {
            return batching;
        }
        String property = DriverSettingCatalog.RE_WRITE_BATCHED_INSERTS;
        BooleanSetting setting = BooleanSetting.of(evidence, property);
        // A property whose value cannot be resolved ends with that outcome, not with a finding.
        if (setting.unresolved() != null) {
            return setting.unresolved();
        }
        // Only a configured true passes, because the driver default is false.
        if (setting.configuredTrue()) {
            return Outcome.assessed();
        }
        DatabaseAdvisorEvidenceProvider.JdbcBatching batch = context.jdbcBatchingOf(schema.dataSourceName());
        // Two message forms. An absent property cites the driver default `false`. A configured
        // value such as `false` in the JDBC URL is quoted with where it was set.
        String observed = setting.configured() == null
            ? "is not set in the JDBC URL or the pool's driver properties (driver default `false`)"
            : "is " + DriverRuleText.shown(setting.configured().value()) + ", configured in the "
            + setting.configured().label();
        findings.add("Datasource `" + schema.dataSourceName() + "`: `" + property + "` " + observed
                + " while Hibernate batches writes (batch size " + batch.batchSize() + "). Evidence: configured.",
            settingIdentity(schema.dataSourceName(), property));
        // Assessed whether or not a finding was added.
        return Outcome.assessed();
    }
}
