/*
 * Flags methods that populate a cache but return nothing usable. On Spring, a method counts when
 * it or its class carries @Cacheable, @CachePut or a @Caching with cacheable or put entries, found
 * directly or through meta-annotations, and the method can be intercepted. On any platform, a
 * method meta-annotated with Quarkus @CacheResult also counts. The effective return type unwraps
 * Kotlin suspend functions. Each matched method is recorded as evidence, and a void-like result
 * adds a violation. If the result type cannot be resolved, the evidence is marked unknown instead
 * of reported.
 */
package io.github.bratevio.bootui.engine.architecture;

import com.tngtech.archunit.core.domain.JavaAnnotation;
import com.tngtech.archunit.core.domain.JavaClass;
import com.tngtech.archunit.core.domain.JavaMethod;
import com.tngtech.archunit.lang.ArchCondition;
import com.tngtech.archunit.lang.ArchRule;
import com.tngtech.archunit.lang.ConditionEvents;
import com.tngtech.archunit.lang.SimpleConditionEvent;
import com.tngtech.archunit.lang.syntax.ArchRuleDefinition;

import io.github.bratevio.bootui.engine.archunit.KotlinBytecode;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

final class CacheableAndCachePutMethodsShouldNotReturnVoidRule extends AbstractArchitectureRule {

    /**
     * Checked on every platform, unlike the Spring annotations, and matched by exact name or as a
     * meta-annotation.
     */
    private static final String QUARKUS_CACHE_RESULT = "io.quarkus.cache.CacheResult";
    private static final String BOXED_VOID           = "java.lang.Void";

    CacheableAndCachePutMethodsShouldNotReturnVoidRule() {
        super(new ArchitectureRuleDefinition(
                "ARCH-SPRING-027",
                "@Cacheable and @CachePut methods should not return void",
                ArchitectureCategory.SPRING_STEREOTYPES,
                "HIGH",
                "Detects @Cacheable, @CachePut, and @Caching(cacheable/put) methods on Spring, plus "
                        + "Kotlin Unit-returning io.quarkus.cache.CacheResult methods, whose effective return "
                        + "type (unwrapping Kotlin suspend Continuation<? super T>) is void, java.lang.Void, "
                        + "or kotlin.Unit. Caching a void method stores null (or Unit.INSTANCE) and causes "
                        + "@Cacheable to skip subsequent executions.",
                "Return the computed value so the cache stores a meaningful entry, or replace "
                        + "@Cacheable/@CachePut with @CacheEvict (or @CacheInvalidate/@CacheInvalidateAll on "
                        + "Quarkus) when the method only invalidates cached state.",
            "https://docs.spring.io/spring-framework/reference/integration/cache/annotations.html"));
    }

    @Override
    @SuppressWarnings({"rawtypes", "unchecked"})
    ArchRule rule(ArchitectureContext context) {
        // The condition covers every imported class, but each violation is raised against a single
        // method.
        return ArchRuleDefinition.classes()
                .should(new ArchCondition<JavaClass>("not declare void-returning cache-populating methods") {
                    @Override
                    public void check(JavaClass javaClass, ConditionEvents events) {
                        boolean spring = context.platform() == ArchitecturePlatform.SPRING;
                        // Computed once per class, so every method can inherit it. A fresh visited
                        // set per call keeps each meta-annotation walk independent.
                        var classCachePopulating = spring && hasSpringCachePopulatingAnnotation(javaClass.getAnnotations(),
                                new HashSet<>());
                        // Only Kotlin classes get suspend unwrapping, and only they treat
                        // primitive void as a violation for @CacheResult matches.
                        boolean kotlin = KotlinBytecode.isKotlinClass(javaClass);
                        for (JavaMethod method : ArchitectureRuleSupport.declaredMethods(javaClass)) {
                            boolean methodCachePopulating = spring && hasSpringCachePopulatingAnnotation(
                                    method.getAnnotations(), new HashSet<>());
                            // For example, in a class marked @Cacheable, a method annotated
                            // @CacheEvict does not inherit population, because the last check
                            // finds @CacheEvict.
                            boolean classCacheWithoutMethodAnnotation = spring && !methodCachePopulating
                                    && classCachePopulating
                                    // lifecycle callbacks do not inherit the class-level cache annotation
                                    && !SpringStereotypes.LIFECYCLE_CALLBACK_ANNOTATED.test(method)
                                    // a method with its own cache operation annotation is judged by that one
                                    && !hasAnySpringCacheOperationAnnotation(method.getAnnotations(), new HashSet<>());
                            // Annotated methods that isInterceptable rejects are dropped, even
                            // when they carry their own populating annotation.
                            boolean cachePopulating = (methodCachePopulating || classCacheWithoutMethodAnnotation)
                                    && AsyncMethodsShouldHaveSupportedSignaturesRule.isInterceptable(method);
                            boolean cacheResult = hasAnnotation(method.getAnnotations(), QUARKUS_CACHE_RESULT,
                                    new HashSet<>());
                            // Methods matching neither path are skipped before any evidence is
                            // recorded.
                            if (!cachePopulating && !cacheResult) {
                                continue;
                            }
                            // Evidence is recorded before the return type is resolved, so
                            // unresolved methods still count as observed.
                            context.evidence().observed();
                            Optional<String> effective = effectiveReturnTypeName(method, kotlin);
                            // No violation is guessed when the suspend result type is unavailable;
                            // the evidence is flagged as required-but-unknown instead.
                            if (effective.isEmpty()) {
                                context.evidence().markRequiredUnknown();
                                continue;
                            }
                            String returnType = effective.get();
                            // Spring-populated methods treat void, Void and Unit alike, and that
                            // branch wins when both paths match. For a Quarkus-only match,
                            // primitive void counts only in Kotlin classes. So a Java `void
                            // refresh()` with @CacheResult gives false, while the same method in a
                            // Kotlin class gives true.
                            boolean voidLike = cachePopulating
                                    ? isVoidOrUnit(returnType)
                                    : KotlinBytecode.isUnit(returnType)
                                    || BOXED_VOID.equals(returnType)
                                    || (kotlin && "void".equals(returnType));
                            if (voidLike) {
                                events.add(SimpleConditionEvent.violated(method,
                                        "Cache-populating method " + method.getFullName()
                                                + " returns " + returnType
                                                + "; caching a void/Unit method stores no meaningful value and skips "
                                                + "subsequent cached executions"));
                            }
                        }
                    }
                })
                .as("@Cacheable and @CachePut methods should not return void");
    }

    /**
     * A Kotlin suspend function compiles to an Object-returning method. For such a method the name
     * comes from KotlinBytecode.suspendResultType, erased to its raw class, and an empty result
     * from it passes through. Otherwise the raw bytecode return type name is used, so a plain void
     * method yields "void".
     */
    private static Optional<String> effectiveReturnTypeName(JavaMethod method, boolean kotlin) {
        if (kotlin && method.getRawReturnType().isEquivalentTo(Object.class)
                && KotlinBytecode.isSuspendFunction(method)) {
            return KotlinBytecode.suspendResultType(method).map(type -> type.toErasure().getName());
        }
        return Optional.of(method.getRawReturnType().getName());
    }

    /**
     * Covers primitive void, boxed java.lang.Void and whatever KotlinBytecode treats as Unit.
     */
    private static boolean isVoidOrUnit(String typeName) {
        return "void".equals(typeName) || BOXED_VOID.equals(typeName) || KotlinBytecode.isUnit(typeName);
    }

    /**
     * The visited set is shared through the whole recursion, so each annotation type is expanded
     * at most once. This ends cycles such as annotations that annotate themselves.
     */
    private static boolean hasSpringCachePopulatingAnnotation(
            Iterable<? extends JavaAnnotation<?>> annotations, Set<String> visited) {
        for (JavaAnnotation<?> annotation : annotations) {
            String name = annotation.getRawType().getName();
            if (name.equals("org.springframework.cache.annotation.Cacheable")
                    || name.equals("org.springframework.cache.annotation.CachePut")) {
                return true;
            }
            // A @Caching holding only evict entries does not populate, so it falls through to the
            // meta-annotation walk.
            if (name.equals("org.springframework.cache.annotation.Caching")
                    && (hasNonEmptyAnnotationArray(annotation, "cacheable")
                            || hasNonEmptyAnnotationArray(annotation, "put"))) {
                return true;
            }
            // The direct name checks still run for repeated annotations; only the descent into
            // their own annotations is skipped.
            if (visited.add(name)
                    && hasSpringCachePopulatingAnnotation(annotation.getRawType().getAnnotations(), visited)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true when any of the annotations, directly or as a meta-annotation, is a Spring cache
     * operation ({@code @Cacheable}, {@code @CachePut}, {@code @CacheEvict} or {@code @Caching}).
     */
    private static boolean hasAnySpringCacheOperationAnnotation(
            Iterable<? extends JavaAnnotation<?>> annotations, Set<String> visited) {
        for (JavaAnnotation<?> annotation : annotations) {
            String name = annotation.getRawType().getName();
            // Unlike the populating check, any @Caching matches here, even one with only evict
            // entries. Such a method therefore never inherits the class-level annotation.
            if (name.equals("org.springframework.cache.annotation.Cacheable")
                    || name.equals("org.springframework.cache.annotation.CachePut")
                    || name.equals("org.springframework.cache.annotation.CacheEvict")
                    || name.equals("org.springframework.cache.annotation.Caching")) {
                return true;
            }
            if (visited.add(name)
                    && hasAnySpringCacheOperationAnnotation(annotation.getRawType().getAnnotations(), visited)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A generic exact-name search through nested meta-annotations, with the same once-per-type
     * descent as above.
     */
    private static boolean hasAnnotation(
            Iterable<? extends JavaAnnotation<?>> annotations, String targetName, Set<String> visited) {
        for (JavaAnnotation<?> annotation : annotations) {
            String name = annotation.getRawType().getName();
            if (name.equals(targetName)) {
                return true;
            }
            if (visited.add(name)
                    && hasAnnotation(annotation.getRawType().getAnnotations(), targetName, visited)) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasNonEmptyAnnotationArray(JavaAnnotation<?> annotation, String attribute) {
        // A missing attribute becomes null and fails the instanceof test. An empty array such as
        // `put = {}` has length 0. Both give false.
        return annotation.get(attribute).orElse(null) instanceof Object[] values && values.length > 0;
    }
}
