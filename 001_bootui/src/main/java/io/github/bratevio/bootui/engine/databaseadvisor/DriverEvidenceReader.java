package io.github.bratevio.bootui.engine.databaseadvisor;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Reads driver settings out of a datasource's JDBC URL and its pool's driver properties, limited to
 * the catalog's names.
 *
 * <p>A pool property spelled other than its canonical catalog name is recorded under that name, but
 * marked as an irregular spelling, and the merged setting is then reported as conflicting.
 */
final class DriverEvidenceReader {

    private DriverEvidenceReader() {}

    static DriverEvidence read(
            String driverName, String driverVersion, String jdbcUrl, Map<String, String> poolDriverProperties) {
        var driver = DriverSettingCatalog.Driver.of(driverName);
        // Empty URLs carry nothing; the signal that a known URL carried no settings is not an
        // unknown one
        var urlKnown = jdbcUrl != null && !jdbcUrl.isBlank();
        var url = JdbcUrlSettings.parseDetailed(jdbcUrl, DriverSettingCatalog.NAMES);
        var pool = PoolSources.of(DriverSettingCatalog.allowListed(poolDriverProperties));
        // The map was supplied, so the pool's settings were read — empty included
        return new DriverEvidence(
                driverName, driverVersion, merge(driver, url, pool), urlKnown, poolDriverProperties != null);
    }

    /** Merges plain URL and pool maps, with no spelling or ambiguity markers. */
    static Map<String, DriverSetting> merge(
            DriverSettingCatalog.Driver driver, Map<String, String> fromUrl, Map<String, String> fromPool) {
        // Plain maps carry no spelling or ambiguity markers. Here only a URL and pool disagreement
        // under an undefined precedence can make a setting conflicting.
        return merge(driver, new JdbcUrlSettings.Parsed(fromUrl, Set.of(), Map.of()),
                new PoolSources(fromPool, Set.of(), Set.of()));
    }

    private static Map<String, DriverSetting> merge(
            DriverSettingCatalog.Driver driver, JdbcUrlSettings.Parsed url, PoolSources pool) {
        var settings = new LinkedHashMap<String, DriverSetting>();
        // Iterating the catalog rather than the inputs drops unknown names and orders the result
        // by catalog order.
        for (var name : DriverSettingCatalog.NAMES) {
            var fromUrl = url.values().get(name);
            var fromHost = url.hostScoped().get(name);
            var fromPool = pool.values().get(name);
            if (fromUrl == null && fromHost == null && fromPool == null) {
                continue;
            }
            // A host-scoped value, an ambiguous pool value or an irregular spelling on either side
            // leaves no single datasource-level value
            var irregular = fromHost != null || pool.ambiguous().contains(name) || url.irregularSpelling().contains(name)
                    || pool.irregularSpelling().contains(name);
            // Two different values from URL and pool under a driver without a defined precedence
            // cannot be settled either
            var conflicted = fromUrl != null
                    && fromPool != null
                    && !fromUrl.equalsIgnoreCase(fromPool)
                    && DriverSettingCatalog.precedence(driver) == DriverSettingCatalog.Precedence.UNDEFINED;
            // A conflicting setting still keeps a value and a source, so rules can report it
            // instead of losing it.
            var state = irregular || conflicted ? DriverSetting.State.CONFLICTING : DriverSetting.State.KNOWN;
            // A URL value, plain or host-scoped, is recorded ahead of the pool's
            if (fromUrl == null && fromHost == null) {
                settings.put(name, new DriverSetting(fromPool, DriverSetting.Source.POOL, state));
            } else {
                settings.put(
                        name,
                        new DriverSetting(
                                fromUrl != null ? fromUrl : fromHost, DriverSetting.Source.URL, state));
            }
        }
        return settings;
    }

    /**
     * The pool's configured driver properties under their canonical catalog names, with two marker
     * sets: <b>ambiguous</b> — the same canonical setting named more than one way with different
     * values — and <b>irregular spelling</b>, a key spelled other than its canonical name.
     */
    private record PoolSources(Map<String, String> values, Set<String> irregularSpelling, Set<String> ambiguous) {

        static PoolSources of(Map<String, String> spelled) {
            var values = new HashMap<String, String>();
            var irregular = new HashSet<String>();
            var ambiguous = new HashSet<String>();
            spelled.forEach((key, value) -> {
                var canonicalKey = DriverSettingCatalog.canonical(key);
                if (canonicalKey == null) {
                    // Keys with no canonical catalog name are ignored.
                    return;
                }
                if (!canonicalKey.equals(key)) {
                    // The marker is recorded under the canonical name, which is how merge looks it
                    // up.
                    irregular.add(canonicalKey);
                }
                // Maps are unordered, so when two spellings carry the setting with different values
                // there is no configured winner: the key is marked ambiguous
                var previous = values.put(canonicalKey, value);
                // A second spelling with the same value, ignoring case, is not ambiguous. It still
                // counts as irregular if it is not the canonical spelling.
                if (previous != null && !previous.equalsIgnoreCase(value)) {
                    ambiguous.add(canonicalKey);
                }
            });
            return new PoolSources(Map.copyOf(values), Set.copyOf(irregular), Set.copyOf(ambiguous));
        }
    }
}
