/*
 * Reports Spring handlers whose path template declares a token with the same name as an
 * unannotated simple parameter, which Spring binds as a request parameter instead. Handlers are
 * first filtered to those that have Spring path tokens. For each one, pathTokens collects the
 * tokens from every resolvable effective path, and any unannotated simple parameter names among
 * them are reported. JAX-RS contexts are not inspected and get the shared Spring path binding
 * result instead.
 */
package io.github.bratevio.bootui.engine.restapi;

import io.github.bratevio.bootui.core.dto.RestApiRuleResultDto;
import io.github.bratevio.bootui.engine.advisor.AdvisorFindings;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

final class UnannotatedPathVariableParameterRule extends AbstractRestApiRule {
    UnannotatedPathVariableParameterRule() {
        super(new RestApiRuleDefinition("RAPI-MAP-012",
                "Unannotated Spring scalar parameters do not bind path variables", RestApiCategory.ROUTING, "HIGH",
                "A Spring handler path template declares {token} while the method declares a same-named "
                        + "unannotated simple parameter. Unlike Quarkus REST, Spring MVC and WebFlux bind "
                        + "unannotated simple parameters as @RequestParam rather than @PathVariable, ignoring "
                        + "the path segment and looking for a query parameter.",
                "Annotate the parameter with @PathVariable (or @RequestParam if a query parameter "
                        + "with the same name is intentional and the path token is bound elsewhere).",
                "https://docs.spring.io/spring-framework/docs/current/javadoc-api/org/springframework/web/bind/annotation/PathVariable.html"));
    }

    @Override
    RestApiRuleResultDto doEvaluate(RestApiContext context) {
        // JAX-RS binds parameters through its own annotations, so the context gets one shared
        // result and no handler is inspected.
        if (context.jaxRs()) {
            return RestApiRuleSupport.springPathBinding(definition());
        }
        AdvisorFindings findings = new AdvisorFindings();
        // The filter calls pathTokens, and the loop body calls it again for each handler it
        // selects, so the tokens are computed twice per reported candidate.
        for (RestApiModel.HandlerMethodModel model : context.targets(context.handlers(),
                UnannotatedPathVariableParameterRule::hasSpringPathTokens)) {
            Set<String> tokens = pathTokens(model);
            // Matches keep the parameter declaration order. For example, tokens {id} and
            // unannotated parameters [id, page] give matches [id].
            List<String> matches = model.unannotatedSimpleParamNames().stream()
                    .filter(tokens::contains)
                    .toList();
            if (matches.isEmpty()) {
                continue;
            }
            findings.add(model.describe() + " — unannotated parameter(s) " + matches
                            + " match path template token(s) but Spring binds them as @RequestParam instead of "
                            + "@PathVariable",
                    context.location(model));
        }
        return RestApiRuleSupport.fromViolations(context, definition(), findings);
    }

    /**
     * JAX-RS handlers are excluded individually as well, and a handler with no usable tokens has
     * nothing to compare.
     */
    private static boolean hasSpringPathTokens(RestApiModel.HandlerMethodModel handler) {
        return !handler.jaxRs() && !pathTokens(handler).isEmpty();
    }

    /**
     * Collects the tokens of all effective paths into one ordered set, so a token shared by
     * several paths appears once.
     */
    private static Set<String> pathTokens(RestApiModel.HandlerMethodModel handler) {
        Set<String> tokens = new LinkedHashSet<>();
        for (String path : handler.effectivePaths()) {
            // Paths with unresolved placeholders or SpEL expressions are skipped
            if (!path.contains("${") && !path.contains("#{")) {
                tokens.addAll(RestApiRuleHelp.pathVariableTokens(path));
            }
        }
        return tokens;
    }
}
