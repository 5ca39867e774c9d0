/*
 * Checks associations whose join columns the mapping declares non-nullable against the nullability
 * observed in the database, and reports each such column that allows NULL.
 * hasApplicableDeclarations selects entities with at least one such column, and supportsRelation
 * keeps views out. checkEntity resolves the table of each key and counts every column whose
 * nullability is known. It adds a finding for each counted column that is nullable.
 */
package io.github.bratevio.bootui.engine.databaseadvisor;

import io.github.bratevio.bootui.engine.hibernate.HibernateSchemaBridge;

/**
 * Static rule DB-HIB-012: compares non-nullable join columns declared
 * through {@code @JoinColumn(nullable = false)} or
 * {@code @ManyToOne/@OneToOne(optional = false)} with observed physical
 * nullability. Views and materialized views are excluded.
 */
final class HibernateJoinColumnNullabilityMismatchRule extends AbstractHibernateCrossReferenceRule {

	HibernateJoinColumnNullabilityMismatchRule() {
		super(new DatabaseAdvisorRuleDefinition(
				"DB-HIB-012",
				"Non-nullable association join column allows NULL in the observed schema",
				DatabaseAdvisorCategory.HIBERNATE_MAPPING,
				"MEDIUM",
				"Compares explicit @JoinColumn(nullable = false) and @ManyToOne/@OneToOne(optional = false) declarations on non-inheritance base tables with observed physical column nullability. Views, materialized views and inheritance hierarchies are excluded.",
				"Align the association mapping and physical schema: either add a NOT NULL constraint to the join column after verifying that no NULL rows exist, or relax optional = false / nullable = false so Hibernate does not assume an INNER JOIN is safe.",
				"https://jakarta.ee/specifications/persistence/3.2/jakarta-persistence-spec-3.2.html"));
	}

	@Override
	boolean hasApplicableDeclarations(HibernateSchemaBridge.MappedEntityFacts entity) {
		return entity.foreignKeys().stream().anyMatch(key -> !key.nonNullColumns().isEmpty());
	}

	@Override
	boolean supportsRelation(TableModel table) {
		// Relation types are compared ignoring case, so "view" and "View" are excluded as well.
		return !"VIEW".equalsIgnoreCase(table.type())
				&& !"MATERIALIZED VIEW".equalsIgnoreCase(table.type());
	}

	@Override
	boolean sufficientMetadata(TableModel table) {
		// Completeness is not judged per table; unknown columns and nullability are reported per
		// column in checkEntity.
		return true;
	}

	@Override
	int checkEntity(DatabaseAdvisorContext context, MappedTableResolution primary,
			HibernateSchemaBridge.MappedEntityFacts entity, DatabaseFindings findings) {
		int checked = 0;
		for (HibernateSchemaBridge.MappedForeignKeyFacts key : entity.foreignKeys()) {
			if (key.nonNullColumns().isEmpty()) {
				continue;
			}
			// The join columns may live in a table other than the primary one; an unresolved table
			// skips the key without counting.
			MappedTableResolution relation = resolveItemTable(context, entity, primary, key.tableName());
			if (!relation.resolved()) {
				continue;
			}
			SchemaSnapshot schema = relation.schema();
			TableModel table = relation.table();
			for (String columnName : key.nonNullColumns()) {
				ColumnModel column = schema.declaredColumn(table, columnName);
				if (column == null) {
					unknownColumn(context, schema, table, columnName, key.attributeDescription());
					continue;
				}
				// A null nullability is handled like UNKNOWN, so no verdict rests on a guess.
				if (column.nullability() == null || column.nullability() == ColumnModel.Nullability.UNKNOWN) {
					unknown(context, key.attributeDescription() + ": physical join-column nullability is unknown.");
					continue;
				}
				// The count rises before the verdict, so both matching and mismatching columns
				// count as checked.
				checked++;
				if (column.nullable()) {
					findings.add(schema.dataSourceName() + ": " + key.attributeDescription()
									+ " declares join column " + table.qualifiedName() + "." + columnName
									+ " as non-nullable (nullable = false or optional = false), while the"
									+ " observed column allows NULL.",
							DatabaseIdentities.mapped(schema, table, key.attributeDescription(), columnName));
				}
			}
		}
		return checked;
	}
}
