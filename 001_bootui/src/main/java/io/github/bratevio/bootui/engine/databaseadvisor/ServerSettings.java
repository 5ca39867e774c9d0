package io.github.bratevio.bootui.engine.databaseadvisor;

import java.util.Locale;
import java.util.Optional;

/**
 * Lookup over the server settings read for one datasource.
 */
final class ServerSettings {

    private final VendorAugmentation<ServerSetting> augmentation;

    private ServerSettings(VendorAugmentation<ServerSetting> augmentation) {
        this.augmentation = augmentation;
    }

    /** Reads the server settings of a snapshot, or the gap that left them unknown. */
    static PoolServerCompatibility.Result<ServerSettings> read(SchemaSnapshot schema, VendorFindingKind<ServerSetting> kind) {
        VendorAugmentation<ServerSetting> augmentation = schema.vendorFindings().augmentation(kind);
        // An unavailable read becomes a gap carrying its own reason, so rules skip the check
        // instead of judging it.
        if (!augmentation.available()) return PoolServerCompatibility.Result.unresolved(AbstractDriverRule.Outcome.gap(augmentation.reason()));
        // A truncated read is a gap. Otherwise a missing setting could be taken as one the server
        // did not report.
        if (augmentation.truncated()) return PoolServerCompatibility.Result.unresolved(
            AbstractDriverRule.Outcome.gap("the server settings read was truncated, so a setting may be missing from it.")
        );
        return PoolServerCompatibility.Result.of(new ServerSettings(augmentation));
    }

    /**
     * The setting with name `name`, or empty when the server reported no such setting.
     * A setting reported without a value counts as not found.
     */
    Optional<ServerSetting> get(String name) {
        // Name match is exact and case-sensitive, and the first match wins. A null value is
        // treated as absent, so callers take their "not reported" path.
        return augmentation.findings().stream().filter(setting -> name.equals(setting.name()) && setting.value() != null).findFirst();
    }

    /**
     * Parses `value` as a bare integer, with optional surrounding whitespace. A unit
     * suffix, a separator or anything else gives `null`, not an answer.
     */
    static Long number(String value) {
        if (value == null) return null;
        try {
            // " 0 " gives 0 and "+5" gives 5. "30s" and "1,000" give null.
            return Long.parseLong(value.trim());
        } catch (NumberFormatException invalid) {
            // A value outside the long range lands here too.
            return null;
        }
    }

    /**
     * Parses `value` as a boolean setting, case-insensitively: `on`, `true` and `1` are
     * true, `off`, `false` and `0` are false, and any other value gives `null`.
     */
    static Boolean bool(String value) {
        if (value == null) return null;
        // Locale.ROOT keeps lower-casing independent of the default locale, so "ON" gives true
        // everywhere.
        return switch (value.trim().toLowerCase(Locale.ROOT)) {
            case "on", "true", "1" -> true;
            case "off", "false", "0" -> false;
            default -> null;
        };
    }
}
