/*
 * Checks the acquisition timeout of the HikariCP or Agroal pool attributed to each datasource.
 * assess first decides whether the rule applies, then resolves the pool through
 * PoolServerCompatibility.pool and returns any unresolved outcome unchanged. A missing or negative
 * timeout is a gap. Otherwise a value of 0, HikariCP's Integer.MAX_VALUE, or anything above
 * 300,000 ms adds one finding, all under the same identity. A timeout from 1 to 300,000 ms is
 * assessed with no finding.
 */
package io.github.bratevio.bootui.engine.databaseadvisor;

import io.github.bratevio.bootui.spi.DatabaseAdvisorEvidenceProvider;

/**
 * Flags a connection pool whose connection acquisition timeout is disabled or excessive.
 */
final class PoolAcquisitionTimeoutRule extends AbstractDriverRule {

    /**
     * Rule id, kept as a constant so it can be referenced outside the constructor.
     */
    static final String ID = "DB-POOL-005";

    /** HikariCP default is 30 seconds; above five minutes callers can block far too long. */
    static final long MAX_ACQUISITION_TIMEOUT_MS = 300_000L;

    PoolAcquisitionTimeoutRule() {
        super(new DatabaseAdvisorRuleDefinition(
                        ID,
                        "Connection pool has a disabled or excessive acquisition timeout",
                        DatabaseAdvisorCategory.CONNECTION_POOL,
                        "MEDIUM",
                        "Detects a HikariCP or Agroal connection pool whose connection acquisition timeout "
                                + "(connectionTimeout on HikariCP, acquisition-timeout on Agroal) is disabled "
                                + "(0 on Agroal, or Integer.MAX_VALUE ms when HikariCP converts 0) or exceeds "
                                + "5 minutes (300,000 ms). Callers waiting on an exhausted pool or an unreachable "
                                + "database then block for minutes or indefinitely instead of failing fast.",
                        "Configure a bounded connection acquisition timeout (HikariCP defaults to 30 seconds via "
                                + "spring.datasource.hikari.connection-timeout; Quarkus Agroal defaults to 5 seconds "
                                + "via quarkus.datasource.jdbc.acquisition-timeout) so callers fail fast under pool "
                                + "exhaustion.",
                        "https://github.com/brettwooldridge/HikariCP#gear-configuration-knobs-baby"),
                "No PostgreSQL, MySQL or MariaDB datasource, or attributed HikariCP/Agroal pool, was detected.");
    }

    @Override
    Outcome assess(DatabaseAdvisorContext context, SchemaSnapshot schema, DatabaseFindings findings) {
        // The rule applies either to a supported server dialect or to any datasource that has an
        // attributed pool, even on another dialect.
        if (!PoolServerCompatibility.applies(schema) && context.poolOf(schema.dataSourceName()) == null) {
            return Outcome.notApplicable();
        }
        PoolServerCompatibility.Result<DatabaseAdvisorEvidenceProvider.PoolSettings> resolved =
                PoolServerCompatibility.pool(context, schema);
        if (resolved.unresolved() != null) {
            return resolved.unresolved();
        }
        DatabaseAdvisorEvidenceProvider.PoolSettings pool = resolved.value();
        Long timeout = pool.connectionTimeoutMs();
        // A negative value is treated the same as an unreadable one; the gap message always names
        // connectionTimeout, even for Agroal.
        if (timeout == null || timeout < 0) {
            return Outcome.gap("the pool's `connectionTimeout` could not be read, so it is not evaluated.");
        }
        boolean agroal = PoolServerCompatibility.agroal(pool);
        // Only the finding text switches to Agroal's property name.
        String name = agroal ? "acquisitionTimeout" : "connectionTimeout";
        if (timeout == 0) {
            findings.add("Datasource `" + schema.dataSourceName() + "`: " + name + " is 0 (disabled), "
                            + "so callers wait indefinitely when the pool is exhausted. Evidence: effective.",
                    identity(schema.dataSourceName()));
        } else if (!agroal && timeout == Integer.MAX_VALUE) {
            // This branch is HikariCP-only; on Agroal, Integer.MAX_VALUE ms instead falls to the
            // next branch and is reported as an excessive duration.
            findings.add("Datasource `" + schema.dataSourceName() + "`: connectionTimeout is "
                            + timeout + " ms (Integer.MAX_VALUE, HikariCP's representation of 0 / disabled), "
                            + "so callers wait indefinitely when the pool is exhausted. Evidence: effective.",
                    identity(schema.dataSourceName()));
        } else if (timeout > MAX_ACQUISITION_TIMEOUT_MS) {
            // The comparison is strict: 600,000 ms is flagged with both values formatted by
            // duration(), while exactly 300,000 ms passes.
            findings.add("Datasource `" + schema.dataSourceName() + "`: " + name + " is "
                            + PoolServerCompatibility.duration(timeout) + " (above "
                            + PoolServerCompatibility.duration(MAX_ACQUISITION_TIMEOUT_MS)
                            + "), so callers can block for minutes when the pool is exhausted. Evidence: effective.",
                    identity(schema.dataSourceName()));
        }
        // The outcome is assessed whether or not a finding was added.
        return Outcome.assessed();
    }

    /**
     * A single identity per datasource, shared by all three finding branches.
     */
    static String identity(String dataSourceName) {
        return DatabaseIdentities.of(dataSourceName, "pool=connection-timeout");
    }
}
