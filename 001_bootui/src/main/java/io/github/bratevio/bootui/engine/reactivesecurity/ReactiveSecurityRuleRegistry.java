/*
 * Holds the fixed, ordered set of reactive security rules as one shared static list. It also keeps
 * a separate count constant. Rules are instantiated once when the class loads, and callers obtain
 * them only through activeRules.
 */
package io.github.bratevio.bootui.engine.reactivesecurity;

import java.util.List;

/** Explicit registry for the reactive Spring Security rules. */
final class ReactiveSecurityRuleRegistry {
    /**
     * Equals the 32 entries in ACTIVE_RULES. It is a separate literal, so adding or removing a
     * rule means updating both.
     */
    static final int RULE_COUNT=32;

    /**
     * List.of makes the list unmodifiable and rejects null elements. The single instance of each
     * rule is shared by every caller of activeRules, and list order is the order rules are
     * returned.
     */
    private static final List<ReactiveSecurityRule> ACTIVE_RULES=List.of(
            new ReactiveNoOpPasswordEncoderRule(), new ReactiveWeakPasswordEncoderRule(), new ReactiveWeakBcryptStrengthRule(),
            new ReactiveAuthorizationFilterRule(), new ReactiveCatchAllOrderRule(),
            new ReactiveCsrfDisabledLoginRule(), new ReactiveBasicCsrfRule(), new ReactiveCorsWildcardOriginRule(),
            new ReactiveCorsWildcardWithCredentialsRule(), new ReactiveBroadCorsOriginPatternRule(),
            new ReactiveHstsHeaderRule(), new ReactiveFrameOptionsRule(), new ReactiveContentTypeOptionsRule(),
            new ReactiveContentSecurityPolicyRule(), new ReactiveHeadersDisabledRule(), new ReactiveWeakHstsPolicyRule(),
            new ReactiveWeakContentSecurityPolicyRule(), new ReactiveMethodSecurityAnnotationsIgnoredRule(),
            new ReactiveActuatorWildcardExposureRule(), new ReactiveActuatorSensitiveExposureRule(),
            new ReactiveActuatorAuthorizationReviewRule(), new ReactiveManagementPortIsolationRule(),
            new ReactiveActuatorShowValuesRule(), new ReactiveJwtStaticKeyRule(),
            new ReactiveInsecureJwtMetadataUrlRule(),
            new ReactiveInsecureOpaqueTokenIntrospectionUrlRule(),
            new ReactiveInsecureOAuth2ClientEndpointRule(),
            new ReactiveJwtAudienceValidationRule(), new ReactiveHttpsEnforcementRule(),
            new ReactiveHardcodedSecretPropertyRule(), new ReactiveSecurityDebugLoggingProductionRule(),
            new ReactiveMixedBearerAndLoginRule());

    /**
     * Not instantiable; the class offers only static access.
     */
    private ReactiveSecurityRuleRegistry() {}

    /**
     * Returns the same unmodifiable list on every call, so callers cannot add, remove or reorder
     * rules.
     */
    static List<ReactiveSecurityRule> activeRules() { return ACTIVE_RULES; }
}
