package io.github.bratevio.bootui.engine.sqltrace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.bratevio.bootui.engine.sqltrace.SqlRowLimits.Analysis;

import org.junit.jupiter.api.Test;

class SqlRowLimitsTest {

    @Test
    void readsAPagedQuery() {
        assertEquals(new Analysis(true, null, true, true, true, true, true, false, false),
                SqlRowLimits.analyze("select * from pets where owner_id = ? order by id limit 10 offset 20"));
    }

    @Test
    void readsRowBoundsOfEachForm() {
        assertTrue(SqlRowLimits.analyze("select top 5 * from t").rowLimit());
        Analysis fetch = SqlRowLimits.analyze("select * from t order by id offset 10 rows fetch next 5 rows only");
        assertTrue(fetch.rowLimit() && fetch.offset() && fetch.orderBy());
        assertFalse(SqlRowLimits.analyze("select * from t fetch first row only").rowLimit());
        assertFalse(SqlRowLimits.analyze("select * from t limit 1").rowLimit());
        Analysis mysql = SqlRowLimits.analyze("select * from t limit 10, 1");
        assertTrue(mysql.offset() && !mysql.rowLimit());
        assertTrue(SqlRowLimits.analyze("with c as (select 1) select * from c limit 3").rowLimit());
        // A comment is dropped; a quoted name, a positional parameter and a cast still read as equality.
        assertTrue(SqlRowLimits.analyze("select a from t # note\n limit 5").rowLimit());
        assertTrue(SqlRowLimits.analyze("select * from t where \"owner_id\" = $1 and b = 1::int").equalityOnlyWhere());
        assertFalse(SqlRowLimits.analyze("select * from t where a = 1 or b = 2").equalityOnlyWhere());
    }

    @Test
    void readsProjectionSetOperationsAndOtherStatements() {
        assertTrue(SqlRowLimits.analyze("select count(*) from t").constantOrAggregateProjection());
        assertTrue(SqlRowLimits.analyze("select 'it''s' from t").constantOrAggregateProjection());
        assertFalse(SqlRowLimits.analyze("select name from t").constantOrAggregateProjection());
        assertTrue(SqlRowLimits.analyze("select a from t union select a from u").setOperation());
        assertEquals(new Analysis(true, null, false, false, false, false, false, false, false),
                SqlRowLimits.analyze("update t set a = 1"));
    }

    @Test
    void refusesWhatItCannotReadReliably() {
        assertIncomplete("select 'abc", "A string in the statement is never closed.");
        assertIncomplete("select \"abc from t", "A quoted name in the statement is never closed.");
        assertIncomplete("select $$abc", "A dollar-quoted string in the statement is never closed.");
        assertIncomplete("select 'a\\'b' from t", "A string holds a backslash, whose escape rules depend on the dialect.");
        assertIncomplete("select /*!40101 x */ 1", "A MySQL or MariaDB executable comment may hold statement text.");
        assertIncomplete("select a from t /* x /* y */ z */", "A comment in the statement is nested.");
        assertIncomplete("select q'[x]' from dual",
                "An Oracle alternative-quoted string, whose quotes this reader does not follow.");
        assertIncomplete("select 1; select 2", "The text holds more than one statement.");
        assertIncomplete("select a # 5", "A # in the statement may be PostgreSQL's operator rather than a MySQL comment.");
        assertIncomplete("", "There is no statement text.");
    }

    private static void assertIncomplete(String sql, String reason) {
        Analysis analysis = SqlRowLimits.analyze(sql);
        assertFalse(analysis.complete(), sql);
        assertEquals(reason, analysis.incompleteReason(), sql);
    }
}
