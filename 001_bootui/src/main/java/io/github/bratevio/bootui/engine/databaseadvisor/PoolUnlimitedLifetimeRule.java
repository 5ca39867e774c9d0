/*
 * Flags a PostgreSQL or MySQL-family datasource whose HikariCP or Agroal pool has maxLifetime 0,
 * so its connections are never retired for age. assess first runs the shared applicability and
 * pool lookups from PoolServerCompatibility, then returns early for an unreadable or positive
 * lifetime. For a zero lifetime it asks PoolIdleLimitRule for its unresolved outcome and, when
 * there is none, recomputes the idle-close exposure to decide whether DB-POOL-001 already covers
 * the pool. A finding is added only when that exposure is NO, or when the idle rule stopped at an
 * outcome other than a gap.
 */
package io.github.bratevio.bootui.engine.databaseadvisor;

import io.github.bratevio.bootui.spi.DatabaseAdvisorEvidenceProvider;

/**
 * Reports a HikariCP or Agroal pool whose {@code maxLifetime} is 0, so a connection is never retired for age.
 * It stays quiet when DB-POOL-001 reports the same pool.
 */
final class PoolUnlimitedLifetimeRule extends AbstractDriverRule {

    static final String ID = "DB-POOL-003";

    PoolUnlimitedLifetimeRule() {
        super(new DatabaseAdvisorRuleDefinition(
                ID,
                "Connection pool has no maximum connection lifetime",
                DatabaseAdvisorCategory.CONNECTION_POOL,
                "LOW",
                "Detects a HikariCP or Agroal pool on a PostgreSQL, MySQL or MariaDB datasource whose maxLifetime is"
                        + " 0, so a connection is never retired for age. HikariCP recommends a maximum lifetime a few"
                        + " seconds shorter than any limit the database or the infrastructure in between imposes (a"
                        + " firewall or load balancer idle timeout, a server-side connection limit), which BootUI"
                        + " cannot see from here. It stays quiet when DB-POOL-001 reports the datasource, because"
                        + " that finding already includes this setting. Agroal's maximum lifetime is 0 unless"
                        + " configured, and it has background validation that is not observable here, so on Agroal"
                        + " this is a review prompt.",
                "Set a maximum lifetime well below the shortest connection limit on the path to the database"
                        + " (HikariCP's default is 30 minutes; in Quarkus, quarkus.datasource.jdbc.max-lifetime), or"
                        + " keep it unlimited deliberately and rely on keepalive or validation, then dismiss this"
                        + " finding.",
                "https://github.com/brettwooldridge/HikariCP#gear-configuration-knobs-baby"),
                "No PostgreSQL, MySQL or MariaDB datasource was detected.");
    }

    @Override
    Outcome assess(DatabaseAdvisorContext context, SchemaSnapshot schema, DatabaseFindings findings) {
        if (!PoolServerCompatibility.applies(schema)) {
            return Outcome.notApplicable();
        }
        PoolServerCompatibility.Result<DatabaseAdvisorEvidenceProvider.PoolSettings> resolved =
                PoolServerCompatibility.pool(context, schema);
        if (resolved.unresolved() != null) {
            return resolved.unresolved();
        }
        // A null or negative lifetime means the pool value could not be read; 0 is a real setting
        // and is the case this rule reports.
        Long lifetime = resolved.value().maxLifetimeMs();
        if (lifetime == null || lifetime < 0) {
            return Outcome.gap("the pool's `maxLifetime` could not be read, so it is not evaluated.");
        }
        // Any positive lifetime, even one above the server's idle limit, retires connections for
        // age and so passes here.
        if (lifetime > 0) {
            return Outcome.assessed();
        }
        Outcome idleFinding = PoolIdleLimitRule.unresolved(context, schema);
        if (idleFinding != null && idleFinding.kind() == Outcome.Kind.GAP) {
            // Only a gap leaves open whether DB-POOL-001 reports this pool.
            return unsettled(idleFinding.text());
        }
        // A null idle finding is taken to mean the idle limit resolved, since its value is read
        // below without a check; other non-gap outcomes, such as a skip, fall straight through to
        // the finding.
        if (idleFinding == null) {
            // With maxLifetime 0, belowLimit rates the lifetime NO, so the verdict turns on
            // keepalive and idle retirement: for example, keepalive 0 and idleTimeout 0 also rate
            // NO, which gives YES.
            PoolServerCompatibility.Tri verdict = PoolServerCompatibility.exposedToIdleClose(
                    resolved.value(),
                    PoolServerCompatibility.idleLimit(schema).value().millis());
            // YES means the pool is exposed to the server's idle close, the case the class comment
            // leaves to DB-POOL-001, so this rule stays quiet.
            if (verdict == PoolServerCompatibility.Tri.YES) {
                return Outcome.assessed();
            }
            // UNKNOWN leaves open whether DB-POOL-001 fires, so it becomes a gap; NO falls through
            // to the finding.
            if (verdict == PoolServerCompatibility.Tri.UNKNOWN) {
                return unsettled("a pool setting that decides it could not be read");
            }
        }
        // Agroal gets its own wording because on Agroal 0 is also the default unless the Quarkus
        // property is set.
        String detail = PoolServerCompatibility.agroal(resolved.value())
                ? "maxLifetime is 0 (unlimited, the Agroal default unless"
                        + " quarkus.datasource.jdbc.max-lifetime is set), so a connection is never retired for age."
                : "maxLifetime is 0 (unlimited), so a connection is never retired for age.";
        findings.add(
                "Datasource `" + schema.dataSourceName() + "`: " + detail + " Evidence: effective.",
                DatabaseIdentities.of(schema.dataSourceName(), "pool=max-lifetime"));
        return Outcome.assessed();
    }

    /** The outcome when it cannot be settled whether DB-POOL-001 already reports this pool. */
    private static Outcome unsettled(String why) {
        return Outcome.gap("whether DB-POOL-001 already reports this pool could not be settled (" + why + ").");
    }
}
