/*
 * Immutable metadata for one rule: its id, name, category, severity string and the text that
 * explains and advises.
 */
package io.github.bratevio.bootui.engine.architecture;

record ArchitectureRuleDefinition(
    String id,
    String name,
    ArchitectureCategory category,
    String severity,
    String description,
    String recommendation,
    String learnMoreUrl) {
}
