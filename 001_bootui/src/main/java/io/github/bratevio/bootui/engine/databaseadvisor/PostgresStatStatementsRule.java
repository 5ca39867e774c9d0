package io.github.bratevio.bootui.engine.databaseadvisor;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

/**
 * `DB-SERVER-004`. pg_stat_statements only records statements when it is BOTH loaded
 * through `shared_preload_libraries` (a restart) and created with `CREATE EXTENSION` in
 * the connected database. Either fact that cannot be read leaves the rule skipped.
 */
final class PostgresStatStatementsRule extends AbstractDriverRule {
    static final String ID = "DB-SERVER-004";
    static final String LIBRARY = "pg_stat_statements";
    static final String SETTING = "shared_preload_libraries";

    PostgresStatStatementsRule() {
        super(new DatabaseAdvisorRuleDefinition(
            ID, "PostgreSQL pg_stat_statements is not available",
            DatabaseAdvisorCategory.SERVER, "LOW",
            "Detects a PostgreSQL datasource where pg_stat_statements cannot be used: the library "
                + "is not in shared_preload_libraries (the list is read as library names, so a name "
                + "that only starts with pg_stat_statements does not count), or the extension is not "
                + "created in the connected database (CREATE EXTENSION is per database). Without it "
                + "the server keeps no per-statement statistics. Both facts must be readable by the "
                + "scan connection: an unreadable list or extension read leaves the rule skipped. "
                + "The values are the ones the scan connection's own session sees.",
            "Add pg_stat_statements to shared_preload_libraries (this needs a server restart) and "
                + "run CREATE EXTENSION pg_stat_statements in the application's database. With it, "
                + "the PostgreSQL panel's Statement ranking section lists the statements that take "
                + "the most time; without it the section is empty.",
            "https://www.postgresql.org/docs/current/pgstatstatements.html"),
            "No PostgreSQL datasource was detected.");
    }

    @Override
    Outcome assess(DatabaseAdvisorContext context, SchemaSnapshot schema, DatabaseFindings findings) {
        if (schema.dialect() != Dialect.POSTGRESQL) {
            return Outcome.notApplicable();
        }
        // Library first, then extension. Only the first unreadable fact is reported, and no
        // finding is made unless both are known.
        PoolServerCompatibility.Result<Boolean> preloaded = preloaded(schema);
        if (preloaded.unresolved() != null) {
            return preloaded.unresolved();
        }
        PoolServerCompatibility.Result<Boolean> created = created(schema);
        if (created.unresolved() != null) {
            return created.unresolved();
        }
        // Both facts are reported: the library can be preloaded while the extension is
        // missing from this database, and the other way round.
        var missing = new ArrayList<String>();
        if (!preloaded.value()) {
            missing.add("is not in " + SETTING);
        }
        if (!created.value()) {
            missing.add("is not created in this database");
        }
        if (!missing.isEmpty()) {
            // The missing facts are joined with "and", e.g. "is not in shared_preload_libraries
            // and is not created in this database".
            findings.add("Datasource `" + schema.dataSourceName() + "`: " + LIBRARY + " "
                    + String.join(" and ", missing)
                    + ", so the server keeps no per-statement statistics. Evidence: effective, as seen by the scan connection.",
                AbstractServerSettingRule.identity(schema.dataSourceName(), LIBRARY));
        }
        return Outcome.assessed();
    }

    /**
     * Whether the library is listed in `shared_preload_libraries`, compared by exact
     * library name rather than by substring.
     */
    private static PoolServerCompatibility.Result<Boolean> preloaded(SchemaSnapshot schema) {
        PoolServerCompatibility.Result<ServerSettings> settings =
            ServerSettings.read(schema, VendorFindingKinds.POSTGRES_SERVER_SETTINGS);
        if (settings.unresolved() != null) {
            return PoolServerCompatibility.Result.unresolved(settings.unresolved());
        }
        Optional<ServerSetting> setting = settings.value().get(SETTING);
        // An unreported setting is a gap, not a "not listed" answer, because a role can be denied
        // the setting.
        if (setting.isEmpty()) {
            return PoolServerCompatibility.Result.unresolved(Outcome.gap("the server did not"
                + " report `" + SETTING + "` (it can be hidden from a role without pg_read_all_settings),"
                + " so whether " + LIBRARY + " is loaded is unknown."));
        }
        // null means the list could not be parsed. That is a gap, not a false answer.
        Boolean listed = isListed(setting.get().value(), LIBRARY);
        if (listed == null) {
            return PoolServerCompatibility.Result.unresolved(Outcome.gap("the server reported `"
                + SETTING + "` as a list that could not be read, so whether " + LIBRARY
                + " is loaded is unknown."));
        }
        return PoolServerCompatibility.Result.of(listed);
    }

    /** Whether the extension is created in the connected database. */
    private static PoolServerCompatibility.Result<Boolean> created(SchemaSnapshot schema) {
        var augmentation = schema.vendorFindings()
            .augmentation(VendorFindingKinds.POSTGRES_PG_STAT_STATEMENTS_EXTENSION);
        if (!augmentation.available()) {
            return PoolServerCompatibility.Result.unresolved(Outcome.gap(augmentation.reason()));
        }
        // A truncated read could omit the extension, so its absence would prove nothing.
        if (augmentation.truncated()) {
            return PoolServerCompatibility.Result.unresolved(Outcome.gap("the " + LIBRARY
                + " extension read was truncated, so whether it is created is unknown."));
        }
        // Exact, case-sensitive name match against the installed extensions.
        return PoolServerCompatibility.Result.of(augmentation.findings().stream()
            .anyMatch(extension -> LIBRARY.equals(extension.name())));
    }

    /**
     * Whether `library` is an entry of the `shared_preload_libraries` list. The value is
     * a comma-separated list of library names, each possibly double-quoted with a `""`
     * escape; entries are compared by library name, not by substring. Returns `null`
     * when the value is not a list that can be parsed, so that an unreadable list gives
     * no verdict.
     */
    static Boolean isListed(String settingValue, String library) {
        // Example: "'$libdir/pg_stat_statements.so', auto_explain" matches.
        // "pg_stat_statements_ext" does not.
        var entries = entries(settingValue);
        if (entries == null) {
            return null;
        }
        return entries.stream().anyMatch(entry -> library.equals(libraryName(entry)));
    }

    /** The list entries, or `null` for a value that cannot be parsed as a list. */
    private static List<String> entries(String settingValue) {
        var entries = new ArrayList<String>();
        // A null value gives an empty list, which isListed reports as false, not as unreadable.
        if (settingValue == null) {
            return entries;
        }
        int length = settingValue.length();
        int cursor = 0;
        // Each pass reads one entry and then consumes its comma. "" gives one empty entry, and
        // "a," gives "a" and "". Leading whitespace is skipped, but trailing whitespace stays
        // until libraryName trims it.
        for (;;) {
            while (cursor < length && Character.isWhitespace(settingValue.charAt(cursor))) {
                cursor++;
            }
            var name = new StringBuilder();
            if (cursor < length && settingValue.charAt(cursor) == '"') {
                // Inside a quoted name "" stands for a literal quote; an unterminated
                // quoted name makes the list invalid.
                cursor++;
                boolean closed = false;
                while (cursor < length) {
                    char character = settingValue.charAt(cursor++);
                    if (character != '"') {
                        name.append(character);
                        continue;
                    }
                    if (cursor < length && settingValue.charAt(cursor) == '"') {
                        name.append('"');
                        cursor++;
                        continue;
                    }
                    closed = true;
                    break;
                }
                if (!closed) {
                    return null;
                }
                while (cursor < length && Character.isWhitespace(settingValue.charAt(cursor))) {
                    cursor++;
                }
                // After a closing quote, only whitespace and then a comma or the end may follow.
                // "\"a\"b" is invalid.
                if (cursor < length && settingValue.charAt(cursor) != ',') {
                    return null;
                }
            } else {
                while (cursor < length && settingValue.charAt(cursor) != ',') {
                    char character = settingValue.charAt(cursor++);
                    // A double quote inside an unquoted name makes the whole list unreadable.
                    if (character == '"') {
                        return null;
                    }
                    name.append(character);
                }
            }
            // Empty entries are kept. They match no library name.
            entries.add(name.toString());
            if (cursor >= length) {
                break;
            }
            // Skips the comma. A trailing comma starts one more, empty, entry.
            cursor++;
        }
        return entries;
    }

    /**
     * The library name of an entry: trimmed, unquoted when single-quoted, with any
     * directory part and a `.so`, `.dylib` or `.dll` suffix removed.
     */
    private static String libraryName(String entry) {
        var unquoted = entry.trim();
        // The length check keeps a lone "'" from being treated as a quoted empty name.
        if (unquoted.length() >= 2 && unquoted.charAt(0) == '\'' && unquoted.charAt(unquoted.length() - 1) == '\'') {
            unquoted = unquoted.substring(1, unquoted.length() - 1).trim();
        }
        // Both '/' and '\' count as separators. With neither present, lastIndexOf gives -1 and the
        // whole string is kept.
        String fileName = unquoted.substring(Math.max(unquoted.lastIndexOf('/'), unquoted.lastIndexOf('\\')) + 1);
        String lower = fileName.toLowerCase(Locale.ROOT);
        // The suffix is matched case-insensitively but cut from the original casing, and at most
        // one is removed. "pg_stat_statements.SO" gives "pg_stat_statements".
        for (String suffix : List.of(".so", ".dylib", ".dll")) {
            if (lower.endsWith(suffix)) {
                return fileName.substring(0, fileName.length() - suffix.length());
            }
        }
        return fileName;
    }
}
