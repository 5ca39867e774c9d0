package io.github.bratevio.bootui.engine.databaseadvisor;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Recognition of allow-listed driver settings spelled directly in a {@code jdbc:} URL, both in the
 * query string and in parenthesized {@code (KEY=VALUE,...)} groups before the query.
 *
 * <p>Names are matched case-insensitively against the allowed names, and a query setting whose
 * spelling differs from the canonical name is recorded as an irregular spelling. A null, non-
 * {@code jdbc:} or malformed URL yields an empty recognition rather than guessing.
 */
final class JdbcUrlSettings {

    private static final String SCHEME = "jdbc:";

    private JdbcUrlSettings() {
    }

    /**
     * @param values query-string values under the canonical (allow-listed) name
     * @param irregularSpelling canonical names whose query-string spelling differs from the canonical one
     * @param hostScoped canonical values found inside parenthesized groups before the query
     */
    record Parsed(Map<String, String> values, Set<String> irregularSpelling,
            Map<String, String> hostScoped) {

        /**
         * A shared immutable result used for every null, empty, non-jdbc or failed input.
         */
        static final Parsed EMPTY = new Parsed(Map.of(), Set.of(), Map.of());
    }

    static Map<String, String> parse(String jdbcUrl, Set<String> allowedNames) {
        return parseDetailed(jdbcUrl, allowedNames).values();
    }

    static Parsed parseDetailed(String jdbcUrl, Set<String> allowedNames) {
        if (jdbcUrl == null || allowedNames == null || allowedNames.isEmpty()) {
            return Parsed.EMPTY;
        }
        try {
            String url = jdbcUrl.trim();
            // The scheme is matched case-insensitively after trimming, so "JDBC:" is accepted.
            if (!url.regionMatches(true, 0, SCHEME, 0, SCHEME.length())) {
                return Parsed.EMPTY;
            }
            Map<String, String> lowercaseToCanonical = new HashMap<>();
            for (String allowed : allowedNames) {
                lowercaseToCanonical.put(allowed.toLowerCase(Locale.ROOT), allowed);
            }
            // Splits at the first '?'. Parenthesized groups are read only before it.
            int query = url.indexOf('?');
            String beforeQuery = query < 0 ? url : url.substring(0, query);
            Map<String, String> hostScoped = hostScoped(beforeQuery, lowercaseToCanonical);
            // A URL without a query keeps its host-scoped settings.
            if (query < 0) {
                return new Parsed(Map.of(), Set.of(), hostScoped);
            }
            Map<String, String> values = new LinkedHashMap<>();
            Set<String> irregular = new HashSet<>();
            for (String pair : url.substring(query + 1).split("&")) {
                int equals = pair.indexOf('=');
                String rawName = equals < 0 ? pair : pair.substring(0, equals);
                // Unlisted names are dropped. A pair without '=' gets the value "".
                String canonical = lowercaseToCanonical.get(decode(rawName).toLowerCase(Locale.ROOT));
                if (canonical == null) {
                    continue;
                }
                // The raw, undecoded name is compared. Both SSLMODE and a percent-encoded spelling
                // count as irregular for a canonical sslmode.
                if (!canonical.equals(rawName)) {
                    irregular.add(canonical);
                }
                String rawValue = equals < 0 ? "" : decode(pair.substring(equals + 1));
                // A repeated name overwrites the earlier value, so the last one wins.
                values.put(canonical, DriverSettingCatalog.bounded(rawValue));
            }
            return new Parsed(Map.copyOf(values), Set.copyOf(irregular), hostScoped);
        } catch (RuntimeException ignored) {
            // Best-effort and non-fatal: a malformed URL yields no settings rather than a failed scan.
            return Parsed.EMPTY;
        }
    }

    /**
     * Collects allow-listed settings spelled inside {@code (KEY=VALUE,KEY=VALUE)} groups in the part
     * of the URL before the query.
     */
    private static Map<String, String> hostScoped(
            String beforeQuery, Map<String, String> lowercaseToCanonical) {
        Map<String, String> scoped = new LinkedHashMap<>();
        int open = beforeQuery.indexOf('(');
        while (open >= 0) {
            int close = beforeQuery.indexOf(')', open);
            if (close < 0) {
                break;
            }
            // Entries without a name before '=' are skipped. Names are trimmed and values are not,
            // and a later group overwrites an earlier one. An unclosed '(' stops the scan.
            for (String pair : beforeQuery.substring(open + 1, close).split(",")) {
                int equals = pair.indexOf('=');
                if (equals <= 0) {
                    continue;
                }
                String canonical = lowercaseToCanonical.get(
                        pair.substring(0, equals).trim().toLowerCase(Locale.ROOT));
                if (canonical != null) {
                    scoped.put(canonical, DriverSettingCatalog.bounded(decode(pair.substring(equals + 1))));
                }
            }
            open = beforeQuery.indexOf('(', close);
        }
        return Map.copyOf(scoped);
    }

    /**
     * Malformed percent escapes keep the raw text. For example, "50%" stays "50%", while "a%2Cb"
     * becomes "a,b".
     */
    private static String decode(String raw) {
        try {
            return URLDecoder.decode(raw, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException ignored) {
            return raw;
        }
    }

}
