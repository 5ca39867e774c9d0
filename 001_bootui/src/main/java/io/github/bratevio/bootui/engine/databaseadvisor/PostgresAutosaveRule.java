/*
 * Flags a pgjdbc datasource whose configured autosave mode is always. After the shared PgJdbc
 * applicability and SettingReading checks, the configured value is lower-cased and checked against
 * the three known modes. Only always is reported; never and conservative pass without a finding.
 */
package io.github.bratevio.bootui.engine.databaseadvisor;

import java.util.Locale;
import java.util.Set;

/**
 * Reports a pgjdbc datasource configured with {@code autosave=always}, which sets a savepoint before every
 * query and rolls back to it when the query fails. The driver's modes are {@code never} (the default),
 * {@code conservative} and {@code always}.
 */
final class PostgresAutosaveRule extends AbstractDriverRule {

    private static final String ALWAYS = "always";

    /**
     * The known modes are kept in lower case, and a configured value is compared only after
     * lower-casing, so ALWAYS and Always both match.
     */
    private static final Set<String> VALUES = Set.of("never", "conservative", ALWAYS);

    PostgresAutosaveRule() {
        super(new DatabaseAdvisorRuleDefinition(
                "DB-DRIVER-006",
                "PostgreSQL driver sets a savepoint before every query",
                DatabaseAdvisorCategory.DRIVER,
                "LOW",
                "Detects a datasource using the PostgreSQL JDBC driver (pgjdbc) whose driver property autosave,"
                        + " whose default is never, is always in the JDBC URL or the pool's driver properties. In"
                        + " that mode the driver sets a savepoint before each query and rolls back to it on failure,"
                        + " which adds work to every statement of a transaction. Only configured evidence is read.",
                "Keep autosave=always only when the application relies on continuing a transaction after a failed"
                        + " statement. Otherwise remove it, or evaluate autosave=conservative, which pgjdbc documents"
                        + " as setting the savepoint but rolling back only in rare cases such as a cached statement"
                        + " that changed its return type.",
                "https://jdbc.postgresql.org/documentation/use/"),
                "No PostgreSQL datasource using the PostgreSQL JDBC driver (pgjdbc) was detected.");
    }

    @Override
    Outcome assess(DatabaseAdvisorContext context, SchemaSnapshot schema, DatabaseFindings findings) {
        DriverEvidence driverEvidence = schema.driver();
        // A non-null outcome ends the check unchanged; null means the rule applies.
        Outcome applicability = PgJdbc.applicability(schema, driverEvidence);
        if (applicability != null) {
            return applicability;
        }
        SettingReading setting = SettingReading.of(driverEvidence, DriverSettingCatalog.AUTOSAVE);
        if (setting.unresolved() != null) {
            return setting.unresolved();
        }
        if (setting.configured() == null) {
            // Unset is the driver default (never): nothing to flag.
            return Outcome.assessed();
        }
        // Locale.ROOT keeps the lower-casing independent of the JVM's default locale. The value is
        // not trimmed, so " always" is not a known mode.
        String mode = setting.configured().value().toLowerCase(Locale.ROOT);
        // A value outside the three modes is neither flagged nor passed; it becomes the unresolved
        // outcome that SettingReading builds for an unreadable setting.
        if (!VALUES.contains(mode)) {
            return setting.unreadable(DriverSettingCatalog.AUTOSAVE, "one of never, conservative or always").unresolved();
        }
        // Only always is flagged, and the message names where it was configured.
        if (ALWAYS.equals(mode)) {
            findings.add(
                    "Datasource `" + schema.dataSourceName() + "`: `autosave` is `always`, configured in the "
                            + setting.configured().label()
                            + ", so the driver sets a savepoint before each query (driver default `never`)."
                            + " Evidence: configured.",
                    settingIdentity(schema.dataSourceName(), DriverSettingCatalog.AUTOSAVE));
        }
        return Outcome.assessed();
    }
}
