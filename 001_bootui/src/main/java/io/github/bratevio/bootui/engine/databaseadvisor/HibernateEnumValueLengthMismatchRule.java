/*
 * Compares the longest constant name of each enum attribute mapped as a string with the declared
 * size of its physical character column, and reports when the name is longer.
 * hasApplicableDeclarations and checkEntity share the applicable filter. checkEntity resolves the
 * table of each column and delegates to checkColumn. checkColumn returns true only when a bounded
 * size was actually compared, and those results make up the checked count. Missing columns and
 * unknown sizes are reported through unknownColumn and unknown.
 */
package io.github.bratevio.bootui.engine.databaseadvisor;

import io.github.bratevio.bootui.engine.hibernate.HibernateSchemaBridge;

import java.sql.Types;
import java.util.Locale;

/**
 * Static rule DB-HIB-013: compares the longest string-enum constant name with the observed physical
 * character-column length for explicit {@code @Enumerated(EnumType.STRING)} attributes. It deliberately
 * ignores converters, custom enum labels, and native ENUM/SET columns, whose storage representation is not
 * bounded by the enum constant name length; an unbounded text column is likewise never a verdict.
 */
final class HibernateEnumValueLengthMismatchRule extends AbstractHibernateCrossReferenceRule {

	HibernateEnumValueLengthMismatchRule() {
		super(new DatabaseAdvisorRuleDefinition(
				"DB-HIB-013",
				"Enum constant name exceeds observed character column length",
				DatabaseAdvisorCategory.HIBERNATE_MAPPING,
				"HIGH",
				"Compares the longest constant name of an explicit @Enumerated(EnumType.STRING) attribute against bounded physical VARCHAR/CHAR column lengths. Enums with @EnumeratedValue, converters, native ENUM/SET columns and unbounded text columns are excluded.",
				"Widen the physical character column so every enum constant name fits, or shorten/convert the enum representation. Persisting an enum constant longer than the column fails or truncates at runtime.",
				"https://jakarta.ee/specifications/persistence/3.2/jakarta-persistence-spec-3.2.html"));
	}

	@Override
	boolean hasApplicableDeclarations(HibernateSchemaBridge.MappedEntityFacts entity) {
		// An entity is considered only when at least one of its columns passes the same filter
		// checkEntity applies.
		return entity.columns().stream().anyMatch(HibernateEnumValueLengthMismatchRule::applicable);
	}

	private static boolean applicable(HibernateSchemaBridge.MappedColumnFacts column) {
		// Requires a positive constant length and a known constant name, and excludes LOB and
		// ambiguous-type columns.
		return column.maxEnumConstantLength() != null 
				&& column.maxEnumConstantLength() > 0 
				&& column.maxEnumConstantName() != null 
				&& !column.lob()
				&& !column.ambiguousType();
	}

	@Override
	boolean sufficientMetadata(TableModel table) {
		// Tables are not filtered on metadata completeness; a column missing from the model is
		// reported per column in checkColumn.
		return true;
	}

	@Override
	int checkEntity(DatabaseAdvisorContext context, MappedTableResolution primary,
			HibernateSchemaBridge.MappedEntityFacts entity, DatabaseFindings findings) {
		int checked = 0;
		for (HibernateSchemaBridge.MappedColumnFacts column : entity.columns()) {
			if (!applicable(column)) {
				continue;
			}
			// Each column is resolved against its own table name, which may differ from the
			// primary table; unresolved columns are skipped and not counted.
			MappedTableResolution table = resolveItemTable(context, entity, primary, column.tableName());
			if (!table.resolved()) {
				continue;
			}
			if (checkColumn(context, table.schema(), table.table(), column, findings)) {
				checked++;
			}
		}
		return checked;
	}

	private boolean checkColumn(
			DatabaseAdvisorContext context,
			SchemaSnapshot schema,
			TableModel table,
			HibernateSchemaBridge.MappedColumnFacts column,
			DatabaseFindings findings) {
		ColumnModel model = schema.declaredColumn(table, column.columnName());
		if (model == null) {
			unknownColumn(context, schema, table, column.columnName(), column.attributeDescription());
			return false;
		}
		// Columns that are not bounded character types are skipped silently and not counted as
		// checked.
		if (!boundedCharacterType(model)) {
			return false;
		}
		Integer size = model.size();
		// A size of Integer.MAX_VALUE is treated as unbounded, like a text column, and yields no
		// verdict.
		if (size != null && size == Integer.MAX_VALUE) {
			return false;
		}
		if (size == null || size <= 0) {
			unknown(context, column.attributeDescription() + ": no positively bounded character-column size is known.");
			return false;
		}
		// A VARCHAR(10) with a 12-character constant is reported, while a size of exactly 12 fits;
		// both cases return true and count as checked.
		if (size < column.maxEnumConstantLength()) {
			findings.add(schema.dataSourceName() + ": " + column.attributeDescription()
							+ " is @Enumerated(STRING) with constant " + column.maxEnumConstantName()
							+ " (length " + column.maxEnumConstantLength() + "), which exceeds physical column "
							+ table.qualifiedName() + "." + column.columnName() + " (" + model.describeType()
							+ "); persisting that constant will fail or truncate.",
					DatabaseIdentities.mapped(schema, table, column.attributeDescription(), column.columnName()));
		}
		return true;
	}

	private static boolean boundedCharacterType(ColumnModel column) {
		// A null type name becomes empty, which matches no exclusion and leaves the decision to
		// the JDBC type below.
		String typeName = column.typeName() == null ? "" : column.typeName().toLowerCase(Locale.ROOT);
		// Substring tests catch unbounded spellings such as mediumtext, nclob or varchar(max).
		if (typeName.contains("text") || typeName.contains("clob") || typeName.contains("max")) {
			return false;
		}
		// Only the bare keyword, or the keyword followed by "(", matches, so a type name that
		// merely contains "set" is not excluded.
		if (nativeLabelType(typeName, "enum") || nativeLabelType(typeName, "set")) {
			return false;
		}
		return column.jdbcType() == Types.CHAR
				|| column.jdbcType() == Types.VARCHAR
				|| column.jdbcType() == Types.NCHAR
				|| column.jdbcType() == Types.NVARCHAR;
	}

	private static boolean nativeLabelType(String typeName, String keyword) {
		// For example, "enum('A','B')" and "set" match, but "enumeration" does not.
		return typeName.equals(keyword) || typeName.startsWith(keyword + "(");
	}
}
