package io.github.bratevio.bootui.engine.databaseadvisor;

import io.github.bratevio.bootui.engine.advisor.AdvisorFindingIdentity;

import java.util.ArrayList;
import java.util.List;

/**
 * Identity construction for database findings: lists of {@code key=value} attributes, starting with
 * the datasource where one applies, under the {@code v1} version.
 */
final class DatabaseIdentities {

    /**
     * Every identity embeds this version, so changing it stops all findings from matching those of
     * earlier scans.
     */
    static final String VERSION = "v1";

    private DatabaseIdentities() {
    }

    /** Identity for a finding whose subject is one table, with any extra attributes. */
    static String table(SchemaSnapshot schema, TableModel table, String... extra) {
        return table(schema.dataSourceName(), table.catalog(), table.schema(), table.name(), extra);
    }

    /**
     * Identity for a finding subject pinned to one table of a known dataSource name. A blank catalog or
     * schema is omitted; a table that reports a schema keeps its {@code schema=} attribute.
     */
    static String table(String dataSource, String catalog, String schema, String table, String... extra) {
        var parts = new ArrayList<String>();
        // Attribute order is fixed: ds, then catalog, schema and table, then the extras in call
        // order.
        parts.add("ds=" + dataSource);
        if (catalog != null && !catalog.isBlank()) {
            parts.add("catalog=" + catalog);
        }
        if (schema != null && !schema.isBlank()) {
            parts.add("schema=" + schema);
        }
        parts.add("table=" + table);
        parts.addAll(List.of(extra));
        return AdvisorFindingIdentity.of(VERSION, parts.toArray(String[]::new));
    }

    /** Identity for a mapping finding: the table plus the mapped attribute and column. */
    static String mapped(SchemaSnapshot schema, TableModel table, String attribute, String column) {
        return table(schema, table, "attribute=" + attribute, "column=" + column);
    }

    /** Identity attributes for one foreign key: its name, or its usual columns-and-target fingerprint. */
    static String[] foreignKey(ForeignKeyModel foreignKey) {
        var name = foreignKey.name();
        // names starting with "fk#" are derived: use the column fingerprint then
        if (name != null && !name.startsWith("fk#")) {
            return new String[] {"fk=" + name};
        }
        var parts = new ArrayList<String>();
        foreignKey.columns().forEach(column -> parts.add("fkcolumn=" + column));
        parts.add("references=" + foreignKey.referencedTable());
        return parts.toArray(String[]::new);
    }

    /**
     * Two attributes of the same key, in Java String order so the order of the arguments does not
     * matter; null counts as empty.
     */
    static String[] pair(String attribute, String first, String second) {
        var left = first == null ? "" : first;
        var right = second == null ? "" : second;
        // pair("col", "b", "a") gives {"col=a", "col=b"}, the same as pair("col", "a", "b"). Null
        // and "" produce the same attribute.
        return left.compareTo(right) <= 0
                ? new String[] {attribute + "=" + left, attribute + "=" + right}
                : new String[] {attribute + "=" + right, attribute + "=" + left};
    }

    /**
     * Identity attributes for an unordered pair of foreign keys: the members' attribute sequences are
     * ordered, so the order of the arguments does not matter, and then concatenated.
     */
    static String[] foreignKeyPair(ForeignKeyModel first, ForeignKeyModel second) {
        var a = foreignKey(first);
        var b = foreignKey(second);
        // Groups are compared by their "|"-joined form; on a tie the argument order is kept, and
        // the content is identical anyway.
        var ordered = String.join("|", a).compareTo(String.join("|", b)) <= 0
                ? concat(a, b)
                : concat(b, a);
        return ordered;
    }

    /** Concatenates identity attribute groups in call order. */
    static String[] concat(String[]... groups) {
        var all = new ArrayList<String>();
        for (String[] group : groups) {
            all.addAll(List.of(group));
        }
        return all.toArray(String[]::new);
    }

    /** One identity attribute per name: {@code <key>=<name>}. */
    static String[] each(String key, List<String> names) {
        // One attribute per name, in list order; duplicate names repeat.
        return names.stream().map(name -> key + "=" + name).toArray(String[]::new);
    }

    /** Identity from the given attributes alone. */
    static String parts(String... parts) {
        // No ds attribute is added; the caller supplies every part.
        return AdvisorFindingIdentity.of(VERSION, parts);
    }

    /** Identity for a finding of one datasource: the datasource plus the given attributes. */
    static String of(String dataSourceName, String... extra) {
        var parts = new ArrayList<String>();
        // The datasource always comes first, ahead of the extra attributes.
        parts.add("ds=" + dataSourceName);
        parts.addAll(List.of(extra));
        return AdvisorFindingIdentity.of(VERSION, parts.toArray(String[]::new));
    }
}
