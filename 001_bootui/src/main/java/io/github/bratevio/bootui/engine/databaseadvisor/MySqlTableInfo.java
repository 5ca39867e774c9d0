package io.github.bratevio.bootui.engine.databaseadvisor;

import java.math.BigInteger;

/**
 * One row of {@code information_schema.TABLES}, the table facts the MySQL family rules need: the
 * storage engine, the default collation (its prefix is the default character set), and the next
 * AUTO_INCREMENT value.
 *
 * @param schema the schema the table lives in, or blank when unknown
 * @param table the table name
 * @param engine the storage engine
 * @param collation the default collation, for example {@code utf8mb4_0900_ai_ci}
 * @param nextAutoIncrement the next generated id, or null when the table has none
 */
record MySqlTableInfo(
    String schema, String table, String engine, String collation,
    BigInteger nextAutoIncrement) {

  /** The schema-qualified name, or just the table when no schema was reported. */
  String qualifiedName() {
    // A null or blank schema gives the bare table name.
    return schema == null || schema.isBlank() ? table : schema + "." + table;
  }

  /**
   * The character-set family of {@link #collation}: the shared prefix up to the first underscore,
   * for example {@code utf8mb4} from {@code utf8mb4_unicode_ci}, or {@code binary} for the binary
   * collation. Null when the collation is null or blank.
   */
  String characterSet() {
    if (collation == null || collation.isBlank()) {
      return null;
    }
    // For "utf8mb4_0900_ai_ci" the index is 7, which gives "utf8mb4".
    int separatorIndex = collation.indexOf('_');
    // No underscore (-1, as in "binary") or a leading one (0) returns the whole collation.
    return separatorIndex <= 0 ? collation : collation.substring(0, separatorIndex);
  }
}
