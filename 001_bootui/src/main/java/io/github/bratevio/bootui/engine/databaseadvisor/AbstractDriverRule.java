package io.github.bratevio.bootui.engine.databaseadvisor;

import io.github.bratevio.bootui.core.dto.DatabaseAdvisorRuleResultDto;
import io.github.bratevio.bootui.spi.DatabaseAdvisorEvidenceProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared skeleton of the JDBC driver-settings rules. Each datasource is assessed on its own by the
 * subclass; this parent rolls the per-datasource outcomes up into one result. When no datasource was
 * assessed, the skip and gap reasons become the skip reason; otherwise the gaps are reported as unknowns
 * next to the findings of the assessed datasources.
 */
abstract class AbstractDriverRule extends AbstractDatabaseAdvisorRule {

    private final String noDatasourceReason;

    AbstractDriverRule(DatabaseAdvisorRuleDefinition definition, String noDatasourceReason) {
        super(definition);
        this.noDatasourceReason = noDatasourceReason;
    }

    /** Assesses one datasource, recording a positive finding into {@code findings} when one applies. */
    abstract Outcome assess(DatabaseAdvisorContext context, SchemaSnapshot schema, DatabaseFindings findings);

    @Override
    final DatabaseAdvisorRuleResultDto evaluateRule(DatabaseAdvisorContext context) {
        // One accumulator is shared by every datasource, so each assess call adds its findings to
        // the same result.
        var findings = new DatabaseFindings();
        List<String> unknowns = new ArrayList<>();
        List<String> assessedWithGaps = new ArrayList<>();
        int assessed = 0;
        for (SchemaSnapshot schema : context.availableSchemas()) {
            Outcome outcome = assess(context, schema, findings);
            var name = schema.dataSourceName();
            switch (outcome.kind()) {
                case NOT_APPLICABLE -> { /* an unrelated vendor: silent, and never counted as covered */ }
                // A skip only matters when nothing is assessed; it then joins the skip reason, and
                // is dropped otherwise.
                case SKIP -> unknowns.add(name + ": " + outcome.text());
                // A gap is recorded twice: as part of the skip reason if no datasource is
                // assessed, and as a reported unknown otherwise.
                case GAP -> {
                    assessedWithGaps.add(name + ": " + outcome.text());
                    unknowns.add(name + ": " + outcome.text());
                }
                // Only this kind counts as coverage; the gaps it carries are reported next to its
                // findings.
                case ASSESSED -> {
                    assessed++;
                    outcome.gaps().forEach(gap -> assessedWithGaps.add(name + ": " + gap));
                }
            }
        }
        // With no assessed datasource the rule is skipped. If every outcome was NOT_APPLICABLE, or
        // there were no schemas, the fixed reason is used. Otherwise the texts are joined, e.g.
        // "a: x; b: y".
        if (assessed == 0) {
            return skipped(unknowns.isEmpty()
                    ? "Not applicable: " + noDatasourceReason
                    : String.join("; ", unknowns));
        }
        // Unknowns are raised only once at least one datasource was assessed, and skip texts are
        // not among them.
        assessedWithGaps.forEach(gap -> unknown(context, gap));
        return VendorRuleSupport.assessed(this, context, assessed, findings);
    }

    /** A gap when the driver could not be identified (never guessed, never a false positive); null otherwise. */
    static Outcome driverUnidentified(DriverEvidence driver) {
        // A null driver, a null name and a blank name are all treated as unidentified.
        if (driver == null || driver.driverName() == null || driver.driverName().isBlank()) {
            return Outcome.gap("the JDBC driver could not be identified, so its settings were not evaluated.");
        }
        return null;
    }

    /**
     * The batching gate: a rewrite setting only pays with JDBC batching enabled. Null when batching is
     * enabled for the datasource; a skip when it is disabled or its status is unknown.
     */
    static Outcome batchingGate(DatabaseAdvisorContext context, SchemaSnapshot schema) {
        var batching = context.jdbcBatchingOf(schema.dataSourceName());
        // Missing batching evidence is treated the same as an UNKNOWN status.
        if (batching == null || batching.status() == DatabaseAdvisorEvidenceProvider.JdbcBatching.Status.UNKNOWN) {
            return Outcome.skip("JDBC batching status unknown: no Hibernate persistence unit could be"
                    + " attributed to this datasource's connection pool, or its batch size could not"
                    + " be read.");
        }
        // Any status other than UNKNOWN or DISABLED passes the gate, signalled by null.
        return batching.status() == DatabaseAdvisorEvidenceProvider.JdbcBatching.Status.DISABLED
                ? Outcome.skip("JDBC batching is not enabled for this datasource (see HIB-CONFIG-004).")
                : null;
    }

    /**
     * A boolean driver setting. {@code value()} is null when the driver cannot settle it; a configured
     * value the driver does not read as a boolean lands in {@code unresolved()} with a null value.
     */
    record BooleanSetting(Boolean value, DriverSetting configured, Outcome unresolved) {

        static BooleanSetting of(DriverEvidence driver, String name) {
            SettingReading reading = SettingReading.of(driver, name);
            // An unresolved or unseen setting keeps a null value. An unseen setting with nothing
            // hiding it carries no outcome, so callers fall back to the driver default.
            if (reading.unresolved() != null || reading.configured() == null) {
                return new BooleanSetting(null, reading.configured(), reading.unresolved());
            }
            // Parsing is per driver, so the same text can read differently on different drivers.
            Boolean parsed = DriverSettingCatalog.asBoolean(driver.driver(), reading.configured().value());
            if (parsed != null) {
                return new BooleanSetting(parsed, reading.configured(), null);
            }
            // A value that does not parse keeps its configured source but resolves to no value.
            return new BooleanSetting(null, reading.configured(), reading.unreadable(name, "a boolean").unresolved());
        }

        boolean configuredTrue() {
            // False for both an explicit false and an unsettled value.
            return Boolean.TRUE.equals(value);
        }
    }

    /**
     * An integer driver setting. {@code value()} is null when the driver cannot settle it; a value that
     * does not parse, or that falls below {@code connectorJMinimum} on a driver other than pgJDBC, is
     * reported as unreadable.
     */
    record IntegerSetting(Integer value, DriverSetting configured, Outcome unresolved) {

        static IntegerSetting of(DriverEvidence driver, String name, int connectorJMinimum) {
            SettingReading reading = SettingReading.of(driver, name);
            if (reading.unresolved() != null || reading.configured() == null) {
                return new IntegerSetting(null, reading.configured(), reading.unresolved());
            }
            Integer value = DriverSettingCatalog.asInteger(driver.driver(), reading.configured().value());
            // pgJDBC skips the minimum. With connectorJMinimum 1, a configured 0 is unreadable on
            // other drivers but kept on pgJDBC.
            boolean usable = value != null
                    && (value >= connectorJMinimum || driver.driver() == DriverSettingCatalog.Driver.PGJDBC);
            return usable
                    ? new IntegerSetting(value, reading.configured(), null)
                    : new IntegerSetting(null, reading.configured(),
                            reading.unreadable(name, "an integer").unresolved());
        }

        int effective(int driverDefault) {
            // The default also applies when the value was configured but could not be settled.
            return value == null ? driverDefault : value;
        }
    }

    /**
     * One setting read across URL, pool and expansion evidence, settled by the driver's precedence.
     * {@code configured()} is null when the setting was not seen; a coverage hole that could hide a real
     * value lands in {@code unresolved()}, so neither value type repeats the expansion, transform and
     * conflict checks.
     */
    record SettingReading(DriverSetting configured, Outcome unresolved) {

        static SettingReading of(DriverEvidence driver, String name) {
            // This is checked first, so even a setting that was not seen becomes a gap while a
            // transform is configured.
            if (driver.overrideConfigured()) {
                // A configured transform can rewrite any key after the URL and the pool are read, so
                // a value the scan saw can be replaced before the driver sees it either way.
                return new SettingReading(driver.settings().get(name), Outcome.gap(
                        "a properties transform is configured and can replace any explicit value of `" + name
                                + "`, so it is not evaluated."));
            }
            DriverSetting setting = driver.settings().get(name);
            // An absent setting counts as evidence of the driver default only when every source
            // was readable.
            if (setting == null) {
                return new SettingReading(null, absentIsNotEvidence(driver, name));
            }
            // A conflict wins over coverage checks, so a disputed value is never used even when
            // all sources were read.
            if (setting.conflicting()) {
                return new SettingReading(setting, Outcome.gap("the configuration of `" + name
                        + "` cannot be settled: the URL and the pool disagree and the driver defines no"
                        + " winner, or the name is spelled or scoped in a way whose effect on this driver"
                        + " is not modeled."));
            }
            // Only a URL value under URL-wins precedence stands regardless of unread sources. Any
            // other value could still be overridden by the source that was not read.
            boolean settled = setting.source() == DriverSetting.Source.URL
                    && DriverSettingCatalog.precedence(driver.driver()) == DriverSettingCatalog.Precedence.URL_WINS;
            // The message names the unreadable source: the pool when the URL was read, otherwise
            // the URL.
            if (!settled && (!driver.urlSettingsKnown() || !driver.poolSettingsKnown())) {
                return new SettingReading(setting, Outcome.gap("`" + name + "` is configured in the "
                        + setting.label() + ", but the "
                        + (driver.urlSettingsKnown() ? "pool's driver properties" : "JDBC URL")
                        + " could not be read and may override it."));
            }
            return new SettingReading(setting, null);
        }

        /** A gap for a configured value the driver does not read as {@code expected}. */
        SettingReading unreadable(String name, String expected) {
            return new SettingReading(configured, Outcome.gap("`" + name
                    + "` is configured with a value the driver does not read as " + expected + "."));
        }

        /**
         * The holes are checked in order URL, pool, expansion file, and the first one found is
         * reported.
         */
        private static Outcome absentIsNotEvidence(DriverEvidence driver, String name) {
            if (!driver.urlSettingsKnown()) {
                return Outcome.gap("the JDBC URL could not be read, so whether `" + name + "` is set is unknown.");
            }
            if (!driver.poolSettingsKnown()) {
                return Outcome.gap("the pool's driver properties could not be read (only HikariCP and"
                        + " Agroal pools are read), so whether `" + name + "` is set is unknown.");
            }
            if (driver.expansionConfigured()) {
                return Outcome.gap("the driver reads further settings from a file the advisor does not"
                        + " see (a service or configuration-file setting is configured), so whether `" + name
                        + "` is set is unknown.");
            }
            // Null means every place the setting could come from was read, so its absence is real.
            return null;
        }
    }

    /** What assessing one datasource came to, or why it could not be assessed. */
    record Outcome(Kind kind, String text, List<String> gaps) {
        enum Kind { NOT_APPLICABLE, SKIP, GAP, ASSESSED }
        Outcome(Kind kind, String text) {
            // Outcomes built without gaps carry an empty, immutable list.
            this(kind, text, List.of());
        }
        static Outcome notApplicable() { return new Outcome(Kind.NOT_APPLICABLE, ""); }
        static Outcome skip(String reason) { return new Outcome(Kind.SKIP, reason); }
        static Outcome gap(String reason) { return new Outcome(Kind.GAP, reason); }
        static Outcome assessed() { return new Outcome(Kind.ASSESSED, ""); }
        /** An assessed datasource whose other configured settings nonetheless contain specific gaps. */
        static Outcome assessedWithGaps(List<String> gaps) {
            // The copy is immutable and detached from the caller's list; List.copyOf rejects null
            // elements.
            return new Outcome(Kind.ASSESSED, "", List.copyOf(gaps));
        }
    }

    /**
     * Folds unresolved settings into one outcome: with a finding, the gaps ride along on an assessed
     * outcome; without one, they make the whole datasource a gap.
     */
    static Outcome conclude(boolean found, List<Outcome> unresolved) {
        // Nothing unresolved means the datasource counts as assessed whether or not a finding was
        // made.
        if (unresolved.isEmpty()) {
            return Outcome.assessed();
        }
        var texts = unresolved.stream().map(Outcome::text).toList();
        // Without a finding the gap texts become one sentence run, e.g. "A." and "B." give "A.
        // B.".
        return found ? Outcome.assessedWithGaps(texts) : Outcome.gap(String.join(" ", texts));
    }

    /** A finding identity keyed by the datasource and the setting. */
    static String settingIdentity(String dataSourceName, String setting) {
        return DatabaseIdentities.of(dataSourceName, "setting=" + setting);
    }
}
