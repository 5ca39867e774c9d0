/*
 * Checks a Connector/J datasource's prepared-statement cache settings and gathers every shortfall
 * into one finding. After the shared Connector/J gate, cachePrepStmts decides the path. When it is
 * not configured true, a single condition says the cache is off. Otherwise the SQL length limit
 * and the cache size are each compared with their recommendation. Conditions and unresolved size
 * readings are collected in two lists. The conditions are joined with semicolons into one finding
 * keyed on cachePrepStmts, and both lists go to conclude.
 */
package io.github.bratevio.bootui.engine.databaseadvisor;

import java.util.ArrayList;
import java.util.List;

/**
 * Flags MySQL Connector/J client-side prepared-statement caching that is disabled ({@code cachePrepStmts} is off by default), or
 * that is enabled but configured below the HikariCP-recommended sizes: {@code prepStmtCacheSize} (default 25) and
 * {@code prepStmtCacheSqlLimit} (default 256). The sizes are only judged while the cache is enabled. Informational, LOW.
 *
 * @see <a href="https://github.com/brettwooldridge/HikariCP/wiki/MySQL-Configuration">HikariCP MySQL configuration</a>
 */
final class MySqlStatementCacheRule extends AbstractDriverRule {

  // HikariCP wiki recommendations, followed by the driver defaults.
  static final int RECOMMENDED_PREP_STMT_CACHE_SQL_LIMIT = 2048;
  static final int RECOMMENDED_PREP_STMT_CACHE_SIZE = 250;
  /**
   * The defaults are the fallback argument handed to effective when a size property is judged.
   */
  static final int DEFAULT_PREP_STMT_CACHE_SQL_LIMIT = 256;
  static final int DEFAULT_PREP_STMT_CACHE_SIZE = 25;

  MySqlStatementCacheRule() {
    super(
        new DatabaseAdvisorRuleDefinition(
            "DB-DRIVER-004",
            "MySQL Connector/J prepared-statement cache is off or small",
            DatabaseAdvisorCategory.DRIVER,
            "LOW",
            "Detects a datasource using MySQL Connector/J whose prepared-statement parsing cache is disabled"
                + " (cachePrepStmts, default false, is not true) or, once enabled, is smaller than the HikariCP-recommended"
                + " values: prepStmtCacheSqlLimit (default 256) below 2048 or prepStmtCacheSize (default 25) below 250."
                + " The size and the limit have no effect while the cache is disabled. Only configured evidence is read."
                + " A MariaDB server reached through MySQL Connector/J is included; MariaDB Connector/J is not evaluated.",
            "Evaluate cachePrepStmts=true, prepStmtCacheSize=250 (HikariCP suggests 250-500) and"
                + " prepStmtCacheSqlLimit=2048 in the JDBC URL or in the pool's data-source properties, and measure. The"
                + " cache is held per connection, so a larger size costs memory on every pooled connection.",
            "https://github.com/brettwooldridge/HikariCP/wiki/MySQL-Configuration"),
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

    BooleanSetting cache = BooleanSetting.of(evidence, DriverSettingCatalog.CACHE_PREP_STMTS);
    // Unlike the size properties, an unresolved cachePrepStmts returns at once, because whether
    // the sizes matter at all depends on it.
    if (cache.unresolved() != null) {
      return cache.unresolved();
    }

    List<String> conditions = new ArrayList<>();
    List<Outcome> unresolved = new ArrayList<>();
    // While the cache is off the sizes are not read, since they have no effect; the
    // recommendations are folded into the one condition instead.
    if (!cache.configuredTrue()) {
      conditions.add("`cachePrepStmts` "
          + (cache.configured() == null
              ? "is not set in the JDBC URL or pool properties (default `false`)"
              : "is " + DriverRuleText.shown(cache.configured().value())
                  + " in the " + cache.configured().label())
          + " (recommended: `true`, size >= " + RECOMMENDED_PREP_STMT_CACHE_SIZE
          + ", SQL limit >= " + RECOMMENDED_PREP_STMT_CACHE_SQL_LIMIT + ")");
    } else {
      // The SQL limit is judged before the size, which fixes the order of the two conditions in
      // the joined text. The fifth argument is passed to IntegerSetting.of as the driver minimum.
      judge(evidence, DriverSettingCatalog.PREP_STMT_CACHE_SQL_LIMIT, DEFAULT_PREP_STMT_CACHE_SQL_LIMIT,
          RECOMMENDED_PREP_STMT_CACHE_SQL_LIMIT, 1, conditions, unresolved);
      judge(evidence, DriverSettingCatalog.PREP_STMT_CACHE_SIZE, DEFAULT_PREP_STMT_CACHE_SIZE,
          RECOMMENDED_PREP_STMT_CACHE_SIZE, 0, conditions, unresolved);
    }

    if (!conditions.isEmpty()) {
      String detail = "Datasource `" + schema.dataSourceName() + "`: Connector/J statement cache: "
          + String.join("; ", conditions) + ". Evidence: configured.";
      findings.add(detail, settingIdentity(schema.dataSourceName(), DriverSettingCatalog.CACHE_PREP_STMTS));
    }
    // The finding flag and any unresolved size readings both reach conclude, so an unreadable size
    // can accompany a finding about the other one.
    return conclude(!conditions.isEmpty(), unresolved);
  }

  /** Records a size property whose effective value is below its recommendation. */
  private static void judge(
      DriverEvidence driver, String name, int driverDefault, int recommended, int driverMinimum,
      List<String> conditions, List<Outcome> unresolved) {
    // An unresolved reading is added to the shared list rather than returned, so the caller still
    // judges the other property.
    IntegerSetting setting = IntegerSetting.of(driver, name, driverMinimum);
    if (setting.unresolved() != null) {
      unresolved.add(setting.unresolved());
      return;
    }
    // For example, a configured prepStmtCacheSize of 100 is below 250 and adds
    // "`prepStmtCacheSize` is 100 (<label>), below 250". A value at or above the recommendation
    // adds nothing.
    int effective = setting.effective(driverDefault);
    if (effective < recommended) {
      conditions.add("`" + name + "` is " + effective + " ("
          + (setting.configured() == null ? "driver default" : setting.configured().label())
          + "), below " + recommended);
    }
  }
}
