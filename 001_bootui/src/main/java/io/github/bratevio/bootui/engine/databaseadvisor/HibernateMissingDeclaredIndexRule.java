package io.github.bratevio.bootui.engine.databaseadvisor;

import io.github.bratevio.bootui.engine.hibernate.HibernateSchemaBridge;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * DB-HIB-011 — an explicit JPA {@code @Index} (or {@code @SecondaryTable} index) declares an index
 * that is not observed in the database. Hibernate schema validation ({@code ddl-auto=validate}) does
 * not check {@code @Index} annotations, so this rule compares the declared column list against the
 * observed indexes of the resolved table.
 *
 * <p>Coverage: TABLE and PARTITIONED TABLE targets only, and only when column, primary-key and index
 * metadata were read and not truncated. A declared index is covered by a leading primary-key prefix
 * or by an observed index leading on the same columns, with direction checked only where the
 * {@code @Index} spells it. A {@code @Index(unique = true)} is covered only when uniqueness is proven
 * enforced. Declared indexes owned by a matching unique constraint are left to that rule. Cases the
 * metadata cannot decide are reported as UNKNOWN.
 */
final class HibernateMissingDeclaredIndexRule extends AbstractHibernateCrossReferenceRule {

    HibernateMissingDeclaredIndexRule() {
        super(new DatabaseAdvisorRuleDefinition("DB-HIB-011", "Declared JPA @Index has no matching observed index",
                DatabaseAdvisorCategory.HIBERNATE_MAPPING, "MEDIUM",
                "Cross-references explicit @Table(indexes = @Index(...)) and @SecondaryTable(indexes = ...)"
                        + " declarations against observed base-table indexes leading on the declared column list"
                        + " and direction. Hibernate schema validation (ddl-auto=validate) does not check"
                        + " @Index annotations.",
                "Confirm the effective physical column names and add the missing index in a schema migration, or"
                        + " remove the stale @Index declaration from the entity mapping.",
                "https://jakarta.ee/specifications/persistence/3.2/jakarta-persistence-spec-3.2.html"));
    }

    @Override
    boolean hasApplicableDeclarations(HibernateSchemaBridge.MappedEntityFacts entity) {
        return entity.indexes().stream().anyMatch(index -> !index.columns().isEmpty());
    }

    @Override
    boolean supportsRelation(TableModel table) {
        return "TABLE".equalsIgnoreCase(table.type())
                || "PARTITIONED TABLE".equalsIgnoreCase(table.type());
    }

    @Override
    boolean sufficientMetadata(TableModel table) {
        return table.metadata().columnsRead() && table.metadata().primaryKeyRead() && table.metadata().indexesRead()
                && !table.metadata().truncated();
    }

    @Override
    int checkEntity(DatabaseAdvisorContext context, MappedTableResolution primary,
            HibernateSchemaBridge.MappedEntityFacts entity, DatabaseFindings evidence) {
        // Counts declarations that were settled here, either as covered or as reported. Skipped,
        // unresolved and UNKNOWN declarations add nothing.
        int declaredIndexes = 0;
        for (HibernateSchemaBridge.MappedIndexFacts declared : entity.indexes()) {
            // A unique index whose column list equals a unique constraint on the same table is
            // left to the unique-constraint rule, so one mapping is not reported twice.
            if (declared.columns().isEmpty() || ownedByUniqueConstraintRule(entity, declared)) {
                continue;
            }
            MappedTableResolution resolution = resolveItemTable(
                    context, entity, primary, declared.tableName());
            if (!resolution.resolved()) {
                continue;
            }
            SchemaSnapshot schema = resolution.schema();
            TableModel table = resolution.table();
            List<String> resolvedColumns = new ArrayList<>(declared.columns().size());
            boolean unresolved = false;
            // Every declared column is resolved, even after one fails, so each unknown column gets
            // its own UNKNOWN. The index is then skipped as a whole. Later code indexes
            // declared.columns() by the position in resolvedColumns, and that works only because a
            // surviving list has the same length and order.
            for (HibernateSchemaBridge.MappedIndexColumn keyColumn : declared.columns()) {
                ColumnModel column = schema.declaredColumn(table, keyColumn.columnName());
                if (column == null) {
                    unknownColumn(context, schema, table, keyColumn.columnName(), declared.description());
                    unresolved = true;
                    continue;
                }
                resolvedColumns.add(column.name());
            }
            if (unresolved || resolvedColumns.isEmpty()) {
                continue;
            }
            // A unique declaration is covered only by proven enforcement. A primary-key prefix or
            // a non-unique index does not count. Any coverage other than ENFORCED or UNKNOWN falls
            // through to the finding below.
            if (declared.unique()) {
                IndexModel.UniquenessCoverage coverage = table.uniquenessCoverage(resolvedColumns);
                if (coverage == IndexModel.UniquenessCoverage.ENFORCED) {
                    declaredIndexes++;
                    continue;
                }
                if (coverage == IndexModel.UniquenessCoverage.UNKNOWN) {
                    unknown(context, declared.description()
                            + ": index metadata does not establish complete uniqueness enforcement for"
                            + " @Index(unique = true).");
                    continue;
                }
            } else if (primaryKeyCovers(table, resolvedColumns, declared.columns())
                    || table.indexes().stream().anyMatch(
                    index -> matches(index, resolvedColumns, declared.columns()))) {
                declaredIndexes++;
                continue;
            } else if (table.indexes().stream().anyMatch(
                    index -> alreadyFlaggedBrokenOrInvisibleIndex(index, resolvedColumns))) {
                // An invalid or invisible index on these columns is not reported again as missing.
                declaredIndexes++;
                continue;
            } else if (table.indexes().stream().anyMatch(
                    index -> uncertainCoverage(index, resolvedColumns, declared.columns()))) {
                unknown(context, declared.description()
                        + ": index metadata does not establish whether an existing index covers the"
                        + " declared column list.");
                continue;
            }
            // Reached when no index covers the declaration, or when a unique declaration has no
            // enforcement. It is counted and reported once.
            declaredIndexes++;
            evidence.add(schema.dataSourceName() + ": " + declared.description() + " declares "
                            + (declared.unique() ? "unique index on " : "index on ") + table.qualifiedName()
                            + " " + resolvedColumns
                            + ", with no matching physical index observed (ddl-auto=validate ignores @Index).",
                    indexIdentity(schema, table, declared, resolvedColumns));
        }
        return declaredIndexes;
    }

    private static String indexIdentity(SchemaSnapshot schema, TableModel table,
            HibernateSchemaBridge.MappedIndexFacts declared, List<String> resolvedColumns) {
        List<String> coordinates = new ArrayList<>();
        // The declared name is part of the identity only when it is non-blank. Unique, then
        // columns in declared order, follow. For example, idx_a, unique, on (a DESC, b) gives
        // index=idx_a, unique=true, indexcolumn=a:desc, indexcolumn=b.
        if (declared.indexName() != null && !declared.indexName().isBlank()) {
            coordinates.add("index=" + declared.indexName());
        }
        if (declared.unique()) {
            coordinates.add("unique=true");
        }
        for (int position = 0; position < resolvedColumns.size(); position++) {
            Boolean ascending = declared.columns().get(position).ascending();
            String direction = ascending == null ? "" : ascending ? ":asc" : ":desc";
            coordinates.add("indexcolumn=" + resolvedColumns.get(position) + direction);
        }
        return DatabaseIdentities.table(schema, table, coordinates.toArray(String[]::new));
    }

    private static boolean ownedByUniqueConstraintRule(
            HibernateSchemaBridge.MappedEntityFacts entity,
            HibernateSchemaBridge.MappedIndexFacts declaredIndex) {
        if (!declaredIndex.unique()) {
            return false;
        }
        // Compares the declared, unresolved column names as an ordered list. The table names are
        // compared with Objects.equals, so two null (primary) tables also match.
        List<String> columns = declaredIndex.columnNames();
        return entity.uniqueConstraints().stream().anyMatch(constraint ->
                Objects.equals(constraint.tableName(), declaredIndex.tableName())
                        && constraint.columns().equals(columns));
    }

    /** {@code indexColumns} is a leading prefix of the primary key and no declared column is DESC. */
    private static boolean primaryKeyCovers(TableModel table, List<String> indexColumns,
            List<HibernateSchemaBridge.MappedIndexColumn> declaredColumns) {
        // A key known to be unenforced does not count; unknown enforcement still does.
        if (Boolean.FALSE.equals(table.metadata().primaryKeyEnforced())
                || table.primaryKeyColumns().size() < indexColumns.size()) {
            // Only a leading prefix counts: a key (a, b, c) covers (a, b) but not (b) or (a, c).
            // The size check also keeps get(position) in range.
            return false;
        }
        for (int position = 0; position < indexColumns.size(); position++) {
            if (!Objects.equals(table.primaryKeyColumns().get(position), indexColumns.get(position))
                    || Boolean.FALSE.equals(declaredColumns.get(position).ascending())) {
                return false;
            }
        }
        return true;
    }

    /** A declared {@code @Index} adds no finding when an observed index leads on the same key. */
    private static boolean matches(IndexModel index, List<String> indexColumns,
            List<HibernateSchemaBridge.MappedIndexColumn> declaredColumns) {
        // Specialized or unsupported access methods never count as a match; direction is compared
        // only where the declaration spells it.
        if (!index.supportsLeadingEquality(indexColumns)
                || index.specialized()
                || index.methodKnownUnsupported()) {
            return false;
        }
        for (int position = 0; position < declaredColumns.size(); position++) {
            Boolean declaredDirection = declaredColumns.get(position).ascending();
            // A null declared direction accepts either direction in the observed index.
            if (declaredDirection != null
                    && !declaredDirection.equals(index.keyParts().get(position).ascending())) {
                return false;
            }
        }
        return true;
    }

    /** True when an invalid or invisible index leads on exactly the resolved columns. */
    private static boolean alreadyFlaggedBrokenOrInvisibleIndex(
            IndexModel index, List<String> indexColumns) {
        // Only an invalid or invisible index qualifies. The index may be longer than the declared
        // list but must lead on exactly those columns, with no expression in those positions.
        if ((!index.invalid() && !index.invisible())
                || index.keyParts().size() < indexColumns.size()) {
            return false;
        }
        for (int position = 0; position < indexColumns.size(); position++) {
            IndexKeyPart keyPart = index.keyParts().get(position);
            if (keyPart.isExpression() || !keyPart.matchesColumn(indexColumns.get(position))) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when the index might cover the declared columns but its metadata (expressions, prefixes,
     * special access methods or unknown direction) cannot prove it.
     */
    private static boolean uncertainCoverage(IndexModel index, List<String> indexColumns,
            List<HibernateSchemaBridge.MappedIndexColumn> declaredColumns) {
        // No readable key parts means the index cannot be ruled out.
        if (index.keyParts().isEmpty()) {
            return true;
        }
        int commonPositions = Math.min(index.keyParts().size(), indexColumns.size());
        for (int position = 0; position < commonPositions; position++) {
            IndexKeyPart keyPart = index.keyParts().get(position);
            // A plain column that differs at a shared position rules this index out. An expression
            // at that position might still hide the column.
            if (!keyPart.isExpression() && !keyPart.matchesColumn(indexColumns.get(position))) {
                return false;
            }
        }
        // A shorter index can only be uncertain if an expression might stand for a missing column.
        // For example, (lower(a)) against (a, b) is uncertain, and (a) against (a, b) is not.
        if (index.keyParts().size() < indexColumns.size()) {
            return index.keyParts().stream().anyMatch(IndexKeyPart::isExpression);
        }
        if (index.hasExpressionKeyPart() || index.hasPrefixKeyPart() || index.specialized()
                || index.methodKnownUnsupported()) {
            return true;
        }
        if (index.supportsLeadingEquality(indexColumns)) {
            for (int position = 0; position < declaredColumns.size(); position++) {
                // The declaration names a direction, but the index does not report one, so a match
                // cannot be proven.
                if (declaredColumns.get(position).ascending() != null
                        && index.keyParts().get(position).ascending() == null) {
                    return true;
                }
            }
        }
        return false;
    }
}
