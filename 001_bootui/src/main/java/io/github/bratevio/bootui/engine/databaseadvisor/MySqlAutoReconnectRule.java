/*
 * Checks each datasource that uses MySQL Connector/J for autoReconnect and autoReconnectForPools
 * set to true, and records one finding for each setting that is configured true. assess first asks
 * the shared Connector/J gate whether the driver can be judged at all. It then reads both settings
 * as booleans from the snapshot's driver evidence, collecting unresolved readings instead of
 * stopping. Whether any finding was made and the collected unresolved outcomes go together to
 * conclude, which produces the rule's outcome.
 */
package io.github.bratevio.bootui.engine.databaseadvisor;

import java.util.ArrayList;
import java.util.List;

/**
 * Flags MySQL Connector/J automatic reconnection, which Connector/J documents as discouraged
 * because it has side effects related to session state and data consistency: it can corrupt
 * in-flight transactions and hide dead connections from the connection pool.
 */
final class MySqlAutoReconnectRule extends AbstractDriverRule {

  static final String ID = "DB-DRIVER-010";
  /**
   * Both names are checked in this order, so autoReconnect is always reported before
   * autoReconnectForPools.
   */
  private static final List<String> SETTINGS =
      List.of(DriverSettingCatalog.AUTO_RECONNECT, DriverSettingCatalog.AUTO_RECONNECT_FOR_POOLS);

  MySqlAutoReconnectRule() {
    super(
        new DatabaseAdvisorRuleDefinition(
            ID,
            "MySQL Connector/J autoReconnect is enabled",
            DatabaseAdvisorCategory.DRIVER,
            "MEDIUM",
            "Detects a datasource using MySQL Connector/J where autoReconnect or "
                + "autoReconnectForPools is true in the JDBC URL or the pool's driver properties. "
                + "Connector/J documents that \"the use of this feature is not recommended, "
                + "because it has side effects related to session state and data consistency\" and "
                + "can corrupt in-flight transactions while hiding dead connections from the "
                + "connection pool. Only configured evidence is read. A MariaDB server reached "
                + "through MySQL Connector/J is included; MariaDB Connector/J is not evaluated.",
            "Remove autoReconnect and autoReconnectForPools (both default to false) and let the "
                + "connection pool (HikariCP or Agroal) validate, evict and replace broken "
                + "connections.",
            "https://dev.mysql.com/doc/connector-j/en/"
                + "connector-j-connp-props-high-availability-and-clustering.html"),
        "No datasource using MySQL Connector/J was detected.");
  }

  @Override
  Outcome assess(
      DatabaseAdvisorContext context, SchemaSnapshot schema, DatabaseFindings findings) {
    DriverEvidence evidence = schema.driver();
    Outcome applicability = MySqlConnectorJ.applicability(schema, evidence);
    // A non-null gate result ends the assessment before any setting is read: not applicable, an
    // unidentified driver, or a skip for another driver.
    if (applicability != null) {
      return applicability;
    }

    List<Outcome> unresolved = new ArrayList<>();
    boolean anyConfigured = false;

    for (String name : SETTINGS) {
      BooleanSetting setting = BooleanSetting.of(evidence, name);
      // An unresolved setting is kept and the loop moves on, so one unreadable property does not
      // hide a configured true in the other.
      if (setting.unresolved() != null) {
        unresolved.add(setting.unresolved());
        continue;
      }
      if (setting.configuredTrue()) {
        String detail =
            "Datasource `"
                + schema.dataSourceName()
                + "`: `"
                + name
                + "` is "
                + DriverRuleText.shown(setting.configured().value())
                + ", configured in the "
                + setting.configured().label()
                + ", which Connector/J discourages because automatic reconnection can corrupt"
                + " session and transaction state (driver default `false`). Evidence: configured.";
        // The identity includes the setting name, so a datasource with both properties true gets
        // two separate findings.
        findings.add(detail, settingIdentity(schema.dataSourceName(), name));
        anyConfigured = true;
      }
    }
    return conclude(anyConfigured, unresolved);
  }
}
