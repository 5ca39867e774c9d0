package io.github.bratevio.bootui.engine.databaseadvisor;

/**
 * A PostgreSQL extension installed in the scanned database.
 */
record PostgresInstalledExtension(String name) {
}
