/*
 * Flags Spring Data repository query methods whose result is an interface projection with a getter
 * annotated with Spring's `@Value`, found either on the interface itself or on any of its
 * super-interfaces. `evaluateRule` narrows each repository's methods through `context.targets`. It
 * then resolves the projection type of each remaining method and walks that interface's hierarchy
 * reflectively to collect the annotated getters. Each method with at least one such getter yields
 * one finding that lists them all. A context with no repositories is reported as skipped rather
 * than passed.
 */
package io.github.bratevio.bootui.engine.hibernate;

import io.github.bratevio.bootui.core.dto.HibernateRuleResultDto;
import io.github.bratevio.bootui.engine.advisor.AdvisorFindings;

import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

final class OpenProjectionValueRule extends AbstractHibernateRule {

    /**
     * The annotation is matched by its fully qualified type name, so no Spring class reference is
     * needed in this rule.
     */
    private static final String SPRING_VALUE = "org.springframework.beans.factory.annotation.Value";

    OpenProjectionValueRule() {
        super(new HibernateRuleDefinition("HIB-QUERY-009",
                "Spring Data interface projections should avoid @Value SpEL",
                HibernateCategory.QUERY,
                "MEDIUM",
                "Detects Spring Data repository methods returning an interface projection with @"
                        + "org.springframework.beans.factory.annotation.Value, which turns the projection into "
                        + "an open projection and forces Spring Data JPA to fetch the full root entity.",
                "Replace @Value SpEL on projection interface getters with closed projection accessors and "
                        + "compute derived values in Java default interface methods.",
                "https://docs.spring.io/spring-data/jpa/reference/repositories/projections.html"
                        + "#projections.interfaces.open"));
    }

    @Override
    HibernateRuleResultDto evaluateRule(HibernateContext context) {
        // With no repository metadata nothing was checked, so the rule reports skipped instead of
        // a clean pass.
        if (context.repositories().isEmpty()) {
            return skipped("No repository metadata was detected.");
        }
        var findings = new AdvisorFindings();
        for (var repository : context.repositories()) {
            // Modifying and native-query methods are dropped. A method with its own query is kept
            // only when that query selects the whole root entity. In observed mode, only verified
            // query methods remain. The return type must pass `isProjectionInterface`, which is
            // why `projectionType` is computed here and again for each kept method.
            for (var method : context.targets(repository.methods(), candidate -> !candidate.modifying()
                    && !candidate.nativeQuery()
                    && (!candidate.hasQuery() || HibernateRuleModelSupport.selectsWholeRootEntity(candidate.query()))
                    && (!context.observed() || candidate.evidence().verifiedQueryMethod())
                    && isProjectionInterface(projectionType(candidate), candidate, repository))) {
                var projection = projectionType(method);
                var valueMethods = findValueAnnotatedMethods(projection);
                if (!valueMethods.isEmpty()) {
                    findings.add(
                            method.description() + " returns open projection " + projection.getSimpleName()
                                    + " (@Value on " + String.join(", ", valueMethods)
                                    + "), forcing Spring Data JPA to fetch the full entity.",
                            HibernateLocations.of(method),
                            HibernateIdentities.of(context, repository, method));
                }
            }
        }
        return violation(context, findings);
    }

    private static Class<?> projectionType(HibernateRepositoryMethodModel method) {
        // When the method's evidence reports an element type, that type takes precedence over the
        // declared return type; otherwise the raw return type is used.
        var elementType = method.evidence().returnElementType();
        return elementType != null ? elementType : method.returnType();
    }

    private static boolean isProjectionInterface(
            Class<?> returnType, HibernateRepositoryMethodModel method, HibernateRepositoryModel repository) {
        // A null result or a concrete class can never be an interface projection.
        if (returnType == null || !returnType.isInterface()) {
            return false;
        }
        // The entity's own interface type is not a projection, whether it comes from the method's
        // domain type or the repository's.
        if (returnType.equals(method.domainType()) || returnType.equals(repository.domainType())) {
            return false;
        }
        var name = returnType.getName();
        // Interfaces from platform and framework packages are excluded, so a method returning
        // `java.util.Map` is never treated as a projection.
        return !(name.startsWith("java.")
                || name.startsWith("javax.")
                || name.startsWith("jakarta.")
                || name.startsWith("org.springframework.")
                || name.startsWith("kotlin."));
    }

    private static List<String> findValueAnnotatedMethods(Class<?> projectionInterface) {
        if (projectionInterface == null) {
            return List.of();
        }
        // The `LinkedHashSet` keeps discovery order for the message and collapses duplicates. For
        // example, `getName()` redeclared in a child and a parent interface is listed once.
        var openMethods = new LinkedHashSet<String>();
        collectValueAnnotatedMethods(projectionInterface, new HashSet<>(), openMethods);
        return List.copyOf(openMethods);
    }

    private static void collectValueAnnotatedMethods(
            Class<?> iface, Set<Class<?>> visited, Set<String> openMethods) {
        // The visited set stops a super-interface reached through two paths from being scanned
        // twice, and it also ends the recursion.
        if (iface == null || !visited.add(iface)) {
            return;
        }
        for (var method : iface.getDeclaredMethods()) {
            // Only getter-shaped members count: instance, non-synthetic, non-bridge, no parameters
            // and a non-void result.
            if (Modifier.isStatic(method.getModifiers())
                    || method.isSynthetic()
                    || method.isBridge()
                    || method.getParameterCount() != 0
                    || method.getReturnType() == void.class) {
                continue;
            }
            for (var annotation : method.getDeclaredAnnotations()) {
                if (SPRING_VALUE.equals(annotation.annotationType().getName())) {
                    openMethods.add(method.getName() + "()");
                    // One `@Value` is enough to mark the getter, so the remaining annotations are
                    // not checked.
                    break;
                }
            }
        }
        // Parents are visited after the interface's own methods, so child getters appear first in
        // the list.
        for (var parent : iface.getInterfaces()) {
            collectValueAnnotatedMethods(parent, visited, openMethods);
        }
    }
}
