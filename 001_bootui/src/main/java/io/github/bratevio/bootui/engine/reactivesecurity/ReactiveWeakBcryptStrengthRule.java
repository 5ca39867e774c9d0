/*
 * Flags active reactive password encoders whose readable BCrypt strength is below 10. evaluateRule
 * walks context.passwordEncoders() and marks applicability for unobserved, unknown and BCrypt
 * encoders. It adds one evidence line per weak strength. An unreadable BCrypt strength is recorded
 * as missing required metadata and leads to a skip when no evidence was found.
 */
package io.github.bratevio.bootui.engine.reactivesecurity;

import io.github.bratevio.bootui.core.dto.SecurityRuleResultDto;

import java.util.ArrayList;

final class ReactiveWeakBcryptStrengthRule extends AbstractReactiveSecurityRule {
    /**
     * Strengths 0 through 9 are flagged; 10 and above pass.
     */
    private static final int RECOMMENDED_MINIMUM_STRENGTH = 10;

    ReactiveWeakBcryptStrengthRule() {
        super(new ReactiveSecurityRuleDefinition("SEC-RXF-AUTH-003",
                "Reactive BCrypt password encoder should use an adequate work factor",
                ReactiveSecurityCategory.AUTHENTICATION, "LOW", "Detects a supported active"
                        + " UserDetailsRepositoryReactiveAuthenticationManager selecting bcrypt"
                        + " with a readable strength below the framework default of 10. Unknown"
                        + " encoder or cost metadata remains incomplete.",
                "Use a BCrypt strength of at least 10 (the default) so password hashing stays"
                        + " computationally expensive; raise it as hardware improves, or migrate to"
                        + " Argon2/PBKDF2.",
                "https://docs.spring.io/spring-security/reference/features/authentication/password-storage"
                        + ".html"));
    }

    @Override SecurityRuleResultDto evaluateRule(ReactiveSecurityContext context) {
        var violations = new ArrayList<String>();
        boolean bcryptWithoutStrength = false;
        // If encoders were never observed, the rule still applies, so the outcome reflects absent
        // data rather than a pass.
        if (!context.passwordEncodersObserved()) context.applies(true);
        for (var encoder: context.passwordEncoders()) {
            // Encoders of unknown type make the rule applicable but add no evidence and are not
            // inspected further.
            if (encoder.type().startsWith("Unknown")) {
                context.applies(true);
                continue;
            }
            var strength = encoder.bcryptStrength();
            if (encoder.type().contains("BCryptPasswordEncoder")) {
                context.applies(true);
                if (strength == null) {
                    // The BCrypt strength is unreadable, so the result stays incomplete.
                    bcryptWithoutStrength = true;
                    continue;
                }
                // For example, strength 4 yields "... uses BCrypt strength 4, below the
                // recommended minimum of 10." Negative values fail the >= 0 check and are never
                // flagged.
                if (strength >= 0 && strength < RECOMMENDED_MINIMUM_STRENGTH) {
                    violations.add("PasswordEncoder bean " + encoder.type() + " uses BCrypt strength "
                            + strength + ", below the recommended minimum of "
                            + RECOMMENDED_MINIMUM_STRENGTH + ".");
                }
                continue;
            }
            // Any other encoder type is considered only when it carries a strength value. That
            // fact goes through applies, whose result gates the same range check.
            if (context.applies(strength != null)
                    && strength >= 0 && strength < RECOMMENDED_MINIMUM_STRENGTH) {
                violations.add("PasswordEncoder bean " + encoder.type() + " uses BCrypt strength "
                        + strength + ", below the recommended minimum of "
                        + RECOMMENDED_MINIMUM_STRENGTH + ".");
            }
        }
        // Marks required metadata as missing whenever any BCrypt strength was unreadable.
        context.required(!bcryptWithoutStrength);
        // A skip happens only when nothing was flagged. Given one BCrypt encoder at strength 8 and
        // one unreadable, the violation for strength 8 is still returned.
        if (violations.isEmpty() && bcryptWithoutStrength) {
            return skipped("Active reactive password encoder metadata is unavailable; unrelated beans are not evidence.");
        }
        // Evidence may be empty here; encoderViolation receives the list as collected.
        return encoderViolation(context, violations);
    }
}
