package io.github.bratevio.bootui.engine.databaseadvisor;

import java.util.Optional;

/**
 * Shared shape of the server-setting rules: one server setting, as reported to the scan connection,
 * judged for the vendor that owns it.
 */
abstract class AbstractServerSettingRule extends AbstractDriverRule {

    /**
     * Appended to the finding text after one space.
     */
    static final String EVIDENCE = "Evidence: effective, as seen by the scan connection.";

    private final boolean postgres;
    private final String setting;
    private final int sinceMajor;
    private final int sinceMinor;

    AbstractServerSettingRule(DatabaseAdvisorRuleDefinition definition, boolean postgres,
            String setting, int sinceMajor, int sinceMinor) {
        // The default skip reason follows the vendor flag.
        this(definition, postgres, setting, sinceMajor, sinceMinor,
                postgres ? "No PostgreSQL datasource was detected." : "No MySQL datasource was detected.");
    }

    AbstractServerSettingRule(DatabaseAdvisorRuleDefinition definition, boolean postgres,
            String setting, int sinceMajor, int sinceMinor, String noDatasourceReason) {
        super(definition, noDatasourceReason);
        this.postgres = postgres;
        this.setting = setting;
        this.sinceMajor = sinceMajor;
        this.sinceMinor = sinceMinor;
    }

    /** Whether the raw reported value is the finding; null when it cannot be read as the value domain. */
    abstract Boolean flagged(String value);

    /** The finding text; {@link #EVIDENCE} is appended to it. */
    abstract String text(String dataSourceName, ServerSetting setting);

    /** Null when the rule applies to this snapshot's dialect family; otherwise {@link Outcome#notApplicable()}. */
    Outcome scope(SchemaSnapshot schema) {
        // The dialect must match exactly; other dialects stay silent and never count as covered.
        return schema.dialect() == (postgres ? Dialect.POSTGRESQL : Dialect.MYSQL)
                ? null : Outcome.notApplicable();
    }

    final Outcome judge(SchemaSnapshot schema, DatabaseFindings findings) {
        Outcome scope = scope(schema);
        if (scope != null) {
            return scope;
        }
        PoolServerCompatibility.Result<ServerSettings> read = ServerSettings.read(schema,
                postgres ? VendorFindingKinds.POSTGRES_SERVER_SETTINGS : VendorFindingKinds.MYSQL_SERVER_SETTINGS);
        // A failed or incomplete settings read is passed on unchanged.
        if (read.unresolved() != null) {
            return read.unresolved();
        }
        Optional<ServerSetting> observed = read.value().get(setting);
        if (observed.isEmpty()) {
            return missing(schema);
        }
        // Null means the raw value is outside the rule's value domain, which gives a gap and no
        // finding.
        Boolean flagged = flagged(observed.get().value());
        if (flagged == null) {
            return Outcome.gap("the server reported `" + setting
                    + "` as a value that could not be read, so it is not evaluated.");
        }
        if (flagged) {
            findings.add(text(schema.dataSourceName(), observed.get()) + " " + EVIDENCE,
                    identity(schema.dataSourceName(), setting));
        }
        return Outcome.assessed();
    }

    /** Identity: the datasource plus the setting. */
    static String identity(String dataSourceName, String setting) {
        return DatabaseIdentities.of(dataSourceName, "server=" + setting);
    }

    private Outcome missing(SchemaSnapshot schema) {
        // A sinceMajor of 0, or an unknown version, turns an absent setting into a gap. For
        // example, 13.0 on a 12.x server skips with "PostgreSQL 13.0 or later".
        if (sinceMajor > 0 && schema.version().known() && !schema.version().atLeast(sinceMajor, sinceMinor)) {
            return Outcome.skip("this server version has no `" + setting + "` ("
                    + (postgres ? "PostgreSQL" : "MySQL") + " " + sinceMajor + "." + sinceMinor
                    + " or later), so it is not evaluated.");
        }
        return Outcome.gap("the server did not report `" + setting + "`, so it is not evaluated.");
    }
}
