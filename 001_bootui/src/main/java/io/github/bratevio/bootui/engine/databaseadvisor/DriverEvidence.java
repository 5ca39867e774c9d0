package io.github.bratevio.bootui.engine.databaseadvisor;

import java.util.Map;

/**
 * The driver-relevant settings a datasource configures, gathered from its configuration.
 *
 * <p>Two sources are read, and both are configuration: the {@code ?key=value} pairs in the JDBC
 * URL, and the configured {@code driver-properties} map of the pool serving that datasource.
 *
 * @param driverName the driver's class name, exactly as configured
 * @param driverVersion the driver's version, for the rules that need one
 * @param settings the known settings
 * @param urlSettingsKnown whether the URL of the datasource was read
 * @param poolSettingsKnown whether the pool's configured driver properties were read
 */
record DriverEvidence(
        String driverName,
        String driverVersion,
        Map<String, DriverSetting> settings,
        boolean urlSettingsKnown,
        boolean poolSettingsKnown) {

    /**
     * Callers that do not pass pool knowledge get poolSettingsKnown true.
     */
    DriverEvidence(
            String driverName, String driverVersion, Map<String, DriverSetting> settings, boolean urlSettingsKnown) {
        this(driverName, driverVersion, settings, urlSettingsKnown, true);
    }

    /**
     * Both sources count as read.
     */
    DriverEvidence(String driverName, String driverVersion, Map<String, DriverSetting> settings) {
        this(driverName, driverVersion, settings, true, true);
    }

    DriverEvidence {
        // Map.copyOf snapshots the settings. It throws on a null map, key or value, and the copy
        // cannot be modified.
        settings = Map.copyOf(settings);
    }

    /**
     * The driver is resolved from the name on every call.
     */
    DriverSettingCatalog.Driver driver() {
        return DriverSettingCatalog.Driver.of(driverName);
    }

    /** Whether some override marker of the driver is among the merged settings. */
    boolean overrideConfigured() {
        // Presence alone counts: a marker set to any value, even a conflicting one, counts as
        // configured.
        return DriverSettingCatalog.overrideMarkers(driver()).stream().anyMatch(settings::containsKey);
    }

    /** Whether some expansion marker of the driver is among the merged settings. */
    boolean expansionConfigured() {
        return DriverSettingCatalog.expansionMarkers(driver()).stream().anyMatch(settings::containsKey);
    }
}
