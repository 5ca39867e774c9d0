/*
 * Reports active reactive authentication managers whose password encoder is NoOpPasswordEncoder,
 * which stores passwords without hashing. Applicability and evidence both come from the context's
 * password encoder observations.
 */
package io.github.bratevio.bootui.engine.reactivesecurity;

import io.github.bratevio.bootui.core.dto.SecurityRuleResultDto;

import java.util.ArrayList;
import java.util.List;

final class ReactiveNoOpPasswordEncoderRule extends AbstractReactiveSecurityRule {
    ReactiveNoOpPasswordEncoderRule() {
        super(new ReactiveSecurityRuleDefinition("SEC-RXF-AUTH-001", "Reactive password encoder must not store credentials in plain text",
                ReactiveSecurityCategory.AUTHENTICATION, "CRITICAL", "Detects a supported active UserDetailsRepositoryReactiveAuthenticationManager"
                        + " selecting NoOpPasswordEncoder for password encoding.",
                "Use a delegating encoder (PasswordEncoderFactories.createDelegatingPasswordEncoder()) backed by bcrypt, Argon2, or PBKDF2.",
                "https://docs.spring.io/spring-security/reference/features/authentication/password-storage.html"));
    }
    @Override SecurityRuleResultDto evaluateRule(ReactiveSecurityContext context) {
        // The rule applies when at least one encoder was seen, or when encoders were not observed
        // at all. Only an observed but empty encoder list leaves it inapplicable.
        context.applies(!context.passwordEncoders().isEmpty() || !context.passwordEncodersObserved());
        List<String> evidence=new ArrayList<>();
        // Matching is by substring of the type name, so any type whose name contains
        // NoOpPasswordEncoder counts, each adding one line.
        for(ReactiveSecurityObservation.PasswordEncoderObservation encoder:context.passwordEncoders()) if(encoder.type().contains("NoOpPasswordEncoder")) evidence.add("An active reactive authentication manager selects "+encoder.type()+" for encoding without hashing.");
        // The possibly empty evidence list goes through encoderViolation rather than violation.
        return encoderViolation(context,evidence);
    }
}
