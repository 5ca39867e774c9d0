/*
 * Reports `@Lob` attributes of type `String`, `char` or `Character` arrays, or `byte` or `Byte`
 * arrays when the persistence unit's observed dialect is PostgreSQL and the annotations show a
 * large-object binding. `evaluateRule` first narrows every entity attribute to materialized LOBs
 * and passes if none remain. It then requires observed mode and PostgreSQL. Each candidate is
 * classified by the three-valued `bindsAsLob`: true becomes a finding, false is ignored, and null
 * records missing entity metadata instead. `reports` applies the same attribute test with no
 * dialect check.
 */
package io.github.bratevio.bootui.engine.hibernate;

import io.github.bratevio.bootui.core.dto.HibernateRuleResultDto;
import io.github.bratevio.bootui.engine.advisor.AdvisorFindings;

import java.sql.Types;
import java.util.Set;

final class PostgresLobRule extends AbstractHibernateRule {

    // JDBC type codes of BLOB, CLOB and NCLOB.
    private static final Set<Integer> LOB_TYPE_CODES = Set.of(
            Types.BLOB, Types.CLOB, Types.NCLOB);

    PostgresLobRule() {
        super(new HibernateRuleDefinition(
                "HIB-MAP-024",
                "@Lob on PostgreSQL stores values as large objects",
                HibernateCategory.MAPPING,
                "LOW",
                "Detects @Lob String, char[] and byte[] attributes in persistence units whose observed dialect "
                        + "is PostgreSQL. Hibernate maps them to oid large objects with LOB binding: deleting or "
                        + "updating the row leaves the old large object behind, and a text or bytea column written by "
                        + "a migration does not match that binding. JDBC Blob/Clob locators are not reported.",
                "Remove @Lob unless large-object storage is intended: map long text with "
                        + "@JdbcTypeCode(SqlTypes.LONG32VARCHAR) (text) and binary data as a plain byte[] "
                        + "(bytea). Keep @Lob only for deliberate large-object storage, with lo_manage or "
                        + "vacuumlo cleanup.",
                "https://www.postgresql.org/docs/current/lo.html"));
    }

    @Override
    HibernateRuleResultDto evaluateRule(HibernateContext context) {
        var attributes = context.targets(
                context.entities().stream()
                        .flatMap(entity -> entity.attributes().stream())
                        .toList(),
                PostgresLobRule::isMaterializedLob);
        // The empty check comes before the observed check, so a unit without candidates passes
        // even when its dialect is unknown.
        if (attributes.isEmpty()) {
            return pass();
        }
        if (!context.observed()) {
            return skipped("The persistence unit's dialect is not observed.");
        }
        var postgresql = context.factorySettings().postgresql();
        // When `required` returns false, the rule is skipped with the non-PostgreSQL message
        // rather than reported.
        if (!context.required(postgresql, HibernateEvidenceGap.FACTORY_SETTING)) {
            return skipped("The persistence unit does not use PostgreSQL.");
        }
        // `owners` maps each attribute back to its entity so that the finding identity names the
        // owning entity.
        var owners = HibernateRuleModelSupport.attributeOwners(context.entities());
        var findings = new AdvisorFindings();
        for (var attribute : attributes) {
            var bindsAsLob = bindsAsLob(attribute);
            if (bindsAsLob == null) {
                // The binding type is not observable from the attribute's annotations.
                context.missingEvidence(HibernateEvidenceGap.ENTITY_METADATA, attribute.description());
                continue;
            }
            if (Boolean.TRUE.equals(bindsAsLob)) {
                findings.add(
                        attribute.description() + " is @Lob on PostgreSQL, so Hibernate stores it as an oid "
                                + "large object instead of text or bytea.",
                        HibernateLocations.of(attribute),
                        HibernateIdentities.of(context, owners.get(attribute), attribute));
            }
        }
        return violation(context, findings);
    }

    /// Whether the attribute is a materialized `@Lob` that binds as a large object.
    static boolean reports(HibernateAttributeModel attribute) {
        return isMaterializedLob(attribute) && Boolean.TRUE.equals(bindsAsLob(attribute));
    }

    /// Only string, character-array and byte-array `@Lob` attributes count; JDBC Blob/Clob locators
    /// are not reported.
    private static boolean isMaterializedLob(HibernateAttributeModel attribute) {
        var type = attribute.rawType();
        return attribute.isLob()
                && (type == String.class
                        || type == char[].class
                        || type == Character[].class
                        || type == byte[].class
                        || type == Byte[].class);
    }

    /// `true` when Hibernate binds the attribute as a PostgreSQL large object, `false` when it
    /// stores it as a regular column, `null` when the binding type is not observable.
    ///
    /// Only attribute-level type contributors are inspected.
    private static Boolean bindsAsLob(HibernateAttributeModel attribute) {
        var jdbcTypeCode = attribute.annotation("org.hibernate.annotations.JdbcTypeCode");
        if (jdbcTypeCode != null) {
            // An explicit type code decides the binding before any converter is considered. For
            // example, `Types.CLOB` gives true, any code outside the three such as `LONG32VARCHAR`
            // gives false, and an unreadable value gives null.
            var code = attribute.annotationIntValue(jdbcTypeCode, "value");
            return code == null ? null : LOB_TYPE_CODES.contains(code);
        }
        var converter = attribute.annotation("jakarta.persistence.Convert");
        // An `@Convert` with `disableConversion=true` does not count as a converter; a missing or
        // false value does.
        var convertible = converter != null
                && !Boolean.TRUE.equals(attribute.annotationBooleanValue(converter, "disableConversion"));
        if (convertible
                || attribute.annotation("org.hibernate.annotations.JdbcType") != null
                || attribute.annotation("org.hibernate.annotations.Type") != null) {
            // A converter or custom type decides the binding.
            return null;
        }
        // A plain `@Lob` with no type contributor at attribute level is taken to bind as a large
        // object.
        return true;
    }

}
