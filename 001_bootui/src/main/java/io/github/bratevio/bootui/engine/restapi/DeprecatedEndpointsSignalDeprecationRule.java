/*
 * Describes a retired deprecation-signalling rule that never produces findings. It reports missing
 * evidence when OpenAPI evidence is unknown, and otherwise returns a skipped result explaining
 * that the heuristic was retired.
 */
package io.github.bratevio.bootui.engine.restapi;

import io.github.bratevio.bootui.core.dto.RestApiRuleResultDto;

final class DeprecatedEndpointsSignalDeprecationRule extends AbstractRestApiRule {
    DeprecatedEndpointsSignalDeprecationRule() {
        super(new RestApiRuleDefinition("RAPI-DOC-003", "Deprecated endpoints signal deprecation to HTTP clients",
                RestApiCategory.ERROR_HANDLING, "INFO",
                "Retired heuristic: generators can infer Java/Kotlin deprecation; static documents and filters can "
                        + "also supply it without an Operation annotation.",
                "Review generated documentation and optionally use Deprecation/Sunset response headers for lifecycle policy.",
                "https://www.rfc-editor.org/rfc/rfc9745.html"));
    }

    @Override
    RestApiRuleResultDto doEvaluate(RestApiContext context) {
        // Missing evidence is checked first, so an unreadable framework state reports missing
        // evidence instead of a skip.
        if (!context.evidence().openApiKnown()) {
            return missingEvidence(context, "Required framework evidence could not be read.");
        }
        return RestApiRuleSupport.skipped(definition(), "Retired heuristic: missing explicit OpenAPI deprecation annotations do not prove missing client signals.");
    }
}
