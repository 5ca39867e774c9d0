package io.github.bratevio.bootui.engine.databaseadvisor;

/**
 * A PostgreSQL table and the extension it belongs to.
 */
record PostgresExtensionTable(String schema, String table, String extension) {
}
