/*
 * Compares a pool's maximum size with the number of connections the server leaves to an ordinary
 * role. PoolServerCompatibility.fit resolves both sides and classifies how they relate. Any
 * unresolved outcome is returned unchanged. Only the EXCEEDS classification produces a finding;
 * every other classification is assessed silently.
 */
package io.github.bratevio.bootui.engine.databaseadvisor;

/**
 * Flags a pool whose maximum size the server cannot fill.
 */
final class PoolExceedsServerConnectionsRule extends AbstractDriverRule {

    /**
     * Rule id, kept as a constant so it can be referenced outside the constructor.
     */
    static final String ID = "DB-POOL-002";

    /**
     * The second constructor argument is the reason reported when no matching datasource exists.
     */
    PoolExceedsServerConnectionsRule() {
        super(new DatabaseAdvisorRuleDefinition(
                        ID,
                        "Connection pool is larger than the server's connection limit",
                        DatabaseAdvisorCategory.CONNECTION_POOL,
                        "MEDIUM",
                        "Detects a HikariCP or Agroal pool on a PostgreSQL, MySQL or MariaDB datasource whose "
                                + "maximum pool size is larger than the connections the server lets an ordinary "
                                + "role hold: max_connections, minus superuser_reserved_connections and, from "
                                + "PostgreSQL 16, reserved_connections. Such a pool cannot fill, and other "
                                + "clients of the same server count against the same limit. The limit is read "
                                + "from the server in the same bounded scan and is the budget of an ordinary "
                                + "role: a role granted pg_use_reserved_connections, or a superuser, may use "
                                + "the reserved slots. A proxy that multiplexes connections (PgBouncer, RDS "
                                + "Proxy, ProxySQL) is not visible from here and makes a larger pool deliberate.",
                        "Lower the pool's maximum size below the server's usable connections, leaving room "
                                + "for other clients, or raise max_connections if the server can afford it. "
                                + "A pool does not need many connections: HikariCP's pool-sizing guidance "
                                + "starts from a small multiple of the CPU cores. If a connection proxy sits "
                                + "between the application and the database, verify its own limits instead "
                                + "and dismiss this finding.",
                        "https://github.com/brettwooldridge/HikariCP/wiki/About-Pool-Sizing"),
                "No PostgreSQL, MySQL or MariaDB datasource was detected.");
    }

    @Override
    Outcome assess(DatabaseAdvisorContext context, SchemaSnapshot schema, DatabaseFindings findings) {
        // Resolving the pool, the server limit or both can fail, and such a failure arrives as
        // resolved.unresolved().
        PoolServerCompatibility.Result<PoolServerCompatibility.Fit> resolved = PoolServerCompatibility.fit(context, schema);
        if (resolved.unresolved() != null) {
            return resolved.unresolved();
        }
        // By the description, max_connections 100 with 3 superuser-reserved slots leaves 97 usable
        // connections; a pool of 120 is the kind of case classified as EXCEEDS.
        if (resolved.value().share() == PoolServerCompatibility.Share.EXCEEDS) {
            PoolServerCompatibility.Fit fit = resolved.value();
            // The capacity explanation shows how the usable figure was derived, so the finding
            // carries its own arithmetic.
            findings.add("Datasource `" + schema.dataSourceName() + "`: maximumPoolSize "
                            + fit.maximumPoolSize() + " exceeds the " + fit.capacity().usable()
                            + " usable connections (" + fit.capacity().explanation()
                            + "): the pool cannot fill, unless a proxy multiplexes. Evidence: effective.",
                    DatabaseIdentities.of(schema.dataSourceName(), "pool=maximum-size"));
        }
        // Reached both with and without a finding.
        return Outcome.assessed();
    }
}
