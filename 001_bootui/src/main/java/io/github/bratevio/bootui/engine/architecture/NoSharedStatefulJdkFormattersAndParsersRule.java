/*
 * Builds an ArchUnit rule over fields that reports those whose raw type is one of a fixed set of
 * JDK formatter and XML processor types. A field is selected only if it is not compiler-generated
 * and is either static or declared on a class that is, or has a subclass that is, a shared-scope
 * container bean. Whether a class is shared is decided in order: a non-shared scope annotation,
 * found directly or through meta-annotations, vetoes it; then being the return type or constructed
 * type of a shared @Bean or @Produces method counts; then a Spring-specific exception for JAX-RS
 * classes; and finally ContainerBeans.isAnnotatedBean. sharedProducedTypes is computed once per
 * rule call over all context classes and read by every field test.
 */
package io.github.bratevio.bootui.engine.architecture;

import com.tngtech.archunit.base.DescribedPredicate;
import com.tngtech.archunit.core.domain.JavaAnnotation;
import com.tngtech.archunit.core.domain.JavaClass;
import com.tngtech.archunit.core.domain.JavaConstructorCall;
import com.tngtech.archunit.core.domain.JavaField;
import com.tngtech.archunit.core.domain.JavaMethod;
import com.tngtech.archunit.core.domain.JavaModifier;
import com.tngtech.archunit.lang.ArchCondition;
import com.tngtech.archunit.lang.ArchRule;
import com.tngtech.archunit.lang.ConditionEvents;
import com.tngtech.archunit.lang.SimpleConditionEvent;
import com.tngtech.archunit.lang.syntax.ArchRuleDefinition;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Flags JDK formatters and XML processors shared across threads through static or bean state. */
final class NoSharedStatefulJdkFormattersAndParsersRule extends AbstractArchitectureRule {

    /**
     * Compared with the field's exact raw type name, so a field declared as a subclass of one of
     * these types is not matched.
     */
    private static final Set<String> UNSAFE_SHARED_FIELD_TYPES = Set.of(
            "java.text.SimpleDateFormat",
            "java.text.DateFormat",
            "java.text.DecimalFormat",
            "java.text.NumberFormat",
            "java.text.MessageFormat",
            "javax.xml.parsers.DocumentBuilder",
            "javax.xml.parsers.SAXParser",
            "javax.xml.transform.Transformer",
            "javax.xml.validation.Validator");
    /**
     * Any of these, on a class or method or inside one of its meta-annotations, makes
     * hasNonSharedScope true; met first at the top level, one also makes hasExplicitSharedCdiScope
     * false.
     */
    private static final Set<String> NON_SHARED_SCOPE_ANNOTATIONS = Set.of(
            "jakarta.enterprise.context.RequestScoped",
            "jakarta.enterprise.context.SessionScoped",
            "jakarta.enterprise.context.ConversationScoped",
            // @Dependent is the CDI default: the instance is owned by its injection point or the
            // producer it is returned from, never shared application-wide.
            "jakarta.enterprise.context.Dependent",
            "org.springframework.web.context.annotation.RequestScope",
            "org.springframework.web.context.annotation.SessionScope",
            "org.springframework.batch.core.configuration.annotation.StepScope",
            "org.springframework.batch.core.configuration.annotation.JobScope");
    private static final Set<String> NON_SHARED_SPRING_SCOPE_NAMES = Set.of(
            "prototype", "request", "session", "websocket", "step", "job", "thread");
    // ApplicationScoped and @Singleton both resolve to a single shared instance, so a formatter
    // held there is exactly as shared as one held in a stateless @Service.
    private static final Set<String> SHARED_CDI_SCOPE_ANNOTATIONS = Set.of(
            "jakarta.enterprise.context.ApplicationScoped",
            "jakarta.inject.Singleton");
    private static final String SPRING_SCOPE = "org.springframework.context.annotation.Scope";
    private static final String PRODUCES = "jakarta.enterprise.inject.Produces";
    /**
     * Used only for the Spring-platform exception in isDirectSharedScopeBean.
     */
    private static final String JAX_RS_PATH = "jakarta.ws.rs.Path";
    private static final String JAX_RS_PROVIDER = "jakarta.ws.rs.ext.Provider";

    NoSharedStatefulJdkFormattersAndParsersRule() {
        super(new ArchitectureRuleDefinition(
                "ARCH-CODE-019",
                "Classes should not store non-thread-safe JDK formatters or XML processors in static or shared-bean fields",
                ArchitectureCategory.CODING_PRACTICES,
                "MEDIUM",
                "Detects non-thread-safe JDK formatters and XML processors (SimpleDateFormat, DateFormat, "
                        + "DecimalFormat, NumberFormat, MessageFormat, DocumentBuilder, SAXParser, Transformer, "
                        + "or javax.xml.validation.Validator) stored in static fields or in instance fields of "
                        + "shared-scope Spring or CDI beans. These types mutate internal state during formatting, "
                        + "parsing, and validation and are not thread-safe.",
                "Use java.time.format.DateTimeFormatter for dates and times, create a fresh formatter or XML "
                        + "processor per operation (from a thread-safe factory when applicable), or guard "
                        + "per-thread instances with ThreadLocal.",
                "https://docs.oracle.com/en/java/javase/17/docs/api/java.base/java/text/SimpleDateFormat.html"));
    }

    @Override
    ArchRule rule(ArchitectureContext context) {
        // Computed once from all context classes rather than per field, since every field test
        // reads it.
        Set<String> sharedProducedTypes = sharedProducedTypes(context.classes());
        // A codebase without static or shared-bean fields must not fail the rule.
        return ArchRuleDefinition.fields()
                .that(new DescribedPredicate<>("are static or declared on a shared-scope container bean") {
                    @Override
                    public boolean test(JavaField field) {
                        // Static fields qualify whatever their owner is: a static SimpleDateFormat
                        // in a plain utility class is reported, while the same instance field
                        // there is not.
                        return !ArchitectureRuleSupport.isCompilerGenerated(field)
                                && (field.getModifiers().contains(JavaModifier.STATIC)
                                || isSharedScopeBeanOrInheritedByOne(
                                        field.getOwner(), sharedProducedTypes, context.platform()));
                    }
                })
                .and(ArchitectureRuleSupport.observed(DescribedPredicate.alwaysTrue(), context))
                .should(new ArchCondition<>("not store non-thread-safe JDK formatters or XML processors") {
                    @Override
                    public void check(JavaField field, ConditionEvents events) {
                        // The raw type drops generic arguments before the name is looked up.
                        String name = field.getRawType().getName();
                        if (!UNSAFE_SHARED_FIELD_TYPES.contains(name)) {
                            return;
                        }
                        // The prefix follows the static modifier alone, so a static field on a
                        // bean is still reported as a static field.
                        events.add(SimpleConditionEvent.violated(field, (field.getModifiers().contains(JavaModifier.STATIC)
                                ? "Static field " : "Shared-bean field ")
                                + field.getFullName() + " stores non-thread-safe type " + name
                                + " without per-call or ThreadLocal isolation"));
                    }
                })
                .as("Classes should not store non-thread-safe JDK formatters or XML processors in static or shared-bean fields")
                .allowEmptyShould(true);
    }

    private static Set<String> sharedProducedTypes(Iterable<JavaClass> classes) {
        Set<String> types = new HashSet<>();
        for (JavaClass owner : classes) {
            for (JavaMethod method : ArchitectureRuleSupport.declaredMethods(owner)) {
                boolean beanMethod = method.isAnnotatedWith("org.springframework.context.annotation.Bean")
                        && !hasNonSharedScope(method.getAnnotations(), new HashSet<>());
                boolean cdiProducer = method.isAnnotatedWith(PRODUCES)
                        && hasExplicitSharedCdiScope(method.getAnnotations(), new HashSet<>());
                if (!beanMethod && !cdiProducer) {
                    continue;
                }

                JavaClass returnType = method.getRawReturnType();
                // Skipping these also skips the constructor scan below, so nothing built inside
                // such a method is collected.
                if (returnType.isPrimitive() || returnType.isEquivalentTo(Object.class)) {
                    continue;
                }
                types.add(returnType.getName());
                // Example: a @Bean method returning interface Codec that runs new JsonCodec() adds
                // both Codec and JsonCodec, so fields declared on JsonCodec are checked.
                for (JavaConstructorCall construction : method.getConstructorCallsFromSelf()) {
                    JavaClass constructed = construction.getTargetOwner();
                    if (constructed.isAssignableTo(returnType.getName())) {
                        types.add(constructed.getName());
                    }
                }
            }
        }
        return types;
    }

    private static boolean isSharedScopeBeanOrInheritedByOne(JavaClass javaClass,
                                                             Set<String> sharedProducedTypes,
                                                             ArchitecturePlatform platform) {
        if (isDirectSharedScopeBean(javaClass, sharedProducedTypes, platform)) {
            return true;
        }
        for (JavaClass subclass : javaClass.getSubclasses()) {
            if (isDirectSharedScopeBean(subclass, sharedProducedTypes, platform)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isDirectSharedScopeBean(JavaClass javaClass,
                                                   Set<String> sharedProducedTypes,
                                                   ArchitecturePlatform platform) {
        // The veto comes first, so a class with @RequestScope is never shared, even when a shared
        // bean method returns it.
        if (hasNonSharedScope(javaClass.getAnnotations(), new HashSet<>())) {
            return false;
        }
        // Being produced by a shared bean method makes a class shared even without any bean
        // annotation of its own.
        if (sharedProducedTypes.contains(javaClass.getName())) {
            return true;
        }
        // On Spring, JAX-RS resources and providers count as shared beans only when they are
        // Spring components or carry an explicit shared CDI scope.
        if (platform == ArchitecturePlatform.SPRING
                && (javaClass.isAnnotatedWith(JAX_RS_PATH) || javaClass.isAnnotatedWith(JAX_RS_PROVIDER))
                && !javaClass.isAnnotatedWith("org.springframework.stereotype.Component")
                && !javaClass.isMetaAnnotatedWith("org.springframework.stereotype.Component")
                && !hasExplicitSharedCdiScope(javaClass.getAnnotations(), new HashSet<>())) {
            return false;
        }
        // Every case not settled above is left to ContainerBeans.isAnnotatedBean.
        return ContainerBeans.isAnnotatedBean(javaClass);
    }

    private static boolean hasExplicitSharedCdiScope(Iterable<? extends JavaAnnotation<?>> annotations,
                                                     Set<String> visited) {
        // Annotations are read in order, and the first decisive one wins. A non-shared name at the
        // top level ends with false, but inside a meta-annotation it only ends that branch and the
        // outer loop goes on.
        for (JavaAnnotation<?> annotation : annotations) {
            String name = annotation.getRawType().getName();
            if (NON_SHARED_SCOPE_ANNOTATIONS.contains(name)) {
                return false;
            }
            if (SHARED_CDI_SCOPE_ANNOTATIONS.contains(name)) {
                return true;
            }
            // visited is shared across the whole search, so each annotation type is expanded at
            // most once; this ends cycles such as an annotation meta-annotated with itself.
            if (visited.add(name)
                    && hasExplicitSharedCdiScope(annotation.getRawType().getAnnotations(), visited)) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasNonSharedScope(Iterable<? extends JavaAnnotation<?>> annotations, Set<String> visited) {
        for (JavaAnnotation<?> annotation : annotations) {
            String name = annotation.getRawType().getName();
            if (NON_SHARED_SCOPE_ANNOTATIONS.contains(name)) {
                return true;
            }
            if (SPRING_SCOPE.equals(name) && isNonSharedSpringScope(annotation)) {
                return true;
            }
            if (visited.add(name) && hasNonSharedScope(annotation.getRawType().getAnnotations(), visited)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isNonSharedSpringScope(JavaAnnotation<?> scopeAnnotation) {
        // value is read before scopeName, and the first non-blank one decides: @Scope("prototype")
        // gives true, @Scope(scopeName = "singleton") gives false, and both blank gives false, so
        // the bean stays shared.
        for (String attribute : List.of("value", "scopeName")) {
            if (scopeAnnotation.get(attribute).orElse(null) instanceof String value && !value.isBlank()) {
                return NON_SHARED_SPRING_SCOPE_NAMES.contains(value);
            }
        }
        return false;
    }
}
