package io.github.bratevio.bootui.engine.databaseadvisor;

/**
 * Partition shape for one user table: whether it is a declaratively partitioned parent
 * (`pg_class.relkind = 'p'`), whether it is itself a partition inherited from a parent
 * (`pg_inherits`), and, on parents only, whether it has no children at all.
 *
 * @param emptyPartitionedParent true when the table is a `relkind = 'p'` parent with no
 *     entries in `pg_inherits`; meaningless (and `false`) on non-parents
 */
record PostgresPartitionInfo(
    String schema,
    String table,
    boolean partitionedParent,
    boolean partitionChild,
    boolean emptyPartitionedParent
) {

    /**
     * Form for rows that are not empty parents. emptyPartitionedParent defaults to false, as the
     * record contract requires.
     */
    PostgresPartitionInfo(String schema, String table, boolean partitionedParent, boolean partitionChild) {
        this(schema, table, partitionedParent, partitionChild, false);
    }

    /**
     * A null or blank schema gives the bare name. ("sales", "orders") gives "sales.orders", and
     * ("", "orders") gives "orders".
     */
    String qualifiedTable() {
        return schema != null && !schema.isBlank() ? schema + "." + table : table;
    }
}
