package io.github.bratevio.bootui.spi;

/**
 * A problem found in Quarkus application-model evidence, with the rule it relates to.
 */
public record QuarkusAppEvidenceProblem(String ruleId, String message) {
}
