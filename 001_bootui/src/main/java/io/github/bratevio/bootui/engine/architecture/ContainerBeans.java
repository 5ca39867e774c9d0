/*
 * Decides whether a class is managed by a Spring or CDI container. The constructor scans every
 * declared method of the given classes once and keeps the return type names of @Bean and @Produces
 * methods. isManaged combines that set with annotation checks, and the static helpers answer
 * per-class questions without the scan.
 */
package io.github.bratevio.bootui.engine.architecture;

import com.tngtech.archunit.core.domain.JavaAnnotation;
import com.tngtech.archunit.core.domain.JavaClass;
import com.tngtech.archunit.core.domain.JavaMethod;

import java.util.HashSet;
import java.util.Set;

/** Tracks which types a container manages: the return types of @Bean and @Produces methods, plus
 * classes carrying a component, bean-defining, scope or stereotype annotation. */
final class ContainerBeans {

    private static final String SCOPE = "jakarta.inject.Scope";
    private static final String NORMAL_SCOPE = "jakarta.enterprise.context.NormalScope";
    private static final String STEREOTYPE = "jakarta.enterprise.inject.Stereotype";
    private static final String PRODUCES = "jakarta.enterprise.inject.Produces";

    /**
     * Compared by exact name against the class's direct annotations only. Custom annotations count
     * only through the Component, scope or stereotype checks below.
     */
    private static final Set<String> BEAN_DEFINING_ANNOTATIONS = Set.of(
            "org.springframework.stereotype.Service",
            "org.springframework.stereotype.Repository",
            "org.springframework.stereotype.Controller",
            "org.springframework.web.bind.annotation.RestController",
            "org.springframework.context.annotation.Configuration",
            "jakarta.enterprise.context.ApplicationScoped",
            "jakarta.enterprise.context.RequestScoped",
            "jakarta.enterprise.context.SessionScoped",
            "jakarta.enterprise.context.ConversationScoped",
            "jakarta.enterprise.context.Dependent",
            "jakarta.inject.Singleton",
            "jakarta.ws.rs.Path",
            "jakarta.ws.rs.ext.Provider");

    private final Set<String> producedTypes = new HashSet<>();

    ContainerBeans(Iterable<JavaClass> classes) {
        for (JavaClass javaClass : classes) {
            for (JavaMethod method : ArchitectureRuleSupport.declaredMethods(javaClass)) {
                if (method.isAnnotatedWith("org.springframework.context.annotation.Bean")
                        || method.isAnnotatedWith(PRODUCES)) {
                    // A factory method returning an interface marks only that interface as
                    // managed, not the class that implements it.
                    producedTypes.add(method.getRawReturnType().getName());
                }
            }
        }
    }

    boolean isManaged(JavaClass javaClass) {
        // The produced-type lookup runs first, and the annotation checks are the fallback.
        return producedTypes.contains(javaClass.getName()) || isAnnotatedBean(javaClass);
    }

    /** True when the class declares at least one @Bean or @Produces method. */
    static boolean declaresFactoryMethods(JavaClass javaClass) {
        return ArchitectureRuleSupport.declaredMethods(javaClass).stream()
                .anyMatch(method -> method.isAnnotatedWith("org.springframework.context.annotation.Bean")
                        || method.isAnnotatedWith(PRODUCES));
    }

    static boolean isAnnotatedBean(JavaClass javaClass) {
        // The meta-annotation check also catches annotations such as @Service that carry
        // @Component themselves.
        if (javaClass.isAnnotatedWith("org.springframework.stereotype.Component")
                || javaClass.isMetaAnnotatedWith("org.springframework.stereotype.Component")) {
            return true;
        }
        for (JavaAnnotation<?> annotation : javaClass.getAnnotations()) {
            JavaClass rawType = annotation.getRawType();
            // Besides the fixed list, any annotation whose own type is directly annotated @Scope,
            // @NormalScope or @Stereotype counts. This is one level deep only.
            if (BEAN_DEFINING_ANNOTATIONS.contains(rawType.getName())
                    || rawType.isAnnotatedWith(SCOPE)
                    || rawType.isAnnotatedWith(NORMAL_SCOPE)
                    || rawType.isAnnotatedWith(STEREOTYPE)) {
                return true;
            }
        }
        return false;
    }
}
