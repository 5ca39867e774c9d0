package io.github.bratevio.bootui.engine.databaseadvisor;

/**
 * `DB-SERVER-001`. PostgreSQL never ends a session that sits idle inside an open
 * transaction when `idle_in_transaction_session_timeout` is 0, its default: the session
 * keeps its locks, and an open transaction keeps vacuum from removing recently dead tuples.
 * A review prompt, not a defect, a server that only runs short, trusted transactions can
 * leave it at 0.
 */
final class PostgresIdleInTransactionTimeoutRule extends AbstractServerSettingRule {
    static final String ID = "DB-SERVER-001";
    static final String SETTING = "idle_in_transaction_session_timeout";

    /**
     * The trailing 9, 6 pair goes to the base rule with the setting name. The setting itself
     * exists only from PostgreSQL 9.6.
     */
    PostgresIdleInTransactionTimeoutRule() {
        super(new DatabaseAdvisorRuleDefinition(
            ID, "PostgreSQL does not end sessions that are idle in a transaction",
            DatabaseAdvisorCategory.SERVER, "LOW",
            "Detects a PostgreSQL server whose idle_in_transaction_session_timeout is 0 (the "
                + "default), so a session that stays idle inside an open transaction is never "
                + "terminated. Such a session keeps its locks, and an open transaction prevents "
                + "vacuuming away recently dead tuples. The value is the one the scan connection's "
                + "own session sees: a pool init statement or a driver option can give pooled "
                + "sessions another, and a role or database setting may override it. It is a review "
                + "prompt, not a defect: a server that only runs trusted, short transactions can "
                + "leave it at 0.",
            "Set idle_in_transaction_session_timeout to a value above the longest legitimate pause "
                + "between two statements of a transaction (for example 60 seconds), on the role or "
                + "database the application connects as, so that a forgotten transaction cannot hold "
                + "locks indefinitely. The PostgreSQL panel's Sessions section lists the sessions "
                + "that are idle in a transaction right now.",
            "https://www.postgresql.org/docs/current/runtime-config-client.html"
                + "#GUC-IDLE-IN-TRANSACTION-SESSION-TIMEOUT"),
            true,
            SETTING,
            9, 6
        );
    }

    @Override
    Outcome assess(DatabaseAdvisorContext context, SchemaSnapshot schema, DatabaseFindings findings) {
        return judge(schema, findings);
    }

    /**
     * Tri-state result: true flags, false passes, null gives no verdict. "0" flags and " 30000 "
     * passes. "30s" gives null because number() rejects a unit suffix, and "-1" gives null too.
     */
    @Override
    Boolean flagged(String value) {
        Long parsed = ServerSettings.number(value);
        // A missing, unparsable or negative value is not evidence either way.
        return parsed == null || parsed < 0 ? null : parsed == 0;
    }

    /**
     * The message always says 0 and ignores `reported`, because 0 is the only value flagged()
     * returns true for.
     */
    @Override
    String text(String dataSourceName, ServerSetting reported) {
        return "Datasource `" + dataSourceName + "`: " + SETTING + " is 0 (disabled): a session"
            + " idle in a transaction is never ended, keeps its locks and blocks vacuum.";
    }
}
