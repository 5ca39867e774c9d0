/*
 * Reports non-static fields injected with a jakarta or javax Inject or Resource annotation, or
 * Guice Inject, instead of through constructors. The public instance has MEDIUM severity. On
 * Quarkus, evaluate hands off to one of two shared instances. LOW, limited to private fields, is
 * used when the category's classes contain any private injected field; INFO, covering all fields,
 * is used otherwise. Kotlin constructor-property backing fields, and fields whose annotation
 * LegacyJavaxInjection reports as ignored, are excluded from both the pre-scan and the rule.
 */
package io.github.bratevio.bootui.engine.architecture;

import com.tngtech.archunit.base.DescribedPredicate;
import com.tngtech.archunit.core.domain.JavaClass;
import com.tngtech.archunit.core.domain.JavaClasses;
import com.tngtech.archunit.core.domain.JavaField;
import com.tngtech.archunit.core.domain.JavaModifier;
import com.tngtech.archunit.lang.ArchCondition;
import com.tngtech.archunit.lang.ArchRule;
import com.tngtech.archunit.lang.conditions.ArchConditions;
import com.tngtech.archunit.lang.syntax.ArchRuleDefinition;

import io.github.bratevio.bootui.core.dto.ArchitectureRuleResultDto;
import io.github.bratevio.bootui.engine.archunit.KotlinBytecode;

import java.util.List;

final class FieldsShouldNotUseStandardInjectionAnnotationsRule extends AbstractArchitectureRule {

    /**
     * Holds the same five names as the condition below, so the pre-scan and exclusions look for
     * exactly the annotations the rule reports. Adding one name means adding it in both places.
     */
    private static final List<String> STANDARD_INJECTION_ANNOTATIONS = List.of(
            "jakarta.inject.Inject",
            "javax.inject.Inject",
            "jakarta.annotation.Resource",
            "javax.annotation.Resource",
            "com.google.inject.Inject");

    private static final ArchCondition<JavaField> BE_ANNOTATED_WITH_STANDARD_INJECTION_ANNOTATION =
            ArchConditions.<JavaField>beAnnotatedWith("jakarta.inject.Inject")
                    .or(ArchConditions.beAnnotatedWith("javax.inject.Inject"))
                    .or(ArchConditions.beAnnotatedWith("jakarta.annotation.Resource"))
                    .or(ArchConditions.beAnnotatedWith("javax.annotation.Resource"))
                    .or(ArchConditions.beAnnotatedWith("com.google.inject.Inject"))
                    .as("be annotated with a standard injection annotation");

    /**
     * Evaluate recognises these delegates by reference identity, so they never redirect again.
     */
    private static final FieldsShouldNotUseStandardInjectionAnnotationsRule QUARKUS_LOW =
            new FieldsShouldNotUseStandardInjectionAnnotationsRule("LOW", true);
    private static final FieldsShouldNotUseStandardInjectionAnnotationsRule QUARKUS_INFO =
        new FieldsShouldNotUseStandardInjectionAnnotationsRule("INFO", false);

    /**
     * When true, the field filter drops every non-private field, so only private injections can be
     * reported.
     */
    private final boolean onlyPrivate;

    /**
     * The instance created through this constructor has MEDIUM severity and checks every field.
     */
    FieldsShouldNotUseStandardInjectionAnnotationsRule() {
        this("MEDIUM", false);
    }

    private FieldsShouldNotUseStandardInjectionAnnotationsRule(String severity, boolean onlyPrivate) {
        super(new ArchitectureRuleDefinition(
                "ARCH-CODE-016",
                "Classes should not use standard-annotation field injection",
                ArchitectureCategory.CODING_PRACTICES,
                severity,
                "Detects jakarta.inject.Inject, javax.inject.Inject, jakarta.annotation.Resource, javax.annotation.Resource,"
                        + " or com.google.inject.Inject on non-static fields instead of constructor injection."
                        + " This is the CDI/Quarkus and Guice equivalent of Spring's @Autowired field injection."
                        + " MEDIUM on Spring; on Quarkus, where package-private @Inject field injection is idiomatic, LOW when a private field is injected and INFO otherwise."
                        + " Legacy javax annotations that the container ignores are reported by ARCH-SPRING-024 instead.",
                "Prefer constructor injection so dependencies are explicit, final, and easy to test; CDI containers such as Quarkus' Arc inject constructor parameters just as readily as fields."
                        + " In Kotlin, take the dependency as a constructor val instead of an injected lateinit var.",
                "https://quarkus.io/guides/cdi"));
        this.onlyPrivate = onlyPrivate;
    }

    @Override
    public ArchitectureRuleResultDto evaluate(ArchitectureContext context) {
        // A null context or a non-Quarkus platform goes to normal evaluation. The identity checks
        // stop the delegates from re-entering this branch.
        if (context != null
                && context.platform() == ArchitecturePlatform.QUARKUS
                && this != QUARKUS_LOW
            && this != QUARKUS_INFO) {
            // The pre-scan sees only classes narrowed to this rule's category, while the chosen
            // delegate still receives the full context.
            ArchitectureContext categoryContext = context.forCategory(definition().category());
            ContainerBeans beans = new ContainerBeans(categoryContext.classes());
            // A private @Inject field anywhere leads to LOW, and then package-private injected
            // fields go unreported. If the only injected fields are package-private, the choice is
            // INFO, which reports them.
            return (hasPrivateStandardInjectedField(categoryContext.classes(), beans)
                    ? QUARKUS_LOW
                    : QUARKUS_INFO)
                    .evaluate(context);
        }
        return super.evaluate(context);
    }

    @Override
    ArchRule rule(ArchitectureContext context) {
        // Built from the same classes the rule checks, so the ignored-javax test sees a matching
        // bean set.
        ContainerBeans beans = new ContainerBeans(context.classes());
        // Fields the predicate rejects are never checked. The always-true predicate wrapped by
        // observed filters nothing more.
        return ArchRuleDefinition.noFields()
                .that().areNotStatic()
                .and(new DescribedPredicate<JavaField>("are not Kotlin constructor-property backing fields or reported by ARCH-SPRING-023/024") {
                    @Override
                    public boolean test(JavaField field) {
                        // Returning false removes a non-private field from the checked set, so it
                        // can never violate.
                        if (onlyPrivate && !field.getModifiers().contains(JavaModifier.PRIVATE)) {
                            return false;
                        }
                        return !isConstructorPropertyBackingField(field)
                                && LegacyJavaxInjection.ignoredAnnotation(field, beans).isEmpty();
                    }
                })
                .and(ArchitectureRuleSupport.<JavaField>observed(DescribedPredicate.alwaysTrue(), context))
                .should(BE_ANNOTATED_WITH_STANDARD_INJECTION_ANNOTATION)
                .as("no classes should use standard-annotation field injection");
    }

    /**
     * Mirrors the rule's field filter with the private restriction always on, and stops at the
     * first match.
     */
    private static boolean hasPrivateStandardInjectedField(JavaClasses classes, ContainerBeans beans) {
        for (JavaClass javaClass : classes) {
            for (JavaField field : javaClass.getFields()) {
                if (!field.getModifiers().contains(JavaModifier.STATIC)
                        && field.getModifiers().contains(JavaModifier.PRIVATE)
                        && !isConstructorPropertyBackingField(field)
                        && LegacyJavaxInjection.ignoredAnnotation(field, beans).isEmpty()
                        && STANDARD_INJECTION_ANNOTATIONS.stream().anyMatch(field::isAnnotatedWith)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns true only if the field carries at least one standard injection annotation and
     * KotlinBytecode places every one of them on a constructor property. jakarta Inject alone on
     * the property gives true. Adding a Guice Inject that is not on the property gives false. No
     * injection annotation gives false.
     */
    private static boolean isConstructorPropertyBackingField(JavaField field) {
        boolean found = false;
        for (String injectionAnnotation : STANDARD_INJECTION_ANNOTATIONS) {
            if (!field.isAnnotatedWith(injectionAnnotation)) {
                continue;
            }
            if (!KotlinBytecode.isConstructorPropertyAnnotation(field, injectionAnnotation)) {
                return false;
            }
            found = true;
        }
        return found;
    }
}
