/*
 * Walks every analyzable table of each available schema and reports enforced foreign keys with a
 * SET NULL action whose referencing columns are all known to be NOT NULL. Metadata gaps go to
 * unknown(...) without stopping the scan. A key counts toward the assessed total only when it
 * reaches a definite verdict, whether clean or reported. That total and the findings are handed to
 * assessed(...) at the end.
 */
package io.github.bratevio.bootui.engine.databaseadvisor;

import io.github.bratevio.bootui.core.dto.DatabaseAdvisorRuleResultDto;

import java.sql.DatabaseMetaData;
import java.util.Objects;

/**
 * Static rule DB-SCHEMA-011: a foreign key specifying {@code ON DELETE SET
 * NULL} or {@code ON UPDATE SET NULL} is a latent parent-row failure path when
 * every referencing child column is {@code NOT NULL}. A foreign key with at
 * least one nullable referencing column is not reported.
 */
final class ForeignKeySetNullOnNotNullColumnRule extends AbstractDatabaseAdvisorRule {

	ForeignKeySetNullOnNotNullColumnRule() {
		super(new DatabaseAdvisorRuleDefinition(
				"DB-SCHEMA-011",
				"Foreign key specifies SET NULL on a NOT NULL column",
				DatabaseAdvisorCategory.SCHEMA,
				"HIGH",
				"Detects foreign keys declaring ON DELETE SET NULL or ON UPDATE SET NULL where all referencing child columns are NOT NULL, which guarantees a NOT NULL constraint failure when the referential action runs.",
				"Align the foreign-key action with the column nullability: either make the referencing column(s) nullable so SET NULL can succeed, or change the referential action to RESTRICT, NO ACTION or CASCADE.",
				"https://www.postgresql.org/docs/current/ddl-constraints.html#DDL-CONSTRAINTS-FK"));
	}

	@Override
	DatabaseAdvisorRuleResultDto evaluateRule(DatabaseAdvisorContext context) {
		DatabaseFindings findings = new DatabaseFindings();
		int assessed = 0;
		for (SchemaSnapshot schema : context.availableSchemas()) {
			for (TableModel table : DatabaseAdvisorContext.analyzableTables(schema)) {
				// Incomplete foreign-key metadata is flagged, but whatever keys were read are
				// still checked below.
				if (!table.metadata().foreignKeysRead()) {
					unknown(context, table.qualifiedName() + ": foreign-key metadata is incomplete.");
				}
				// Column metadata is only needed when there are keys whose column nullability must
				// be read.
				if (!table.foreignKeys().isEmpty() && !table.metadata().columnsRead()) {
					unknown(context, table.qualifiedName() + ": column metadata is incomplete.");
				}
				for (ForeignKeyModel key : table.foreignKeys()) {
					// Only a key known to be unenforced is skipped, and it is not counted; a null
					// enforced flag is checked like an enforced key.
					if (Boolean.FALSE.equals(key.enforced())) {
						continue;
					}
					if (!key.consistent()) {
						unknown(context, table.qualifiedName() + ": foreign-key column pairing is incomplete.");
						// Without a reliable column pairing, the nullability test below cannot be
						// trusted.
						continue;
					}
					boolean anyReferencingCanAcceptSet = false;
					boolean anyNullabilityUnknown = false;
					// A column missing from the table model is treated like UNKNOWN nullability.
					for (String column : key.columns()) {
						ColumnModel model = table.column(column);
						if (model == null || model.nullability() == ColumnModel.Nullability.UNKNOWN) {
							anyNullabilityUnknown = true;
						} else if (model.nullable()) {
							anyReferencingCanAcceptSet = true;
						}
					}
					// Objects.equals makes a null rule code read as "not SET NULL" without
					// unboxing it.
					boolean onDeleteSetNull = Objects.equals(key.deleteRule(), DatabaseMetaData.importedKeySetNull);
					boolean onUpdateSetNull = Objects.equals(key.updateRule(), DatabaseMetaData.importedKeySetNull);
					// Oracle has no ON UPDATE action, so a missing update rule is expected there.
					boolean allActionsRead = key.deleteRule() != null
							&& (key.updateRule() != null || schema.dialect() == Dialect.ORACLE);
					// One nullable referencing column lets SET NULL succeed, so the key counts as
					// clean whatever its actions or the other columns' nullability.
					if (anyReferencingCanAcceptSet) {
						assessed++;
						continue;
					}
					// With no SET NULL action, the key is clean only if both rules were read (the
					// delete rule alone on Oracle); an unread rule could still be SET NULL.
					if (!onDeleteSetNull && !onUpdateSetNull) {
						if (allActionsRead) {
							assessed++;
						} else {
							unknown(context,
									table.qualifiedName() + ": foreign-key referential action metadata is incomplete.");
						}
						continue;
					}
					// Some action is SET NULL and no column is known to be nullable, but an
					// unknown column might still be nullable, so no finding is made.
					if (anyNullabilityUnknown) {
						unknown(context,
								table.qualifiedName() + ": referencing column nullability is unknown.");
						continue;
					}
					assessed++;
					// A key with only a delete rule of SET NULL yields "ON DELETE SET NULL" here
					// and "delete" below.
					String action = onDeleteSetNull && onUpdateSetNull ? "ON DELETE SET NULL and ON UPDATE SET NULL"
							: onDeleteSetNull ? "ON DELETE SET NULL" : "ON UPDATE SET NULL";
					String operation = onDeleteSetNull && onUpdateSetNull ? "delete or update"
							: onDeleteSetNull ? "delete" : "update";
					String children = key.columns().size() == 1
							? "column " + key.columns().get(0) + " is NOT NULL"
							: "all referencing columns " + key.columns() + " are NOT NULL";
					findings.add(schema.dataSourceName() + ": " + table.qualifiedName() + " foreign key "
							+ key.name() + " " + key.columns() + " specifies " + action + ", but " + children
							+ "; a parent " + operation + " will fail the NOT NULL constraint.",
							DatabaseIdentities.table(schema, table, DatabaseIdentities.foreignKey(key)));
				}
			}
		}
		return assessed(context, assessed, findings);
	}
}
