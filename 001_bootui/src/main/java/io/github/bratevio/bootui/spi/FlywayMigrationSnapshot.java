/*
 * Wraps one Flyway migration with two separate flags, applied and pending.
 */
package io.github.bratevio.bootui.spi;

import io.github.bratevio.bootui.core.dto.FlywayMigrationDto;

public record FlywayMigrationSnapshot(FlywayMigrationDto migration, boolean applied, boolean pending) {
}
