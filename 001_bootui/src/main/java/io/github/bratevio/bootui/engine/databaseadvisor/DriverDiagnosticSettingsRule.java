package io.github.bratevio.bootui.engine.databaseadvisor;

import java.util.ArrayList;
import java.util.List;

/**
 * DB-DRIVER-007, a diagnostic setting of the driver is enabled in the datasource configuration.
 *
 * <p>For MySQL Connector/J the settings read are {@code profileSQL}, {@code logSlowQueries},
 * {@code gatherPerfMetrics}, {@code useUsageAdvisor}, {@code traceProtocol}, {@code
 * enablePacketDebug}, {@code autoGenerateTestcaseScript} and {@code explainSlowQueries}; for pgjdbc
 * it is {@code logUnclosedConnections}. Each of them defaults to {@code false}, and each of them
 * adds overhead while it is on.
 *
 * <p>This finds a datasource that configures one of those settings as {@code true}, and says which
 * one and where it was found. Any other value is not reported.
 */
final class DriverDiagnosticSettingsRule extends AbstractDriverRule {

    DriverDiagnosticSettingsRule() {
        super(
                new DatabaseAdvisorRuleDefinition(
                        "DB-DRIVER-007",
                        "JDBC driver diagnostic setting is enabled",
                        DatabaseAdvisorCategory.DRIVER,
                        "LOW",
                        "Detects a datasource using MySQL Connector/J or the PostgreSQL JDBC driver (pgjdbc) where a diagnostic driver property is true in the JDBC URL or the pool's driver properties. For Connector/J: profileSQL, logSlowQueries, gatherPerfMetrics, useUsageAdvisor, traceProtocol, enablePacketDebug, autoGenerateTestcaseScript and explainSlowQueries. For pgjdbc: logUnclosedConnections, which captures a stack trace at each connection opening. They all default to false and add overhead while on. Only configured evidence is read. MariaDB Connector/J is not evaluated.",
                        "Turn the setting off once the investigation it was enabled for is over, or enable it only in an environment where its overhead and log volume do not matter.",
                        "https://dev.mysql.com/doc/connector-j/en/connector-j-connp-props-debugging-profiling.html"),
                "No datasource using MySQL Connector/J or the PostgreSQL JDBC driver (pgjdbc) was detected.");
    }

    @Override
    Outcome assess(DatabaseAdvisorContext context, SchemaSnapshot schema, DatabaseFindings findings) {
        var driver = schema.driver();
        // Datasources on any other driver end the assessment here
        var skipped = PgJdbc.pgjdbcOrConnectorJ(schema, driver);
        if (skipped != null) {
            return skipped;
        }
        // The marker list is the only driver difference
        var markers =
                driver.driver() == DriverSettingCatalog.Driver.PGJDBC
                        ? List.of(DriverSettingCatalog.LOG_UNCLOSED_CONNECTIONS)
                        : DriverSettingCatalog.MYSQL_DIAGNOSTIC_SETTINGS;
        var unknown = new ArrayList<Outcome>();
        var enabled = false;
        // Every marker is checked even after one is found. Each enabled setting gets its own
        // finding, and unresolved ones are still collected.
        for (var name : markers) {
            var setting = BooleanSetting.of(driver, name);
            // An unresolved marker counts as unknown evidence and is never reported as enabled,
            // even if it carries a true value.
            if (setting.unresolved() != null) {
                unknown.add(setting.unresolved());
            } else if (setting.configuredTrue()) {
                findings.add(
                        "Datasource `" + schema.dataSourceName() + "`: `" + name + "` is "
                                + DriverRuleText.shown(setting.configured().value())
                                + ", configured in the "
                                + setting.configured().label()
                                + ", which adds overhead while on (driver default `false`). Evidence: configured.",
                        settingIdentity(schema.dataSourceName(), name));
                enabled = true;
            }
        }
        // Both the finding flag and the unresolved markers are passed on, so an enabled setting
        // and unknown evidence can be concluded together.
        return conclude(enabled, unknown);
    }
}
