package io.github.bratevio.bootui.engine.databaseadvisor;

/** A MySQL check constraint that is parsed but not validated against existing or future rows. */
record MySqlUnenforcedCheckConstraint(String schema, String table, String constraint) {

  String qualifiedTable() {
    // A null or blank schema gives the bare table name.
    return schema == null || schema.isBlank() ? table : schema + "." + table;
  }
}
