/*
 * Flags method-security annotation families found on reactive beans when no matching reactive
 * method-security activation was recognized. evaluateRule first requires complete family metadata
 * and skips otherwise. It then reports every used family missing from the enabled set.
 */
package io.github.bratevio.bootui.engine.reactivesecurity;

import io.github.bratevio.bootui.core.dto.SecurityRuleResultDto;

final class ReactiveMethodSecurityAnnotationsIgnoredRule extends AbstractReactiveSecurityRule {
    ReactiveMethodSecurityAnnotationsIgnoredRule() {
        super(new ReactiveSecurityRuleDefinition(
                "SEC-RXF-METHOD-001",
                "Method security annotations require reactive method security to be enabled",
                ReactiveSecurityCategory.METHOD_SECURITY,
                "HIGH",
                "Detects method-security annotation families (@PreAuthorize, @PostAuthorize, @PreFilter,"
                        + " @PostFilter, @Secured, @RolesAllowed) on reactive beans without matching recognized"
                        + " reactive method-security activation.",
                "Enable @EnableReactiveMethodSecurity and use @PreAuthorize/@PostAuthorize/@PreFilter/@PostFilter"
                        + " on reactive publisher methods. Verify proxy boundaries and invocation behavior separately.",
                "https://docs.spring.io/spring-security/reference/reactive/authorization/method.html"));
    }

    @Override
    SecurityRuleResultDto evaluateRule(ReactiveSecurityContext context) {
        // Without known family metadata the comparison would be meaningless, so the result is a
        // skip rather than a pass.
        if (!context.required(context.methodFamiliesKnown())) {
            return skipped("Method-security family metadata is incomplete.");
        }
        // The return value is ignored, so evaluation continues even when no family is used; the
        // evidence list is then simply empty.
        context.applies(!context.usedMethodFamilies().isEmpty());
        // For example, if two families are used and only one is enabled, one evidence line names
        // the other. Order follows usedMethodFamilies, with no sorting.
        return violation(context, context.usedMethodFamilies().stream()
                .filter(family -> !context.enabledMethodFamilies().contains(family))
                .map(family -> "Method annotations in the " + family + " family are present without recognized activation.")
                .toList());
    }
}
