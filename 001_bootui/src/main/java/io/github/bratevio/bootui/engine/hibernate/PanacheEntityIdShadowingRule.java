/*
 * Reports entities that inherit from a Quarkus `PanacheEntity` variant while also declaring their
 * own identifier. Inheritance is detected by walking the superclass chain reflectively, or,
 * failing that, from attribute metadata whose owning entity name is a `PanacheEntity` class.
 * Conflicting members are gathered from two sources: reflective fields and getters declared below
 * `PanacheEntity`, and model attributes not owned by `PanacheEntity`. They are merged into one
 * ordered set, so each entity gets at most one finding.
 */
package io.github.bratevio.bootui.engine.hibernate;

import io.github.bratevio.bootui.core.dto.HibernateRuleResultDto;
import io.github.bratevio.bootui.engine.advisor.AdvisorFindings;

import java.lang.annotation.Annotation;
import java.lang.reflect.Modifier;
import java.util.LinkedHashSet;
import java.util.Set;

final class PanacheEntityIdShadowingRule extends AbstractHibernateRule {

    /**
     * These are the ORM and reactive `PanacheEntity` classes for Java and Kotlin, compared by
     * class name.
     */
    private static final Set<String> PANACHE_ENTITY_CLASSES = Set.of(
            "io.quarkus.hibernate.orm.panache.PanacheEntity",
            "io.quarkus.hibernate.reactive.panache.PanacheEntity",
            "io.quarkus.hibernate.orm.panache.kotlin.PanacheEntity",
            "io.quarkus.hibernate.reactive.panache.kotlin.PanacheEntity");

    private static final String ID = "jakarta.persistence.Id";
    private static final String EMBEDDED_ID = "jakarta.persistence.EmbeddedId";

    PanacheEntityIdShadowingRule() {
        super(new HibernateRuleDefinition(
                "HIB-ENTITY-012",
                "PanacheEntity subclasses should not shadow id or declare custom identifiers",
                HibernateCategory.ENTITY_DESIGN,
                "HIGH",
                "Detects Quarkus PanacheEntity subclasses that declare their own id field or a custom @Id / "
                        + "@EmbeddedId attribute, conflicting with the id field inherited from PanacheEntity.",
                "Extend PanacheEntityBase instead of PanacheEntity when declaring a custom identifier or id "
                        + "field, or remove the duplicate id declaration to use PanacheEntity's default "
                        + "Long id.",
                "https://quarkus.io/guides/hibernate-orm-panache#custom-ids"));
    }

    @Override
    HibernateRuleResultDto evaluateRule(HibernateContext context) {
        var findings = new AdvisorFindings();
        // Only entities that pass `isPanacheEntitySubclass` are inspected.
        for (var entity : context.targets(context.entities(), PanacheEntityIdShadowingRule::isPanacheEntitySubclass)) {
            var conflictingMembers = findConflictingIdMembers(entity);
            if (!conflictingMembers.isEmpty()) {
                findings.add(
                        entity.name() + " extends PanacheEntity and declares custom identifier member(s) ("
                                + String.join(", ", conflictingMembers)
                                + "), shadowing PanacheEntity.id; extend PanacheEntityBase instead.",
                        HibernateLocations.of(entity),
                        HibernateIdentities.of(context, entity));
            }
        }
        return violation(context, findings);
    }

    private static boolean isPanacheEntitySubclass(HibernateEntityModel entity) {
        if (findPanacheEntitySuperclass(entity.javaType()) != null) {
            return true;
        }
        // Attribute metadata serves as a fallback. An attribute owned by a `PanacheEntity` class
        // shows inheritance even when the Java type is null or its chain does not reach one.
        return entity.attributes().stream()
                .anyMatch(attribute -> PANACHE_ENTITY_CLASSES.contains(attribute.entityName()));
    }

    private static Class<?> findPanacheEntitySuperclass(Class<?> entityType) {
        if (entityType == null) {
            return null;
        }
        // The walk starts at the superclass, so the entity class itself is never matched, and it
        // stops at `Object`.
        Class<?> current = entityType.getSuperclass();
        while (current != null && current != Object.class) {
            if (PANACHE_ENTITY_CLASSES.contains(current.getName())) {
                return current;
            }
            current = current.getSuperclass();
        }
        return null;
    }

    private static Set<String> findConflictingIdMembers(HibernateEntityModel entity) {
        var conflicting = new LinkedHashSet<String>();
        var panacheSuperclass = findPanacheEntitySuperclass(entity.javaType());
        if (panacheSuperclass != null) {
            // The walk goes from the entity upward and stops before the `PanacheEntity` class.
            // Intermediate superclasses are checked, but `PanacheEntity`'s own inherited `id`
            // field is never reported.
            for (var current = entity.javaType();
                    current != null && current != panacheSuperclass && current != Object.class;
                    current = current.getSuperclass()) {
                for (var field : current.getDeclaredFields()) {
                    // A non-static field conflicts if it is named `id` even without annotations,
                    // or if it carries `@Id` or `@EmbeddedId` under any name.
                    if (!Modifier.isStatic(field.getModifiers())
                            && !field.isSynthetic()
                            && ("id".equals(field.getName())
                                    || hasIdOrEmbeddedId(field.getDeclaredAnnotations()))) {
                        conflicting.add(field.getName());
                    }
                }
                for (var method : current.getDeclaredMethods()) {
                    // Annotated getters are checked as well, and they are reported with a `()`
                    // suffix to tell them apart from fields.
                    if (!Modifier.isStatic(method.getModifiers())
                            && !method.isSynthetic()
                            && !method.isBridge()
                            && method.getParameterCount() == 0
                            && method.getReturnType() != void.class
                            && hasIdOrEmbeddedId(method.getDeclaredAnnotations())) {
                        conflicting.add(method.getName() + "()");
                    }
                }
            }
        }
        for (var attribute : entity.attributes()) {
            // An attribute owned by `PanacheEntity` is its legitimate inherited id and must not be
            // reported.
            if (PANACHE_ENTITY_CLASSES.contains(attribute.entityName())) {
                continue;
            }
            // A model attribute conflicts if its property is named `id`, it has an id, or it
            // carries `@EmbeddedId`. Its `name()` is added, and the set removes only exact string
            // duplicates.
            if ("id".equals(attribute.propertyName())
                    || attribute.hasId()
                    || attribute.annotation(EMBEDDED_ID) != null) {
                conflicting.add(attribute.name());
            }
        }
        return conflicting;
    }

    private static boolean hasIdOrEmbeddedId(Annotation[] annotations) {
        for (var annotation : annotations) {
            var name = annotation.annotationType().getName();
            if (ID.equals(name) || EMBEDDED_ID.equals(name)) {
                return true;
            }
        }
        return false;
    }
}
