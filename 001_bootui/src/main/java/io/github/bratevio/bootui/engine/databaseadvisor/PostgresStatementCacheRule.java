/*
 * Checks one datasource's configured pgjdbc settings for anything that turns off the
 * per-connection prepared-statement cache. After the pgjdbc applicability gate, it reads
 * preferQueryMode and the two cache-size settings independently, adding one finding per disabling
 * setting to the shared DatabaseFindings. A setting that cannot be resolved goes into a list
 * instead of ending the check, so the other settings are still judged. The OR-ed disabled flag and
 * that list are handed together to conclude for the final outcome.
 */
package io.github.bratevio.bootui.engine.databaseadvisor;

import java.util.ArrayList;
import java.util.List;

/**
 * `DB-DRIVER-005`. pgjdbc keeps a per-connection prepared-statement cache of at most
 * `preparedStatementCacheQueries` (default 256) statements, capped at
 * `preparedStatementCacheSizeMiB` (default 5).
 *
 * <p>This rule flags the settings that actively turn the cache off. `preferQueryMode=simple`
 * sends every statement as text with no parse and no bind, so nothing server-side is reused; the
 * cache sizes at or below zero disable the cache outright (the driver treats a negative size as
 * zero too). Only configured evidence is read.
 */
final class PostgresStatementCacheRule extends AbstractDriverRule {
    /**
     * These defaults are the values judgeCache falls back to when a size is not configured, and
     * they appear in the finding text.
     */
    static final int DEFAULT_PREPARED_STATEMENT_CACHE_QUERIES = 256;
    static final int DEFAULT_PREPARED_STATEMENT_CACHE_SIZE_MIB = 5;
    private static final String SIMPLE = "simple";

    PostgresStatementCacheRule() {
        super(new DatabaseAdvisorRuleDefinition(
            "DB-DRIVER-005",
            "PostgreSQL driver prepared-statement cache is disabled",
            DatabaseAdvisorCategory.DRIVER,
            "LOW",
            "Detects a datasource using the PostgreSQL JDBC driver (pgjdbc) whose per-connection "
                + "prepared-statement cache is disabled: preferQueryMode is simple (no parse and no "
                + "bind, text mode only), preparedStatementCacheQueries (default 256) is 0 or below, "
                + "or preparedStatementCacheSizeMiB (default 5) is 0 or below (the driver treats a "
                + "negative value as 0). Only configured evidence is read: settings the driver takes "
                + "from elsewhere are not visible.",
            "Remove the setting unless it is deliberate. pgjdbc documents preferQueryMode as meant "
                + "for debugging, and a value of 0 for either cache setting disables the cache, so "
                + "each statement is parsed again.",
            "https://jdbc.postgresql.org/documentation/use/"),
            "No PostgreSQL datasource using the PostgreSQL JDBC driver (pgjdbc) was detected.");
    }

    @Override
    Outcome assess(DatabaseAdvisorContext context, SchemaSnapshot schema, DatabaseFindings findings) {
        DriverEvidence evidence = schema.driver();
        // A non-null gate ends the assessment before any setting is read, for example when the
        // datasource is not PostgreSQL with pgjdbc.
        Outcome gate = PgJdbc.applicability(schema, evidence);
        if (gate != null) {
            return gate;
        }
        String dataSource = schema.dataSourceName();
        // This collects every unreadable setting, so one unreadable setting does not hide a
        // finding on another.
        var unresolved = new ArrayList<Outcome>();

        var preferQueryMode = SettingReading.of(evidence, DriverSettingCatalog.PREFER_QUERY_MODE);
        boolean disabled;
        if (preferQueryMode.unresolved() != null) {
            unresolved.add(preferQueryMode.unresolved());
            disabled = false;
        } else if (preferQueryMode.configured() == null || !SIMPLE.equals(preferQueryMode.configured().value())) {
            disabled = false;
        } else {
            findings.add("Datasource `" + dataSource + "`: `" + DriverSettingCatalog.PREFER_QUERY_MODE
                    + "` is `" + SIMPLE + "`, configured in the " + preferQueryMode.configured().label()
                    + ", so statements are sent without parse or bind and the prepared-statement cache is not used. "
                    + "Evidence: configured.", settingIdentity(dataSource, DriverSettingCatalog.PREFER_QUERY_MODE));
            disabled = true;
        }

        // The compound |= always calls judgeCache, so each disabling cache setting adds its own
        // finding even when an earlier check already set disabled.
        disabled |= judgeCache(evidence, dataSource, DriverSettingCatalog.PREPARED_STATEMENT_CACHE_QUERIES,
            DEFAULT_PREPARED_STATEMENT_CACHE_QUERIES, findings, unresolved);
        disabled |= judgeCache(evidence, dataSource, DriverSettingCatalog.PREPARED_STATEMENT_CACHE_SIZE_MIB,
            DEFAULT_PREPARED_STATEMENT_CACHE_SIZE_MIB, findings, unresolved);
        return conclude(disabled, unresolved);
    }

    /**
     * `true` when the cache setting is configured at or below zero, which disables the cache.
     */
    private static boolean judgeCache(DriverEvidence evidence, String dataSource, String property,
                                      int defaultValue, DatabaseFindings findings,
                                      List<Outcome> unresolved) {
        var size = IntegerSetting.of(evidence, property, Integer.MIN_VALUE);
        if (size.unresolved() != null) {
            // An unreadable size counts as not disabled here; it is reported only through the
            // unresolved list.
            unresolved.add(size.unresolved());
            return false;
        }
        // The effective value uses the default when nothing is configured, so an unset setting
        // gives 256 or 5 and is not flagged.
        int value = size.effective(defaultValue);
        // Zero counts as disabled, so the boundary is strictly above zero: a configured 1 keeps
        // the cache, while 0 or -5 is reported with its value.
        if (value > 0) {
            return false;
        }
        findings.add("Datasource `" + dataSource + "`: `" + property
                + "` is " + value + ", configured in the " + size.configured().label()
                + ", so the per-connection prepared-statement cache is disabled (driver default " + defaultValue + "). "
                + "Evidence: configured.", settingIdentity(dataSource, property));
        return true;
    }
}
