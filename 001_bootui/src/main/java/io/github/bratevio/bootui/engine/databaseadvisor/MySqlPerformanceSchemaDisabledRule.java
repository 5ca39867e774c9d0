package io.github.bratevio.bootui.engine.databaseadvisor;

/**
 * Flags a MySQL server with {@code performance_schema = OFF}: the statement digests, wait and lock
 * instrumentation behind the MySQL panel's statement ranking, sessions and blocking sections never
 * get collected. The variable is read-only at runtime, so the only remediation is a restart with it
 * on. MariaDB is skipped: it leaves the Performance Schema off by default and is best effort here.
 */
final class MySqlPerformanceSchemaDisabledRule
    extends AbstractServerSettingRule {

  static final String ID = "DB-SERVER-007";
  static final String SETTING = "performance_schema";

  MySqlPerformanceSchemaDisabledRule() {
    super(
        new DatabaseAdvisorRuleDefinition(
            ID,
            "MySQL Performance Schema is disabled",
            DatabaseAdvisorCategory.SERVER,
            "LOW",
            "Detects a MySQL server with performance_schema = OFF. It is on by default, so it "
                + "was turned off on purpose or by a memory-saving configuration. Without it "
                + "the server keeps no statement digests, wait or lock instrumentation, which is "
                + "the evidence behind the MySQL panel's Statement ranking, Sessions and "
                + "blocking and Index handler sections. The variable is read-only at runtime and "
                + "the value is the one the scan connection's own session sees. "
                + "MariaDB is skipped: it leaves the Performance Schema off by default and BootUI "
                + "treats MariaDB as best effort.",
            "Remove performance_schema=OFF from the server configuration and restart the "
                + "server, unless the memory it needs (tens of megabytes) cannot be spared, in "
                + "which case dismiss this finding. With it on, the MySQL panel's Statement "
                + "ranking section lists the statements that take the most time.",
            "https://dev.mysql.com/doc/refman/8.4/en/"
                + "performance-schema-startup-configuration.html"),
        false,
        SETTING,
        5,
        5);
  }

  @Override
  Outcome scope(SchemaSnapshot schema) {
    // Tested before the inherited scope, so MariaDB always gets this specific skip reason.
    if (schema.dialect() == Dialect.MARIADB) {
      return Outcome.skip(
          "MariaDB leaves `performance_schema` off by default and is best effort here, so it is"
              + " not evaluated.");
    }
    return super.scope(schema);
  }

  @Override
  Outcome assess(
      DatabaseAdvisorContext context, SchemaSnapshot schema, DatabaseFindings findings) {
    // The setting is read and flagged by the inherited judge through flagged and text.
    return judge(schema, findings);
  }

  @Override
  Boolean flagged(String value) {
    Boolean on = ServerSettings.bool(value);
    // OFF flags and ON passes. A value that does not parse as a boolean gives null, so it is
    // neither flagged nor passed.
    return on == null ? null : !on;
  }

  @Override
  String text(String dataSourceName, ServerSetting reported) {
    // The reported value is not quoted, because the message states OFF.
    return "Datasource `"
        + dataSourceName
        + "`: performance_schema is OFF: no statement digests or wait instrumentation are"
        + " collected.";
  }
}
