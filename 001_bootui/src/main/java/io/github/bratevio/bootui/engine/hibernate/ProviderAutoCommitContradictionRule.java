/*
 * Reports a resource-local persistence unit where Hibernate is told the connection provider
 * disables auto-commit while the attributed pool defaults to auto-commit on. All pool attribution,
 * transaction-mode checks and evidence-gap recording come from `PoolAutoCommitEvidence.of`. This
 * rule only compares the two flags and ties any violation to the Hibernate property name through
 * `settingViolation`.
 */
package io.github.bratevio.bootui.engine.hibernate;

import io.github.bratevio.bootui.core.dto.HibernateRuleResultDto;

final class ProviderAutoCommitContradictionRule extends AbstractHibernateRule {

    ProviderAutoCommitContradictionRule() {
        super(new HibernateRuleDefinition(
                "HIB-CONFIG-021",
                "Provider auto-commit setting should match the pool",
                HibernateCategory.CONFIGURATION,
                "HIGH",
                "Detects resource-local persistence units where hibernate.connection.provider_disables_"
                        + "autocommit is enabled but the pool hands out auto-commit connections, so Hibernate "
                        + "never disables auto-commit and each statement commits on its own.",
                "Disable auto-commit in the pool (Spring Boot with HikariCP: spring.datasource.hikari."
                        + "auto-commit=false) or remove hibernate.connection.provider_disables_autocommit so "
                        + "Hibernate disables auto-commit itself. Quarkus has no quarkus.datasource.jdbc."
                        + "auto-commit setting for Agroal, so there remove the property.",
                "https://docs.hibernate.org/orm/current/userguide/html_single/Hibernate_User_Guide.html"
                        + "#database-connectionprovider"));
    }

    @Override
    HibernateRuleResultDto evaluateRule(HibernateContext context) {
        // The observed check comes first, so in a non-observed run `PoolAutoCommitEvidence.of` is
        // never called and no gaps or applicability are recorded.
        if (!context.observed()) {
            return skipped("The pool's auto-commit default is only observed for a live persistence unit.");
        }
        var evidence = PoolAutoCommitEvidence.of(context);
        if (evidence.skipped()) {
            return skipped(evidence.skipReason());
        }
        // Only provider `true` with pool `true` violates; the other three combinations pass.
        if (!evidence.providerDisablesAutoCommit() || !evidence.poolAutoCommit()) {
            return pass();
        }
        // `poolDescription` has a non-null pool here because skipped evidence already returned
        // above.
        return settingViolation(
                context,
                "hibernate.connection.provider_disables_autocommit",
                "hibernate.connection.provider_disables_autocommit=true, but "
                        + evidence.poolDescription()
                        + " hands out auto-commit connections (autoCommit=true), so transactions are not "
                        + "atomic.");
    }
}
