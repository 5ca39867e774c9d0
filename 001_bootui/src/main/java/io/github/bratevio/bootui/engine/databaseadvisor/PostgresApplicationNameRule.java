/*
 * Flags a pgjdbc datasource whose configured ApplicationName is missing, blank or equal to the
 * driver's default name. assess first defers to PgJdbc.applicability and then to SettingReading
 * for any outcome that ends the check. It then picks one of three state phrases, or returns
 * assessed for any other name, and adds a single finding keyed by the datasource and the setting.
 */
package io.github.bratevio.bootui.engine.databaseadvisor;

/**
 * Reports a pgjdbc datasource whose {@code ApplicationName} is not configured, blank or the driver default
 * {@code PostgreSQL JDBC Driver}, so its connections cannot be told apart in {@code pg_stat_activity}.
 */
final class PostgresApplicationNameRule extends AbstractDriverRule {

    PostgresApplicationNameRule() {
        super(new DatabaseAdvisorRuleDefinition(
                "DB-DRIVER-009",
                "PostgreSQL connections do not carry an application name",
                DatabaseAdvisorCategory.DRIVER,
                "LOW",
                "Detects a datasource using the PostgreSQL JDBC driver (pgjdbc) whose driver property"
                        + " ApplicationName is not configured in the JDBC URL or the pool's driver properties, is"
                        + " blank, or equals the driver default \"PostgreSQL JDBC Driver\". Connections then show"
                        + " that default name in pg_stat_activity and cannot be told apart from other"
                        + " applications'. Only configured evidence is read: settings the driver takes from"
                        + " elsewhere are not visible, and no query is run. Another PostgreSQL JDBC driver is not"
                        + " evaluated.",
                "Set ApplicationName in the JDBC URL or in the pool's data-source properties (for HikariCP,"
                        + " spring.datasource.hikari.data-source-properties.ApplicationName) to a name that"
                        + " identifies the application, so its sessions can be found in pg_stat_activity and the"
                        + " server logs.",
                "https://jdbc.postgresql.org/documentation/use/"),
                "No PostgreSQL datasource using the PostgreSQL JDBC driver (pgjdbc) was detected.");
    }

    @Override
    Outcome assess(DatabaseAdvisorContext context, SchemaSnapshot schema, DatabaseFindings findings) {
        DriverEvidence driverEvidence = schema.driver();
        // A non-null outcome here ends the check unchanged; null means the rule applies.
        Outcome applicability = PgJdbc.applicability(schema, driverEvidence);
        if (applicability != null) {
            return applicability;
        }
        String key = DriverSettingCatalog.APPLICATION_NAME;
        SettingReading setting = SettingReading.of(driverEvidence, key);
        // An unresolved reading is returned as the rule's outcome, so no finding is made from a
        // setting that could not be settled.
        if (setting.unresolved() != null) {
            return setting.unresolved();
        }
        String state;
        // This is the consequence for the missing and default-name cases; the blank case replaces
        // it, because then the connections carry no name at all.
        String consequence = "so connections report the name `PostgreSQL JDBC Driver` in pg_stat_activity";
        if (setting.configured() == null) {
            state = "is not configured in the JDBC URL or the pool's driver properties";
        } else if (setting.configured().value().isBlank()) {
            state = "is blank, configured in the " + setting.configured().label();
            consequence = "so connections carry no application name in pg_stat_activity";
        } else if (DriverSettingCatalog.PGJDBC_DEFAULT_APPLICATION_NAME.equals(setting.configured().value())) {
            state = "is set to the driver default, configured in the " + setting.configured().label();
        } else {
            return Outcome.assessed();
        }
        findings.add(
                "Datasource `" + schema.dataSourceName() + "`: `" + key + "` " + state + ", "
                        + consequence + ". Evidence: configured.",
                settingIdentity(schema.dataSourceName(), key));
        return Outcome.assessed();
    }
}
