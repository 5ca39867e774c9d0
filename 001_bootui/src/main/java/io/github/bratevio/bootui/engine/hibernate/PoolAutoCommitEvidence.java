/*
 * Decides, for one persistence unit, either why the pool-level auto-commit comparison cannot be
 * made or which two facts it compares: whether Hibernate is told the provider disables
 * auto-commit, and the pool's auto-commit default. `of` checks in a fixed order: transaction mode,
 * then the provider setting, then pool attribution, then the pool's reported default. Each early
 * exit records the matching evidence gap on the context before returning. Callers must test
 * `skipped()` first, because a skipped instance holds a null pool and placeholder `false` flags.
 */
package io.github.bratevio.bootui.engine.hibernate;

/// Observed evidence about the persistence unit's pool and its auto-commit default.
///
/// The shared basis of the pool-level auto-commit rules.
record PoolAutoCommitEvidence(
        String skipReason, boolean providerDisablesAutoCommit, HibernatePoolObservation pool, boolean poolAutoCommit) {

    static PoolAutoCommitEvidence of(HibernateContext context) {
        var settings = context.factorySettings();
        // Applicability is marked before any skip, so even a skipped result reports whether the
        // unit has entities.
        context.evidence().markApplicableIf(!context.entities().isEmpty());
        switch (settings.transactionMode()) {
            case JTA -> {
                return skip("JTA transaction management was detected; the pool's auto-commit default does "
                        + "not apply.");
            }
            case UNKNOWN -> {
                context.missingEvidence(HibernateEvidenceGap.FACTORY_SETTING);
                return skip("The persistence unit's transaction mode could not be observed.");
            }
            // Any mode other than JTA or UNKNOWN falls through and continues to the remaining
            // checks.
            default -> {}
        }
        if (settings.providerDisablesAutoCommit() == null) {
            context.missingEvidence(HibernateEvidenceGap.FACTORY_SETTING);
            return skip("Hibernate's effective hibernate.connection.provider_disables_autocommit could not "
                    + "be observed.");
        }
        var pool = context.pool();
        if (pool == null) {
            context.missingEvidence(HibernateEvidenceGap.POOL_GUARANTEES_BY_DESIGN);
            return skip("The persistence unit could not be attributed to one HikariCP or Agroal pool; no "
                    + "connection is acquired to find out.");
        }
        if (pool.autoCommit() == null) {
            context.missingEvidence(HibernateEvidenceGap.POOL_GUARANTEES_BY_DESIGN);
            return skip("The attributed pool did not report its auto-commit default; no connection is "
                    + "acquired to find out.");
        }
        return new PoolAutoCommitEvidence(null, settings.providerDisablesAutoCommit(), pool, pool.autoCommit());
    }

    private static PoolAutoCommitEvidence skip(String reason) {
        // The `false` flags and null pool are placeholders. `poolDescription` must not be called
        // on a skipped instance because `pool` is null.
        return new PoolAutoCommitEvidence(reason, false, null, false);
    }

    boolean skipped() {
        return skipReason != null;
    }

    /// Describes the attributed pool by its implementation and data source name.
    String poolDescription() {
        // A missing implementation name falls back to "Connection". For example, implementation
        // HikariCP and data source `ds` give "HikariCP pool ds".
        return (pool.implementation() == null ? "Connection" : pool.implementation())
                + " pool " + pool.dataSourceName();
    }
}
