/*
 * Decides whether a HikariCP pool can hold an idle connection past the server's idle-session
 * limit. unresolved() holds every precondition: a supported dialect, a resolvable pool, a pool
 * that is not Agroal, and a resolved server idle limit. assess relies on its null result to read
 * the pool and the limit without further checks. PoolServerCompatibility.exposedToIdleClose then
 * gives a three-valued answer. UNKNOWN becomes a gap and NO is assessed with no finding. Any other
 * value adds one finding that spells out maxLifetime, keepaliveTime and idle retirement next to
 * the server limit.
 */
package io.github.bratevio.bootui.engine.databaseadvisor;

import io.github.bratevio.bootui.spi.DatabaseAdvisorEvidenceProvider;

/**
 * Flags a pool that can hold an idle connection past the server's idle-session timeout.
 */
final class PoolIdleLimitRule extends AbstractDriverRule {

    /**
     * Rule id, kept as a constant so it can be referenced outside the constructor.
     */
    static final String ID = "DB-POOL-001";

    /**
     * The second argument is the reason reported when no PostgreSQL, MySQL or MariaDB datasource
     * exists.
     */
    PoolIdleLimitRule() {
        super(new DatabaseAdvisorRuleDefinition(
                        ID,
                        "Connection pool can keep a connection idle longer than the server allows",
                        DatabaseAdvisorCategory.CONNECTION_POOL,
                        "MEDIUM",
                        "Detects a HikariCP pool on a PostgreSQL, MySQL or MariaDB datasource that can hold an "
                                + "idle connection longer than the server lets a session stay idle (MySQL/MariaDB "
                                + "wait_timeout, PostgreSQL idle_session_timeout when above 0). It fires only when "
                                + "the pool does nothing about it: maxLifetime is 0 or not below the server limit, "
                                + "no keepaliveTime shorter than the limit pings idle connections, and idle "
                                + "retirement does not get there first (it needs minimumIdle 0 and an idleTimeout, "
                                + "plus the 30 seconds of scheduling variation HikariCP documents, below the "
                                + "limit). The pool may then hand out a connection the server has already closed. "
                                + "Whether the application sees an error or only reconnection latency depends on "
                                + "connection validation, which is not read here. The server value is the one the "
                                + "scan connection's own session sees; a pool init statement or driver option can "
                                + "give pooled sessions another.",
                        "Set maxLifetime several seconds shorter than the server's idle-session limit, or set "
                                + "keepaliveTime (at least 30 seconds, below that limit and below maxLifetime) so "
                                + "idle connections are pinged before the server closes them. HikariCP documents "
                                + "that maxLifetime \"should be several seconds shorter than any database or "
                                + "infrastructure imposed connection time limit\". Or raise the server limit "
                                + "(MySQL wait_timeout) or disable it for pooled roles (PostgreSQL "
                                + "idle_session_timeout), which the PostgreSQL manual advises against enforcing "
                                + "on pooled connections.",
                        "https://github.com/brettwooldridge/HikariCP#gear-configuration-knobs-baby"),
                "No PostgreSQL, MySQL or MariaDB datasource was detected.");
    }

    @Override
    Outcome assess(DatabaseAdvisorContext context, SchemaSnapshot schema, DatabaseFindings findings) {
        // Every precondition lives in unresolved(). A null result here is what makes the unchecked
        // reads below valid.
        Outcome unresolved = unresolved(context, schema);
        if (unresolved != null) {
            return unresolved;
        }
        // The pool is read straight from the context; this read depends on unresolved() having
        // resolved a pool for this datasource.
        DatabaseAdvisorEvidenceProvider.PoolSettings pool = context.poolOf(schema.dataSourceName());
        // The idle limit is resolved a second time; value() is usable only because unresolved()
        // returned null, which requires this same call to have resolved.
        PoolServerCompatibility.IdleLimit server = PoolServerCompatibility.idleLimit(schema).value();
        // The comparison is done in milliseconds against the server limit.
        PoolServerCompatibility.Tri exposed =
                PoolServerCompatibility.exposedToIdleClose(pool, server.millis());
        if (exposed == PoolServerCompatibility.Tri.UNKNOWN) {
            // The finding names the server setting, so the user can see which limit could not be
            // compared.
            return Outcome.gap("a pool setting that decides whether idle connections outlive `"
                    + server.setting() + "` could not be read, so it is not evaluated.");
        }
        // Any Tri value other than UNKNOWN and NO falls through and is reported.
        if (exposed == PoolServerCompatibility.Tri.NO) {
            return Outcome.assessed();
        }
        findings.add(text(schema, pool, server), identity(schema.dataSourceName()));
        return Outcome.assessed();
    }

    /// Why the rule cannot be assessed, or null when it can evaluate.
    static Outcome unresolved(DatabaseAdvisorContext context, SchemaSnapshot schema) {
        // The dialect check comes first, so unsupported datasources are not-applicable rather than
        // skipped.
        if (!PoolServerCompatibility.applies(schema)) {
            return Outcome.notApplicable();
        }
        PoolServerCompatibility.Result<DatabaseAdvisorEvidenceProvider.PoolSettings> pool =
                PoolServerCompatibility.pool(context, schema);
        if (pool.unresolved() != null) {
            return pool.unresolved();
        }
        // The Agroal check needs the resolved pool settings, so it must come after the pool has
        // been resolved.
        if (PoolServerCompatibility.agroal(pool.value())) {
            return Outcome.skip("the Agroal pool exposes neither a keepalive nor a validation setting, "
                    + "so whether it keeps idle connections alive is not observable.");
        }
        // This returns null only when the server idle limit resolved, and assess depends
        // on that.
        return PoolServerCompatibility.idleLimit(schema).unresolved();
    }

    /**
     * A single identity per datasource for this rule.
     */
    static String identity(String dataSourceName) {
        return DatabaseIdentities.of(dataSourceName, "pool=idle-limit");
    }

    private static String text(
            SchemaSnapshot schema,
            DatabaseAdvisorEvidenceProvider.PoolSettings pool,
            PoolServerCompatibility.IdleLimit server) {
        // A zero maxLifetime or keepaliveTime is shown as a word rather than passed to duration().
        String lifetime = pool.maxLifetimeMs() == 0 ? "0 (none)" : PoolServerCompatibility.duration(pool.maxLifetimeMs());
        String keepalive = pool.keepaliveTimeMs() == 0 ? "0 (off)" : PoolServerCompatibility.duration(pool.keepaliveTimeMs());
        // minimumIdle is tested first: above 0, idleTimeout is not shown at all. For example,
        // minimumIdle 0 with idleTimeout 600,000 ms is shown as that duration marked too late, and
        // idleTimeout 0 is shown as never.
        String idleRetirement = pool.minimumIdle() > 0
                ? "minimumIdle " + pool.minimumIdle() + " (no idle retirement)"
                : pool.idleTimeoutMs() == 0
                        ? "idleTimeout 0 (never)"
                        : "idleTimeout " + PoolServerCompatibility.duration(pool.idleTimeoutMs())
                                + " (too late)";
        // The message lists all three pool settings beside the server limit, so it shows why none
        // of them prevents the idle close.
        return "Datasource `" + schema.dataSourceName() + "`: maxLifetime " + lifetime
                + ", keepaliveTime " + keepalive + ", " + idleRetirement
                + ", server idle limit " + PoolServerCompatibility.duration(server.millis())
                + " (" + server.setting() + "): the pool may hand out a connection the server "
                + "already closed. Evidence: effective.";
    }
}
