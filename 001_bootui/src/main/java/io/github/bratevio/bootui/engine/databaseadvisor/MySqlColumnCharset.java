package io.github.bratevio.bootui.engine.databaseadvisor;

/** One {@code information_schema.COLUMNS} row of a character column, as read from the catalog. */
record MySqlColumnCharset(
    String schema, String table, String column, String characterSet, String collation) {

  /** The schema-qualified column name, or table and column when no schema was reported. */
  String qualifiedColumn() {
    // A null or blank schema drops the prefix: ("s", "t", "c") gives "s.t.c", while ("", "t", "c")
    // gives "t.c".
    return (schema == null || schema.isBlank() ? table : schema + "." + table)
        + "."
        + column;
  }
}
