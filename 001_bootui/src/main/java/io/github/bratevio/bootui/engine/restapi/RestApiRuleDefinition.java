package io.github.bratevio.bootui.engine.restapi;

/**
 * Fixed metadata of a rule; severity is a plain string such as "HIGH".
 */
record RestApiRuleDefinition(
        String id, String name, RestApiCategory category, String severity, String description, String recommendation,
        String learnMoreUrl) {}
