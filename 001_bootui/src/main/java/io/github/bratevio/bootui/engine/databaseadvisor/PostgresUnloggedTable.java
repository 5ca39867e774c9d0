package io.github.bratevio.bootui.engine.databaseadvisor;

/**
 * One unlogged PostgreSQL user table; `partition` tells whether the table is a partition
 * of a partitioned table.
 */
record PostgresUnloggedTable(String schema, String table, boolean partition) {

    /**
     * A null or blank schema gives the bare table name. ("", "t") gives "t".
     */
    String qualifiedTable() {
        return schema != null && !schema.isBlank() ? schema + "." + table : table;
    }
}
