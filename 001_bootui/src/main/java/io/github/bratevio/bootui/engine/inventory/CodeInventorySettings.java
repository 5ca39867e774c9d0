/*
 * Holds limits for a code inventory scan. The compact constructor replaces a non-positive class
 * cap with 20,000 and a null, zero or negative timeout with 30 seconds, so an invalid argument
 * gives the same value as defaults().
 */
package io.github.bratevio.bootui.engine.inventory;

import java.time.Duration;

public record CodeInventorySettings(int maxClasses, Duration scanTimeout) {
    public static final int DEFAULT_MAX_CLASSES = 20_000;
    public static final Duration DEFAULT_SCAN_TIMEOUT = Duration.ofSeconds(30);

    public CodeInventorySettings {
        if (maxClasses <= 0) {
            maxClasses = DEFAULT_MAX_CLASSES;
        }
        if (scanTimeout == null || scanTimeout.isNegative() || scanTimeout.isZero()) {
            scanTimeout = DEFAULT_SCAN_TIMEOUT;
        }
    }

    public static CodeInventorySettings defaults() {
        return new CodeInventorySettings(DEFAULT_MAX_CLASSES, DEFAULT_SCAN_TIMEOUT);
    }
}
