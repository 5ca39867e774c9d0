/*
 * Reports Spring handlers where a class-level @RequestMapping lists HTTP methods that the
 * method-level mapping does not. Because Spring merges the two sets, such a handler also answers
 * those extra verbs. Handlers with explicit HTTP methods are filtered from the context, and
 * extraClassHttpMethods computes the extra verbs for each one. Each non-empty result becomes a
 * finding with the handler's location.
 */
package io.github.bratevio.bootui.engine.restapi;

import io.github.bratevio.bootui.core.dto.RestApiRuleResultDto;
import io.github.bratevio.bootui.engine.advisor.AdvisorFindings;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

final class ConflictingClassAndMethodHttpMethodsRule extends AbstractRestApiRule {
    ConflictingClassAndMethodHttpMethodsRule() {
        super(new RestApiRuleDefinition("RAPI-MAP-013",
                "Do not combine class-level and method-level HTTP method mappings", RestApiCategory.ROUTING, "HIGH",
                "A Spring controller declares @RequestMapping(method = ...) at the class level and a different "
                        + "HTTP method mapping at the method level. Spring's RequestMethodsRequestCondition.combine() "
                        + "takes the set union of class-level and method-level HTTP methods rather than overriding, "
                        + "exposing the handler to unintended HTTP verbs.",
                "Remove the method attribute from the class-level @RequestMapping and declare HTTP methods only on handler methods.",
                "https://docs.spring.io/spring-framework/reference/web/webmvc/mvc-controller/ann-requestmapping.html"));
    }

    @Override
    RestApiRuleResultDto doEvaluate(RestApiContext context) {
        // JAX-RS contexts are skipped as a whole, since there are no class-level HTTP method
        // mappings to combine.
        if (context.jaxRs()) {
            return RestApiRuleSupport.skipped(definition(),
                    "Not applicable on JAX-RS: Jakarta REST @Path annotations do not declare HTTP methods at the class level.");
        }
        AdvisorFindings findings = new AdvisorFindings();
        for (RestApiModel.HandlerMethodModel model : context.targets(context.handlers(),
                m -> !m.jaxRs() && m.explicitHttpMethod())) {
            List<String> extra = extraClassHttpMethods(model);
            if (!extra.isEmpty()) {
                findings.add(model.describe()
                        + " — class-level @RequestMapping(method = " + model.typeLevelHttpMethods() + ")"
                        + " combines by union with method-level " + model.methodLevelHttpMethods()
                        + ", also exposing " + extra,
                        context.location(model));
            }
        }
        return RestApiRuleSupport.fromViolations(context, definition(), findings);
    }

    /**
     * Returns the class-level verbs that the method level does not cover, in class-level order.
     * For example, class [GET, POST] with method [GET] gives method-level {GET, HEAD}, so the
     * result is [POST].
     */
    private static List<String> extraClassHttpMethods(RestApiModel.HandlerMethodModel h) {
        // If either level declares no methods, nothing is combined, so an empty list means the
        // handler is not flagged.
        if (h.jaxRs() || h.typeLevelHttpMethods().isEmpty() || h.methodLevelHttpMethods().isEmpty()) {
            return List.of();
        }
        // The set is a copy, so adding HEAD below leaves the handler model's own list untouched.
        Set<String> methodLevel = new LinkedHashSet<>(h.methodLevelHttpMethods());
        // A GET mapping implicitly serves HEAD as well
        if (methodLevel.contains("GET")) {
            methodLevel.add("HEAD");
        }
        return h.typeLevelHttpMethods().stream()
                .filter(method -> !methodLevel.contains(method))
                .toList();
    }
}
