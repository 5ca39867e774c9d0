/*
 * Reports validated request bodies whose DTO graph contains constrained nested fields that lack
 * @Valid. Handlers that take a request body and validate it are selected from the context. Each
 * handler's missing-nested-@Valid field records are then kept only when both the parent and the
 * child type lie in the application's base packages. Every surviving handler yields one finding
 * that lists its distinct field paths.
 */
package io.github.bratevio.bootui.engine.restapi;

import io.github.bratevio.bootui.core.dto.RestApiRuleResultDto;
import io.github.bratevio.bootui.engine.advisor.AdvisorFindings;

import java.util.List;

final class NestedDtoValidationCascadeRule extends AbstractRestApiRule {
    NestedDtoValidationCascadeRule() {
        super(new RestApiRuleDefinition("RAPI-VALID-007",
                "Cascade @Valid into constrained nested DTO fields", RestApiCategory.VALIDATION, "HIGH",
                "A request body parameter carries @Valid or @Validated, but a nested DTO field (or "
                        + "collection/map/array element type) in the application's base packages declares "
                        + "Jakarta Bean Validation constraints while the parent field omits @Valid. Bean "
                        + "Validation silently skips constraints on nested objects unless @Valid cascades "
                        + "into them.",
                "Annotate the parent DTO field (or collection/map type argument, e.g. "
                        + "List<@Valid ItemDto>) with @Valid so nested constraints are evaluated.",
                "https://docs.spring.io/spring-framework/reference/web/webmvc/mvc-controller/ann-validation.html"));
    }

    @Override
    RestApiRuleResultDto doEvaluate(RestApiContext context) {
        AdvisorFindings findings = new AdvisorFindings();
        for (RestApiModel.HandlerMethodModel model : context.targets(context.handlers(),
                m -> m.hasRequestBody() && m.requestBodyValidated())) {
            // A field record is kept only if both ends of the nesting belong to the application,
            // so nesting into library types is not reported. The distinct step collapses a field
            // path that appears in more than one record into one entry.
            List<String> fieldPaths = model.missingNestedValidFields().stream()
                    .filter(f -> inBasePackages(f.parentTypeName(), context.basePackages())
                            && inBasePackages(f.childTypeName(), context.basePackages()))
                    .map(RestApiModel.MissingNestedValidField::fieldPath)
                    .distinct()
                    .toList();
            if (fieldPaths.isEmpty()) {
                continue;
            }
            findings.add(model.describe()
                            + " — omits @Valid on constrained nested DTO field(s): "
                            + String.join(", ", fieldPaths),
                    context.location(model));
        }
        return RestApiRuleSupport.fromViolations(context, definition(), findings);
    }

    /**
     * Matches a class name against the base packages. Each package either equals the name or must
     * be a prefix followed by a dot. So with ["com.acme"], "com.acme.Order" matches, while
     * "com.acmex.Order" does not.
     */
    private static boolean inBasePackages(String className, List<String> basePackages) {
        // When no base packages are configured, every class counts as in scope and no field record
        // is filtered out.
        if (basePackages.isEmpty()) {
            return true;
        }
        for (String basePackage : basePackages) {
            if (className.equals(basePackage) || className.startsWith(basePackage + ".")) {
                return true;
            }
        }
        return false;
    }
}
