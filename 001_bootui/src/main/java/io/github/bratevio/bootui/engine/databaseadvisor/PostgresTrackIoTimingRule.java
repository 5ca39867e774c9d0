package io.github.bratevio.bootui.engine.databaseadvisor;

/**
 * `DB-SERVER-005`. `track_io_timing` is off by default, and then neither
 * `pg_stat_database`, `pg_stat_statements` nor `EXPLAIN (ANALYZE, BUFFERS)` records the
 * time spent reading and writing blocks, so a slow statement looks the same whether it
 * waited for disk or for CPU. The timing overhead should be measured on the server's
 * hardware before enabling it, which is why the rule is a review prompt.
 */
final class PostgresTrackIoTimingRule extends AbstractServerSettingRule {
    static final String ID = "DB-SERVER-005";
    static final String SETTING = "track_io_timing";

    /**
     * The trailing 9, 2 pair goes to the base rule with the setting name. track_io_timing exists
     * from PostgreSQL 9.2.
     */
    PostgresTrackIoTimingRule() {
        super(new DatabaseAdvisorRuleDefinition(
            ID, "PostgreSQL does not measure I/O time",
            DatabaseAdvisorCategory.SERVER, "LOW",
            "Detects a PostgreSQL server with track_io_timing = off (the default), so the time "
                + "spent reading and writing blocks is not recorded in pg_stat_database, "
                + "pg_stat_statements or EXPLAIN (ANALYZE, BUFFERS). Without it a slow statement "
                + "cannot be told apart as I/O-bound or CPU-bound from the server's own numbers. "
                + "The value is the one the scan connection's own session sees. It is a review "
                + "prompt: the timing adds a small overhead per block access, which is negligible "
                + "on most current systems.",
            "Enable track_io_timing (a reload is enough, no restart) after measuring the timing "
                + "overhead on the server's hardware, so that the PostgreSQL panel's Statement "
                + "ranking and Vital signs sections report I/O time.",
            "https://www.postgresql.org/docs/current/runtime-config-statistics.html"
                + "#GUC-TRACK-IO-TIMING"),
            true,
            SETTING,
            9, 2
        );
    }

    @Override
    Outcome assess(DatabaseAdvisorContext context, SchemaSnapshot schema, DatabaseFindings findings) {
        return judge(schema, findings);
    }

    /**
     * Flags a value that reads as false. "off" flags and "ON" passes. "yes" gives no verdict
     * because bool() does not accept it.
     */
    @Override
    Boolean flagged(String value) {
        Boolean enabled = ServerSettings.bool(value);
        // An unrecognised value gives no verdict.
        return enabled == null ? null : !enabled;
    }

    @Override
    String text(String dataSourceName, ServerSetting reported) {
        // The message always says off and ignores `reported`, because that is the only case
        // flagged() returns true for.
        return "Datasource `" + dataSourceName + "`: " + SETTING + " is off: block read and"
            + " write time is not measured.";
    }
}
