/*
 * Reports OAuth2 client provider endpoint properties that use plain HTTP while a production
 * profile is active. The constructor hands fixed reporting metadata to the base rule. evaluateRule
 * reads property names already gathered on the context's environment, so this rule does no URL
 * parsing itself.
 */
package io.github.bratevio.bootui.engine.reactivesecurity;

import io.github.bratevio.bootui.core.dto.SecurityRuleResultDto;

/** Flags OAuth2 client-provider endpoints served over plain HTTP. */
final class ReactiveInsecureOAuth2ClientEndpointRule extends AbstractReactiveSecurityRule {

    ReactiveInsecureOAuth2ClientEndpointRule() {
        super(new ReactiveSecurityRuleDefinition(
                "SEC-RXF-OAUTH2-005",
                "OAuth2 client provider endpoints must use HTTPS in reactive production applications",
                ReactiveSecurityCategory.OAUTH2,
                "HIGH",
                "Detects a production profile with a registration-linked spring.security.oauth2.client.provider.<id>"
                        + " authorization-uri, token-uri, jwk-set-uri or user-info-uri using plain HTTP. Provider"
                        + " issuer-uri belongs to the Pentesting advisor. Only property names are reported.",
                "Use HTTPS for every OAuth2 client provider endpoint and keep certificate validation enabled;"
                        + " reserve HTTP providers for isolated local development.",
                "https://www.rfc-editor.org/rfc/rfc6749.html#section-3.2"));
    }

    @Override
    SecurityRuleResultDto evaluateRule(ReactiveSecurityContext context) {
        // The boolean from context.applies decides the path: without an active production profile
        // the rule passes at once.
        if (!context.applies(context.isProductionProfileActive())) {
            return pass();
        }
        // Names are sorted in natural order so the evidence order is stable; each becomes "<name>
        // uses plain HTTP." An empty collection still goes to violation.
        return violation(context,
                context.environment().oauth2ClientPlainHttpEndpoints().stream()
                        .sorted()
                        .map(propertyName -> propertyName + " uses plain HTTP.")
                        .toList());
    }
}
