/*
 * Immutable metadata for one database advisor rule, which each rule exposes through its
 * definition() method.
 */
package io.github.bratevio.bootui.engine.databaseadvisor;

record DatabaseAdvisorRuleDefinition(
        String id,
        String name,
        DatabaseAdvisorCategory category,
        String severity,
        String description,
        String recommendation,
        String learnMoreUrl) {
}
