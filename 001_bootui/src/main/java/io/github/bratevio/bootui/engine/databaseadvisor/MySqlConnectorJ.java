package io.github.bratevio.bootui.engine.databaseadvisor;

/**
 * The applicability gate shared by the MySQL Connector/J rules: these driver properties exist for
 * MySQL Connector/J only. A MariaDB database reached through MySQL Connector/J counts, while the
 * properties are skipped for MariaDB Connector/J (its properties differ), for other drivers, and
 * for an unidentified driver on a MySQL-family database.
 */
final class MySqlConnectorJ {

  private MySqlConnectorJ() {
  }

  /**
   * Returns the outcome when no Connector/J evidence can be judged, or {@code null} when the rule
   * may read its driver settings.
   */
  static AbstractDriverRule.Outcome applicability(SchemaSnapshot schema, DriverEvidence driver) {
    // Missing driver evidence is treated as an unknown driver.
    DriverSettingCatalog.Driver kind =
        driver == null ? DriverSettingCatalog.Driver.UNKNOWN : driver.driver();
    // Tested first, so MySQL Connector/J proceeds whatever dialect was detected.
    if (kind == DriverSettingCatalog.Driver.MYSQL_CONNECTOR_J) {
      return null;
    }
    // A non-MySQL-family database is not applicable, unless it uses MariaDB Connector/J, which
    // falls through to a skip.
    if (!schema.dialect().isMySqlFamily()
        && kind != DriverSettingCatalog.Driver.MARIADB_CONNECTOR_J) {
      return AbstractDriverRule.Outcome.notApplicable();
    }
    // An unidentified driver reports that outcome ahead of either driver-specific skip.
    AbstractDriverRule.Outcome unidentified = AbstractDriverRule.driverUnidentified(driver);
    if (unidentified != null) {
      return unidentified;
    }
    return kind == DriverSettingCatalog.Driver.MARIADB_CONNECTOR_J
        ? AbstractDriverRule.Outcome.skip(
            "uses MariaDB Connector/J, whose properties differ from MySQL Connector/J's (it"
                + " has a different bulk setting, for one); not evaluated.")
        : AbstractDriverRule.Outcome.skip(
            "uses the driver `"
                + DatabaseAdvisorRuleSupport.detail(driver.driverName())
                + "`, not MySQL Connector/J; not evaluated.");
  }
}
