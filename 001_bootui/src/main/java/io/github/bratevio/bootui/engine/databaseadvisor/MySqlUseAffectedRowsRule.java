package io.github.bratevio.bootui.engine.databaseadvisor;

/**
 * Flags {@code useAffectedRows=true}. Connector/J documents that it does not set the
 * {@code CLIENT_FOUND_ROWS} flag and is not JDBC-compliant, breaking applications that rely on
 * found rows rather than affected rows for DML statements. Informational, MEDIUM.
 *
 * <p>An {@code UPDATE} that writes the values a row already holds then reports {@code 0} rows,
 * which an ORM can read as a lost update (an optimistic-lock or stale-state failure).
 */
final class MySqlUseAffectedRowsRule extends AbstractDriverRule {

  MySqlUseAffectedRowsRule() {
    super(
        new DatabaseAdvisorRuleDefinition(
            "DB-DRIVER-003",
            "MySQL Connector/J reports affected rows instead of found rows",
            DatabaseAdvisorCategory.DRIVER,
            "MEDIUM",
                "Detects a datasource using MySQL Connector/J whose driver property useAffectedRows is true in the JDBC URL or"
                + " the pool's driver properties. Connector/J documents that this does not set the CLIENT_FOUND_ROWS flag,"
                + " \"is not JDBC-compliant and it will break most applications that rely on 'found' rows vs. 'affected rows'"
                + " for DML statements\". An UPDATE that writes the values a row already holds then reports 0 rows, which an"
                + " ORM can read as a lost update (an optimistic-lock or stale-state failure). Only configured evidence is"
                + " read. A MariaDB server reached through MySQL Connector/J is included; MariaDB Connector/J is not"
                + " evaluated.",
                "Remove useAffectedRows (its default is false) unless the application deliberately depends on affected-row"
                + " counts, for example for INSERT ... ON DUPLICATE KEY UPDATE, and then verify how its ORM treats an"
                + " update count of 0.",
            "https://dev.mysql.com/doc/connector-j/en/"
                + "connector-j-connp-props-connection.html"),
        "No datasource using MySQL Connector/J was detected.");
  }

  @Override
  Outcome assess(
      DatabaseAdvisorContext context, SchemaSnapshot schema, DatabaseFindings findings) {
    DriverEvidence evidence = schema.driver();
    // A null outcome means MySQL Connector/J was identified. Any other outcome ends the rule
    // first.
    Outcome applicability = MySqlConnectorJ.applicability(schema, evidence);
    if (applicability != null) {
      return applicability;
    }

    String name = DriverSettingCatalog.USE_AFFECTED_ROWS;
    BooleanSetting setting = BooleanSetting.of(evidence, name);
    // An unresolved value ends the rule with that outcome and no finding.
    if (setting.unresolved() != null) {
      return setting.unresolved();
    }
    // Unset or any value other than true passes, since the driver default is false.
    if (!setting.configuredTrue()) {
      return Outcome.assessed();
    }
    String detail = "Datasource `" + schema.dataSourceName() + "`: `" + name + "` is "
        + DriverRuleText.shown(setting.configured().value())
        + ", configured in the " + setting.configured().label()
        + ", so DML reports changed rows instead of matched rows. Evidence: configured.";
    // The identity uses the setting name, so one datasource gets at most one finding from this
    // rule.
    findings.add(detail, settingIdentity(schema.dataSourceName(), name));
    return Outcome.assessed();
  }
}
