/*
 * Builds an ArchUnit rule that checks every class it is evaluated on, reporting each declared
 * field, method and constructor for which LegacyJavaxInjection.ignoredAnnotation returns a javax
 * annotation name. One ContainerBeans index over all context classes is built per rule call and
 * shared by every member check; it decides whether the injection annotations are looked at. Each
 * class is recorded with the context's evidence before its members are scanned.
 */
package io.github.bratevio.bootui.engine.architecture;

import com.tngtech.archunit.core.domain.JavaClass;
import com.tngtech.archunit.core.domain.JavaMember;
import com.tngtech.archunit.lang.ArchCondition;
import com.tngtech.archunit.lang.ArchRule;
import com.tngtech.archunit.lang.ConditionEvents;
import com.tngtech.archunit.lang.SimpleConditionEvent;
import com.tngtech.archunit.lang.syntax.ArchRuleDefinition;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/** Flags {@code javax.annotation}/{@code javax.inject} lifecycle and injection annotations. */
final class LegacyJavaxInjectionAnnotationsShouldBeMigratedRule extends AbstractArchitectureRule {

    LegacyJavaxInjectionAnnotationsShouldBeMigratedRule() {
        super(new ArchitectureRuleDefinition(
                "ARCH-SPRING-024",
                "Legacy javax injection and lifecycle annotations should be migrated",
                ArchitectureCategory.SPRING_STEREOTYPES,
                "HIGH",
                "Detects javax.annotation.PostConstruct and PreDestroy on any class, and javax.inject.Inject "
                        + "or javax.annotation.Resource on Spring or CDI beans. Spring Framework 7 and Quarkus 3 "
                        + "only recognize the jakarta.* annotations, so the callback never runs and the injection "
                        + "point is never populated. Members that also carry the Jakarta annotation, and a sole "
                        + "constructor the container injects implicitly, are not reported.",
                "Switch the imports to jakarta.annotation.* and jakarta.inject.*, and depend on the Jakarta APIs "
                        + "(jakarta.annotation-api, jakarta.inject-api). If Dagger or Guice deliberately owns this "
                        + "class's javax.inject wiring, dismiss the finding.",
                "https://github.com/spring-projects/spring-framework/blob/v7.0.9/spring-context/"
                        + "src/main/java/org/springframework/context/annotation/CommonAnnotationBeanPostProcessor.java"));
    }

    @Override
    ArchRule rule(ArchitectureContext context) {
        // Built once outside the condition, from context.classes(), so each class check reuses the
        // same bean lookup.
        ContainerBeans beans = new ContainerBeans(context.classes());
        // No that() filter is applied, so every class the rule is evaluated on reaches the
        // condition.
        return ArchRuleDefinition.classes()
                .should(new ArchCondition<>("not use legacy javax injection or lifecycle annotations") {
                    @Override
                    public void check(JavaClass javaClass, ConditionEvents events) {
                        // Called for every class, before and regardless of any findings.
                        context.evidence().observed();
                        // Members are gathered as fields, then methods, then constructors; each
                        // gets at most one event because ignoredAnnotation returns only the first
                        // match.
                        List<JavaMember> members = new ArrayList<>(ArchitectureRuleSupport.declaredFields(javaClass));
                        members.addAll(ArchitectureRuleSupport.declaredMethods(javaClass));
                        members.addAll(ArchitectureRuleSupport.declaredConstructors(javaClass));
                        for (JavaMember member : members) {
                            Optional<String> ignored = LegacyJavaxInjection.ignoredAnnotation(member, beans);
                            if (ignored.isEmpty()) {
                                continue;
                            }
                            // Example: a field repo on class A annotated only with
                            // javax.inject.Inject, in a managed bean, yields "A.repo uses legacy
                            // javax.inject.Inject, which Spring Framework 7 and Quarkus 3 do not
                            // recognize".
                            events.add(SimpleConditionEvent.violated(member, member.getFullName()
                                    + " uses legacy " + ignored.get()
                                    + ", which Spring Framework 7 and Quarkus 3 do not recognize"));
                        }
                    }
                })
                .as("Legacy javax injection and lifecycle annotations should be migrated");
    }
}
