/*
 * Flags a MySQL-family server whose reported sql_mode contains neither strict mode. scope keeps
 * only MySQL-family dialects, and assess delegates to the base judge, which relies on flagged to
 * read the mode string and on text to word the finding. flagged answers in three states: true to
 * flag, false to pass, and null when the value is missing or holds syntax it does not recognise.
 */
package io.github.bratevio.bootui.engine.databaseadvisor;

/**
 * Verifies the effective MySQL/MariaDB SQL mode is strict. MySQL 8.0+ and MariaDB 10.2.4+ enable
 * {@code STRICT_TRANS_TABLES} by default; weakening or disabling strict mode can allow invalid,
 * truncated, or implicitly defaulted data in DML statements. Read-only.
 */
final class MySqlStrictSqlModeRule extends AbstractServerSettingRule {

  static final String ID = "DB-SERVER-008";
  static final String SETTING = "sql_mode";

  MySqlStrictSqlModeRule() {
    super(
        new DatabaseAdvisorRuleDefinition(
            ID,
            "MySQL/MariaDB strict transactional SQL mode is disabled",
            DatabaseAdvisorCategory.SERVER,
            "MEDIUM",
            "Detects a MySQL or MariaDB server whose session sql_mode includes neither"
                + " STRICT_TRANS_TABLES nor STRICT_ALL_TABLES. Both MySQL 8.0+ and MariaDB"
                + " 10.2.4+ enable STRICT_TRANS_TABLES by default; without a strict mode,"
                + " invalid, missing, out-of-range or over-long values in DML statements can be"
                + " silently truncated or coerced to implicit defaults instead of raising an"
                + " error. The value is the one the scan connection's own session sees.",
            "Restore STRICT_TRANS_TABLES (or STRICT_ALL_TABLES) in the server's sql_mode"
                + " configuration and check that neither sessionVariables in the JDBC URL nor"
                + " connectionInitSql on the pool strips strict mode from application"
                + " connections.",
            "https://dev.mysql.com/doc/refman/8.4/en/sql-mode.html#sql-mode-strict"),
        false,
        SETTING,
        0,
        0,
        "No MySQL or MariaDB datasource was detected.");
  }

  @Override
  Outcome scope(SchemaSnapshot schema) {
    return schema.dialect().isMySqlFamily() ? null : Outcome.notApplicable();
  }

  @Override
  Outcome assess(
      DatabaseAdvisorContext context, SchemaSnapshot schema, DatabaseFindings findings) {
    return judge(schema, findings);
  }

  @Override
  Boolean flagged(String value) {
    if (value == null) {
      return null;
    }
    String trimmed = value.trim();
    if (trimmed.isEmpty()) {
      // An empty sql_mode is the most permissive mode of all.
      return Boolean.TRUE;
    }
    boolean strict = false;
    // The -1 limit keeps trailing empty pieces, so a value ending in a dangling comma yields an
    // empty token and returns null instead of passing.
    for (String mode : trimmed.split(",", -1)) {
      String token = mode.trim();
      if (token.isEmpty() || !isIdentifierToken(token)) {
        // Unknown syntax is not a configuration BootUI understands: do not fail it.
        return null;
      }
      // Matching ignores case, and every token is still scanned after a match, so a later
      // malformed token returns null even once a strict mode was found. For example,
      // NO_ZERO_DATE,STRICT_ALL_TABLES gives false, while ONLY_FULL_GROUP_BY alone gives true.
      if ("STRICT_TRANS_TABLES".equalsIgnoreCase(token)
          || "STRICT_ALL_TABLES".equalsIgnoreCase(token)) {
        strict = true;
      }
    }
    return !strict;
  }

  /**
   * Accepts ASCII letters, digits and underscores, with no digit allowed as the first character,
   * so 1MODE or a token containing a space or hyphen is rejected.
   */
  private static boolean isIdentifierToken(String token) {
    for (int i = 0; i < token.length(); i++) {
      char c = token.charAt(i);
      boolean valid =
          (c >= 'A' && c <= 'Z')
              || (c >= 'a' && c <= 'z')
              || (c >= '0' && c <= '9' && i > 0)
              || c == '_';
      if (!valid) {
        return false;
      }
    }
    return true;
  }

  @Override
  String text(String dataSourceName, ServerSetting reported) {
    // A null value prints as empty. A mode longer than 64 characters is cut to its first 64
    // followed by an ellipsis.
    String sqlMode = reported.value() == null ? "" : reported.value().trim();
    return "Datasource `"
        + dataSourceName
        + "`: `sql_mode` is "
        + (sqlMode.isEmpty()
            ? "empty"
            : "`" + (sqlMode.length() <= 64 ? sqlMode : sqlMode.substring(0, 64) + "...") + "`")
        + " (neither `STRICT_TRANS_TABLES` nor `STRICT_ALL_TABLES` is enabled), so invalid or"
        + " over-long values can be coerced instead of rejected.";
  }
}
