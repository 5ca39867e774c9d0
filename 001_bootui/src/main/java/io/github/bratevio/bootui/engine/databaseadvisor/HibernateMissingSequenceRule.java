/*
 * Checks each sequence generator declared on a mapped entity against the PostgreSQL or Oracle
 * sequence inventory held in the schema snapshot, adding a finding when the named sequence is not
 * observed. checkEntity filters by dialect and inventory completeness, then for each generator
 * screens the catalog, parses the name through parseSequence and splitQualifiedIdentifier,
 * confirms identifier folding is known, and dispatches to the dialect-specific check. Those checks
 * return 1 for a generator they decide, whether found or reported, and 0 for one left UNKNOWN; the
 * sum is checkEntity's result. foldIdentifier only shapes the displayed name and identity of a
 * finding, while matching goes through schema.declaredMatches.
 */
package io.github.bratevio.bootui.engine.databaseadvisor;

import io.github.bratevio.bootui.engine.hibernate.HibernateSchemaBridge;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * DB-HIB-014 — an explicit {@code @SequenceGenerator(sequenceName = ...)} names a sequence absent
 * from the observed PostgreSQL/Oracle sequence inventory.
 *
 * <p>Only PostgreSQL and Oracle are checked, and only when the sequence inventory is complete.
 * Malformed or ambiguous names, unknown identifier folding, unverifiable catalogs, Oracle schemas
 * outside the inventory and PostgreSQL {@code search_path} cases are reported UNKNOWN.
 */
final class HibernateMissingSequenceRule extends AbstractHibernateCrossReferenceRule {

    HibernateMissingSequenceRule() {
        super(new DatabaseAdvisorRuleDefinition("DB-HIB-014",
                "Declared JPA sequence generator name not found in the observed schema",
                DatabaseAdvisorCategory.HIBERNATE_MAPPING, "HIGH",
                "Cross-references explicit @SequenceGenerator(sequenceName = ...) declarations targeting "
                        + "the connected schema against complete observed PostgreSQL and Oracle sequence "
                        + "inventories.",
                "Verify the effective physical naming strategy and schema, then create the missing sequence "
                        + "in a migration or align @SequenceGenerator(sequenceName = ...) with the existing "
                        + "sequence.",
                "https://jakarta.ee/specifications/persistence/3.2/jakarta-persistence-spec-3.2.html"));
    }

    @Override
    boolean hasApplicableDeclarations(HibernateSchemaBridge.MappedEntityFacts entity) {
        // Applies whenever any generator is declared, even one with a blank sequenceName;
        // parseSequence later turns such a name into an UNKNOWN rather than skipping it here.
        return !entity.sequenceGenerators().isEmpty();
    }

    @Override
    boolean sufficientMetadata(TableModel table) {
        // Always true because this rule reads the vendor sequence inventory, not the table's
        // column or index metadata; completeness of that inventory is tested in checkEntity
        // instead.
        return true;
    }

    @Override
    int checkEntity(DatabaseAdvisorContext context, MappedTableResolution primary,
            HibernateSchemaBridge.MappedEntityFacts entity, DatabaseFindings details) {
        // The primary resolution supplies both the snapshot and the table whose catalog and schema
        // scope every generator on this entity.
        SchemaSnapshot schema = primary.schema();
        TableModel table = primary.table();
        if (schema.dialect() != Dialect.POSTGRESQL && schema.dialect() != Dialect.ORACLE) {
            // Other dialects contribute neither counted declarations nor UNKNOWN entries.
            return 0;
        }
        // Without a complete sequence inventory, report coverage instead of findings.
        VendorFindingKind inventory = schema.dialect() == Dialect.POSTGRESQL
                ? VendorFindingKinds.POSTGRES_SEQUENCES
                : VendorFindingKinds.ORACLE_SEQUENCES;
        if (!VendorRuleSupport.complete(schema, inventory)) {
            // Coverage is reported once per entity, under this rule's id, instead of per
            // generator.
            VendorRuleSupport.coverage(context, definition().id(), schema, inventory);
            return 0;
        }

        int declarations = 0;
        for (HibernateSchemaBridge.MappedSequenceGeneratorFacts generator : entity.sequenceGenerators()) {
            // An explicit generator catalog must match the table's catalog; generators for another
            // catalog are skipped, and a datasource without a catalog leaves it UNKNOWN.
            if (generator.catalog() != null && !generator.catalog().isBlank()) {
                if (table.catalog() == null) {
                    unknown(context, generator.attributeDescription()
                            + ": @SequenceGenerator specifies a catalog, but the datasource reports no "
                            + "catalog.");
                    continue;
                }
                if (!schema.declaredMatches(table.catalog(), generator.catalog())) {
                    // A generator aimed at another catalog is silently dropped: not counted, not
                    // UNKNOWN.
                    continue;
                }
            }
            QualifiedSequence declaration = parseSequence(generator);
            if (declaration == null) {
                unknown(context, generator.attributeDescription()
                        + ": @SequenceGenerator sequenceName/schema qualification is ambiguous or malformed.");
                continue;
            }
            if (!schema.declarationCaseKnown(declaration.schema(), declaration.name())) {
                unknown(context, generator.attributeDescription()
                        + ": sequence identifier folding is unknown.");
                continue;
            }
            // Each dialect check adds 1 when it decided the generator and 0 when it left it
            // UNKNOWN.
            if (schema.dialect() == Dialect.POSTGRESQL) {
                declarations += checkPostgresSequence(context, schema, table, entity, generator,
                        declaration, details);
            } else {
                declarations += checkOracleSequence(context, schema, table, entity, generator,
                        declaration, details);
            }
        }
        return declarations;
    }

    private int checkPostgresSequence(DatabaseAdvisorContext context, SchemaSnapshot schema,
            TableModel table, HibernateSchemaBridge.MappedEntityFacts entity,
            HibernateSchemaBridge.MappedSequenceGeneratorFacts generator,
            QualifiedSequence declaration, DatabaseFindings details) {
        var rows = schema.vendorFindings()
                .findings(VendorFindingKinds.POSTGRES_SEQUENCES);
        // Qualified name: a row counts only when both its schema and sequence match the
        // declaration; with LOWER folding a missing App.Order_Seq is displayed as app.order_seq.
        if (declaration.schema() != null) {
            boolean present = rows.stream().anyMatch(row ->
                    schema.declaredMatches(row.schema(), declaration.schema())
                            && schema.declaredMatches(row.sequence(), declaration.name()));
            if (!present) {
                String folded = foldIdentifier(schema, declaration.schema()) + "."
                        + foldIdentifier(schema, declaration.name());
                details.add(schema.dataSourceName() + ": " + generator.attributeDescription()
                                + " declares @SequenceGenerator(sequenceName = \"" + generator.sequenceName()
                                + "\"), which was not found in the observed PostgreSQL sequence inventory ("
                                + folded + ").",
                        DatabaseIdentities.of(schema.dataSourceName(), "entity=" + entity.entityName(),
                                "attribute=" + generator.attributeDescription(), "sequence=" + folded));
            }
            // Counted whether the sequence was found or a finding was added.
            return 1;
        }

        String explicitSchema = entity.explicitSchema();
        // An unqualified sequence is expected in the table's observed schema only when the entity
        // has no explicit schema; otherwise ownedSchema stays null, so any match below falls to
        // the search_path UNKNOWN.
        String ownedSchema = (explicitSchema == null || explicitSchema.isBlank()) ? table.schema() : null;
        // Schema names are compared exactly here because both sides come from observed metadata,
        // not from a declaration.
        boolean presentInOwnedSchema = ownedSchema != null && rows.stream().anyMatch(row ->
                Objects.equals(ownedSchema, row.schema())
                        && schema.declaredMatches(row.sequence(), declaration.name()));
        if (presentInOwnedSchema) {
            return 1;
        }
        // Reached only after the owned schema failed, so a match here lies in some other schema.
        boolean presentOnSearchPath = rows.stream().anyMatch(row ->
                schema.declaredMatches(row.sequence(), declaration.name()));
        if (presentOnSearchPath) {
            unknown(context, generator.attributeDescription()
                    + ": unqualified @SequenceGenerator matches a sequence in another schema; PostgreSQL "
                    + "search_path resolution is not established.");
            return 0;
        }
        String folded = foldIdentifier(schema, declaration.name());
        // When the entity names its own schema, ownedSchema is null and the display is the folded
        // name alone.
        String display = ownedSchema == null || ownedSchema.isBlank() ? folded : ownedSchema + "." + folded;
        details.add(schema.dataSourceName() + ": " + generator.attributeDescription()
                        + " declares @SequenceGenerator(sequenceName = \"" + generator.sequenceName()
                        + "\"), which was not found in the observed PostgreSQL sequence inventory ("
                        + display + ").",
                DatabaseIdentities.of(schema.dataSourceName(), "entity=" + entity.entityName(),
                        "attribute=" + generator.attributeDescription(), "sequence=" + display));
        return 1;
    }

    private int checkOracleSequence(DatabaseAdvisorContext context, SchemaSnapshot schema,
            TableModel table, HibernateSchemaBridge.MappedEntityFacts entity,
            HibernateSchemaBridge.MappedSequenceGeneratorFacts generator,
            QualifiedSequence declaration, DatabaseFindings details) {
        // The Oracle inventory covers only the table's schema; a generator qualified with another
        // schema cannot be checked from it.
        if (declaration.schema() != null
                && (table.schema() == null || !schema.declaredMatches(table.schema(), declaration.schema()))) {
            unknown(context, generator.attributeDescription()
                    + ": @SequenceGenerator targets schema \"" + declaration.schema()
                    + "\", outside the CURRENT_SCHEMA-scoped Oracle sequence inventory.");
            return 0;
        }
        // Rows are filtered by the table's schema through matchesSchema, so a missing table schema
        // accepts a matching sequence from any schema.
        boolean present = schema.vendorFindings().findings(VendorFindingKinds.ORACLE_SEQUENCES).stream()
                .anyMatch(row -> matchesSchema(table.schema(), row.schema())
                        && schema.declaredMatches(row.sequence(), declaration.name()));
        if (!present) {
            String folded = foldIdentifier(schema, declaration.name());
            String display = table.schema() == null || table.schema().isBlank()
                    ? folded : table.schema() + "." + folded;
            details.add(schema.dataSourceName() + ": " + generator.attributeDescription()
                            + " declares @SequenceGenerator(sequenceName = \"" + generator.sequenceName()
                            + "\"), which was not found in the observed Oracle sequence inventory ("
                            + display + ").",
                    DatabaseIdentities.of(schema.dataSourceName(), "entity=" + entity.entityName(),
                            "attribute=" + generator.attributeDescription(), "sequence=" + display));
        }
        return 1;
    }

    /**
     * Null yields an empty string. A quoted identifier loses its outer quotes and doubled inner
     * quotes collapse, so "My""Seq" becomes My"Seq with case kept; unquoted names follow the
     * snapshot's UPPER or LOWER identifier case and are otherwise returned unchanged.
     */
    private static String foldIdentifier(SchemaSnapshot schema, String declared) {
        if (declared == null) {
            return "";
        }
        // The length check keeps a lone quote character from counting as both opening and closing
        // quote.
        if (declared.length() >= 2
                && (declared.startsWith("\"") && declared.endsWith("\"")
                || declared.startsWith("`") && declared.endsWith("`"))) {
            String quote = declared.substring(0, 1);
            return declared.substring(1, declared.length() - 1).replace(quote + quote, quote);
        }
        if ("UPPER".equals(schema.identifierCase())) {
            return declared.toUpperCase(Locale.ROOT);
        }
        if ("LOWER".equals(schema.identifierCase())) {
            return declared.toLowerCase(Locale.ROOT);
        }
        return declared;
    }

    private static boolean matchesSchema(String expected, String observed) {
        // A null or blank expected schema means no schema constraint, so every observed schema
        // matches.
        return expected == null || expected.isBlank() || Objects.equals(expected, observed);
    }

    /** Parsed, not-yet-folded sequence name. A null schema means the name was unqualified. */
    record QualifiedSequence(String schema, String name) {
    }

    /**
     * Combines sequenceName with the separate schema attribute: "app.seq" alone gives (app, seq),
     * "seq" with schema app gives (app, seq), and "app.seq" with schema app is rejected. The
     * explicit schema is trimmed, and parts keep their quotes so foldIdentifier and
     * declaredMatches can still see them.
     */
    static QualifiedSequence parseSequence(
            HibernateSchemaBridge.MappedSequenceGeneratorFacts generator) {
        String value = generator.sequenceName();
        if (value == null || value.isBlank()) {
            return null;
        }
        String explicitSchema = generator.schema() == null || generator.schema().isBlank()
                ? null : generator.schema().trim();
        List<String> parts = splitQualifiedIdentifier(value.trim());
        if (parts.isEmpty() || parts.size() > 2) {
            // Empty or more than two parts is malformed.
            return null;
        }
        if (parts.size() == 2) {
            if (explicitSchema != null) {
                // A qualified name together with a separate schema is ambiguous.
                return null;
            }
            return new QualifiedSequence(parts.get(0), parts.get(1));
        }
        return new QualifiedSequence(explicitSchema, parts.get(0));
    }

    /**
     * Splits on dots outside quotes, keeping quote characters inside each part, so "a.b".seq
     * yields two parts, "a.b" quoted and seq. An empty list signals malformed input: an empty part
     * from a leading, trailing or doubled dot, a quote opening after unquoted text in the same
     * part, or an unclosed quote.
     */
    private static List<String> splitQualifiedIdentifier(String value) {
        List<String> parts = new ArrayList<>(2);
        StringBuilder current = new StringBuilder();
        char activeQuote = 0;
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            // Inside quotes every character, dots included, is literal text of the current part.
            if (activeQuote != 0) {
                current.append(character);
                if (character == activeQuote) {
                    // A doubled quote is an escaped quote: both characters are kept, the second is
                    // skipped, and the quote stays open.
                    if (index + 1 < value.length() && value.charAt(index + 1) == activeQuote) {
                        current.append(activeQuote);
                        index++;
                    } else {
                        activeQuote = 0;
                    }
                }
            } else if (character == '"' || character == '`') {
                // A quote may only open a part, so text such as ab"c" is malformed.
                if (!current.toString().trim().isEmpty()) {
                    return List.of();
                }
                activeQuote = character;
                current.append(character);
            } else if (character == '.') {
                String part = current.toString().trim();
                if (part.isEmpty()) {
                    return List.of();
                }
                parts.add(part);
                current.setLength(0);
            } else {
                current.append(character);
            }
        }
        // Reaching the end with a quote still open means the identifier never closed.
        if (activeQuote != 0) {
            return List.of();
        }
        String part = current.toString().trim();
        // A trailing dot or an all-blank final part is malformed, matching the empty-part rule for
        // dots.
        if (part.isEmpty()) {
            return List.of();
        }
        parts.add(part);
        return parts;
    }
}
