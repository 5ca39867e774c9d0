/*
 * Flags a PostgreSQL server whose reported autovacuum setting reads as off. assess hands the work
 * to the inherited judge. flagged and text are the overrides that turn the reported value into a
 * verdict and into the finding message.
 */
package io.github.bratevio.bootui.engine.databaseadvisor;

/**
 * {@code autovacuum = off} stops routine vacuum and analyze. The autovacuum launcher still starts
 * anti-wraparound vacuums, but dead tuples are no longer reclaimed and planner statistics go stale unless
 * something else vacuums and analyzes. It can be turned off deliberately, for a bulk load for example.
 */
final class PostgresAutovacuumDisabledRule extends AbstractServerSettingRule {

    static final String ID = "DB-SERVER-003";
    static final String SETTING = "autovacuum";

    PostgresAutovacuumDisabledRule() {
        super(new DatabaseAdvisorRuleDefinition(
                ID,
                "PostgreSQL autovacuum is disabled",
                DatabaseAdvisorCategory.SERVER,
                "MEDIUM",
                "Detects a PostgreSQL server with autovacuum = off. The autovacuum launcher still starts"
                        + " anti-wraparound vacuums to prevent transaction ID wraparound, but routine vacuum and"
                        + " analyze never run on their own, so dead tuples accumulate and planner statistics go"
                        + " stale unless something else vacuums and analyzes the tables. It can be deliberate for"
                        + " a bulk load, or when an external scheduler vacuums. The value is the one the scan"
                        + " connection's own session sees.",
                "Turn autovacuum back on (autovacuum = on, a reload is enough) unless vacuum and analyze are"
                        + " scheduled by other means, in which case dismiss this finding. The PostgreSQL panel's"
                        + " Autovacuum health section shows dead tuples and the last (auto)vacuum and analyze per"
                        + " table.",
                "https://www.postgresql.org/docs/current/runtime-config-autovacuum.html#GUC-AUTOVACUUM"),
                true,
                SETTING,
                0,
                0);
    }

    @Override
    Outcome assess(DatabaseAdvisorContext context, SchemaSnapshot schema, DatabaseFindings findings) {
        return judge(schema, findings);
    }

    @Override
    Boolean flagged(String value) {
        // The verdict is the negation of the setting: off reads as false and so is flagged, while
        // on is not. A null from ServerSettings.bool is passed on as null instead of being treated
        // as either.
        Boolean on = ServerSettings.bool(value);
        return on == null ? null : !on;
    }

    @Override
    String text(String dataSourceName, ServerSetting reported) {
        // The message is fixed apart from the datasource name; the reported setting is not quoted
        // in it.
        return "Datasource `" + dataSourceName + "`: autovacuum is off: only the anti-wraparound vacuum runs;"
                + " routine vacuum and analyze never do.";
    }
}
