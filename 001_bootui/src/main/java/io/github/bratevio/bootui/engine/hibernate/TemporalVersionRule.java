/*
 * Flags `@Version` attributes whose raw type is a date or time type on entities that are not
 * immutable. Entities are first filtered to those that have a version attribute and are mutable.
 * Each version attribute's raw type is then tested with `isTemporal`, and every match produces its
 * own finding naming that type.
 */
package io.github.bratevio.bootui.engine.hibernate;

import io.github.bratevio.bootui.core.dto.HibernateRuleResultDto;
import io.github.bratevio.bootui.engine.advisor.AdvisorFindings;

import java.time.temporal.Temporal;
import java.util.Calendar;
import java.util.Date;

final class TemporalVersionRule extends AbstractHibernateRule {

    TemporalVersionRule() {
        super(new HibernateRuleDefinition(
                "HIB-ENTITY-010",
                "Prefer a numeric @Version over a timestamp",
                HibernateCategory.ENTITY_DESIGN,
                "INFO",
                "Detects @Version attributes typed as a date or time on mutable entities. Hibernate documents "
                        + "timestamps as a less reliable optimistic-locking mechanism than version numbers: "
                        + "updates within the clock or column precision can produce the same value.",
                "Prefer an Integer or Long version and keep a separate audit timestamp when the "
                        + "modification time is needed. Timestamp versions remain supported; keep one when "
                        + "its precision and clock source are deliberate.",
                "https://docs.hibernate.org/orm/current/userguide/html_single/Hibernate_User_Guide.html"
                        + "#locking-optimistic-timestamp"));
    }

    @Override
    HibernateRuleResultDto evaluateRule(HibernateContext context) {
        var findings = new AdvisorFindings();
        for (var entity : context.targets(
                context.entities(), candidate -> candidate.hasVersionAttribute() && !candidate.isImmutable())) {
            for (var attribute : entity.attributes()) {
                // Both conditions must hold, so a numeric version or a non-version temporal
                // attribute is skipped.
                if (!attribute.hasVersion() || !isTemporal(attribute.rawType())) {
                    continue;
                }
                findings.add(
                        attribute.description() + " is a " + attribute.rawType().getSimpleName()
                                + " @Version; timestamps are a less reliable optimistic lock than a numeric version.",
                        HibernateLocations.of(attribute),
                        HibernateIdentities.of(context, entity, attribute));
            }
        }
        return violation(context, findings);
    }

    private static boolean isTemporal(Class<?> type) {
        // Assignability also covers subtypes. `java.sql.Timestamp` counts as a `Date`,
        // `GregorianCalendar` as a `Calendar`, and `Instant` or `LocalDateTime` as `Temporal`,
        // while `Long`, `Integer` and null give false.
        return type != null
                && (Date.class.isAssignableFrom(type)
                        || Calendar.class.isAssignableFrom(type)
                        || Temporal.class.isAssignableFrom(type));
    }
}
