package io.github.bratevio.bootui.engine.reactivesecurity;

/** Static reporting metadata for a reactive security rule. */
record ReactiveSecurityRuleDefinition(
        String id,
        String name,
        ReactiveSecurityCategory category,
        String severity,
        String description,
        String recommendation,
        String learnMoreUrl) {}
