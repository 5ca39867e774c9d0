package io.github.bratevio.bootui.engine.architecture;

import com.tngtech.archunit.core.domain.JavaConstructor;
import com.tngtech.archunit.core.domain.JavaMember;

import java.util.Optional;

/**
 * Detects {@code javax.annotation}/{@code javax.inject} annotations that Spring Framework 7 and
 * Quarkus 3 no longer act on.
 */
final class LegacyJavaxInjection {

    private LegacyJavaxInjection() {
        // Utility class
    }

    /** The first javax annotation present on {@code member} that no Jakarta counterpart accompanies. */
    static Optional<String> ignoredAnnotation(JavaMember member, ContainerBeans beans) {
        // The lifecycle checks apply to every class; the injection checks below apply only to
        // managed beans. The order of the checks decides which annotation is reported when several
        // are present.
        if (member.isAnnotatedWith("javax.annotation.PostConstruct")
                && !member.isAnnotatedWith("jakarta.annotation.PostConstruct")) {
            return Optional.of("javax.annotation.PostConstruct");
        }
        if (member.isAnnotatedWith("javax.annotation.PreDestroy")
                && !member.isAnnotatedWith("jakarta.annotation.PreDestroy")) {
            return Optional.of("javax.annotation.PreDestroy");
        }
        if (!beans.isManaged(member.getOwner())) {
            return Optional.empty();
        }
        // A member that is also @Autowired, or a sole constructor the container injects implicitly,
        // is still injected despite the javax annotation.
        if (member.isAnnotatedWith("javax.inject.Inject")
                && !member.isAnnotatedWith("jakarta.inject.Inject")
                && !member.isAnnotatedWith("org.springframework.beans.factory.annotation.Autowired")
                && !isImplicitlyInjectedConstructor(member)) {
            return Optional.of("javax.inject.Inject");
        }
        if (member.isAnnotatedWith("javax.annotation.Resource")
                && !member.isAnnotatedWith("jakarta.annotation.Resource")) {
            return Optional.of("javax.annotation.Resource");
        }
        return Optional.empty();
    }

    private static boolean isImplicitlyInjectedConstructor(JavaMember member) {
        return member instanceof JavaConstructor
                && ArchitectureRuleSupport.declaredConstructors(member.getOwner()).size() == 1;
    }
}
