/*
 * Decides whether one SQL statement is a top-level SELECT and, if so, which row-bounding and shape
 * features it shows, returning them as flags in an Analysis. analyze first refuses text it cannot
 * tokenize reliably, then hands the non-comment tokens to a Reader. The Reader records the
 * parenthesis depth of every token, finds the main SELECT (directly or after WITH) and scans the
 * depth-zero words of that block. Its value, column and plainCount helpers return the index just
 * past what they read, so callers chain them as cursors; value and column signal failure with -1,
 * plainCount by throwing. Any form the reader cannot follow ends as an incomplete Analysis, either
 * returned directly or through an Unreadable exception caught in analyze.
 */
package io.github.bratevio.bootui.engine.sqltrace;

import static io.github.bratevio.bootui.engine.sqltrace.SqlStatementNormalizer.COMMENT;
import static io.github.bratevio.bootui.engine.sqltrace.SqlStatementNormalizer.LITERAL;
import static io.github.bratevio.bootui.engine.sqltrace.SqlStatementNormalizer.QUOTED_NAME;
import static io.github.bratevio.bootui.engine.sqltrace.SqlStatementNormalizer.SYMBOL;
import static io.github.bratevio.bootui.engine.sqltrace.SqlStatementNormalizer.WORD;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * A deliberately small reader for the row bounds of one top-level {@code SELECT}: select-list
 * {@code TOP n}, {@code LIMIT}, {@code OFFSET} and {@code FETCH FIRST|NEXT n}, together with
 * {@code ORDER BY}, an equality-only {@code WHERE}, a constant or aggregate projection and set
 * operators. Forms it cannot read reliably make the analysis incomplete rather than guessed. The
 * reader does not recurse into subqueries or CTE bodies. No dialect is selected; tokens come from
 * {@link SqlStatementNormalizer}.
 */
public final class SqlRowLimits {

    /**
     * Top-level words that can start the statement body after a WITH list; read takes the first
     * one found and treats only select as a query.
     */
    private static final Set<String> MAIN_KEYWORDS = Set.of("select", "insert", "update", "delete", "merge", "values");

    /**
     * Any of these words at depth zero after the SELECT marks the result as a set operation.
     */
    private static final Set<String> SET_OPERATORS = Set.of("union", "intersect", "except");

    /**
     * Depth-zero words that close an equality-only WHERE; reaching one ends the condition list, as
     * the end of the statement does.
     */
    private static final Set<String> AFTER_WHERE = Set.of("group", "having", "order", "limit", "offset", "fetch", "window", "for", "qualify", "returning", "option", "union", "intersect", "except");

    private SqlRowLimits() {
    }

    /**
     * Result of analyze. When complete is false, incompleteReason says why and every flag but
     * select is false; rowLimit means a bound other than exactly one row, and offset means a skip
     * other than zero.
     */
    public record Analysis(
            boolean complete,
            String incompleteReason,
            boolean select,
            boolean rowLimit,
            boolean offset,
            boolean orderBy,
            boolean equalityOnlyWhere,
            boolean constantOrAggregateProjection,
            boolean setOperation) {

        /**
         * looksLikeQuery fills the select flag, so callers can still tell a refused query from
         * refused non-query text.
         */
        static Analysis incomplete(String reason, boolean looksLikeQuery) {
            // Only whether the text looks like a query is kept; no other property is claimed.
            return new Analysis(false, reason, looksLikeQuery, false, false,
                    false, false, false, false);
        }

        /**
         * A complete answer for a statement that is not a SELECT: every feature flag is false.
         */
        static Analysis notSelect() {
            return new Analysis(true, null, false, false, false, false, false, false, false);
        }
    }

    /**
     * Refuses blank, shortened or over-long text before tokenizing, then refuses any token that
     * problem flags; exceptions from the Reader become incomplete results, with Unreadable keeping
     * its own message.
     */
    public static Analysis analyze(String sql) {
        if (sql == null || sql.isBlank()) {
            return Analysis.incomplete("There is no statement text.", false);
        }
        // The horizontal ellipsis character is read as a sign the text was cut short, so the
        // statement is refused instead of being read in part.
        if (sql.indexOf('…') >= 0) {
            return Analysis.incomplete("SQL Trace shortened the statement text.", looksLikeQuery(sql));
        }
        // Caps the work per statement: text above 20000 characters is refused without tokenizing.
        if (sql.length() > 20000) {
            return Analysis.incomplete("The statement is longer than the 20000 characters BootUI reads.",
                    looksLikeQuery(sql));
        }
        List<Token> tokens = new ArrayList<>();
        int[] spans = SqlStatementNormalizer.tokens(sql);
        // The normalizer returns three ints per token: start, exclusive end and kind.
        for (int index = 0; index < spans.length; index += 3) {
            String text = sql.substring(spans[index], spans[index + 1]);
            // Each token is checked on its own text before it is kept, so a single unclosed string
            // or comment stops the whole analysis.
            String problem = problem(spans[index + 2], text);
            // The q-prefix check looks at the last kept token, so a comment between the word and
            // the quote never matches.
            if (problem == null && !tokens.isEmpty()
                    && quotedStringPrefix(tokens.get(tokens.size() - 1), spans[index], text)) {
                problem = "An Oracle alternative-quoted string, whose quotes this reader does not follow.";
            }
            if (problem != null) {
                return Analysis.incomplete(problem, looksLikeQuery(sql));
            }
            // Comments are dropped.
            if (spans[index + 2] == COMMENT) {
                continue;
            }
            // Tokens keep their source offsets so adjacency can be tested, as quotedStringPrefix
            // does by comparing the previous token's end with this token's start.
            tokens.add(new Token(spans[index + 2], text, spans[index], spans[index + 1]));
        }
        try {
            return new Reader(tokens).read();
        } catch (Unreadable unreadable) {
            return Analysis.incomplete(unreadable.getMessage(), true);
        } catch (RuntimeException ignored) {
            return Analysis.incomplete("The statement could not be analysed.", looksLikeQuery(sql));
        }
    }

    /**
     * Returns a refusal reason for a token whose kind and text this reader cannot follow, or null
     * when the token is acceptable.
     */
    private static String problem(int kind, String text) {
        char first = text.charAt(0);
        return switch (kind) {
            // Quoted strings are judged by their quote count and backslashes, dollar-quoted
            // strings by their closing tag; other literals, such as numbers, always pass.
            case LITERAL -> {
                if (first == '\'' || first == '"') {
                    // Doubled quotes escape a quote, so a closed string holds an even number of
                    // its quote character: 'it''s' has four and passes, 'abc has one and fails.
                    if (count(text, first) % 2 != 0 || text.length() < 2) {
                        yield "A string in the statement is never closed.";
                    }
                    if (text.indexOf('\\') >= 0) {
                        yield "A string holds a backslash, whose escape rules depend on the dialect.";
                    }
                } else if (first == '$' && !closedDollarQuote(text)) {
                    yield "A dollar-quoted string in the statement is never closed.";
                }
                yield null;
            }
            case QUOTED_NAME -> {
                // A bracketed name closes with ], which does not pair with [, so it is tested by
                // its last character; other quoted names use the same even-count rule as strings.
                boolean closed = first == '['
                        ? text.length() >= 2 && text.endsWith("]")
                        : text.length() >= 2 && count(text, first) % 2 == 0;
                if (!closed) {
                    yield "A quoted name in the statement is never closed.";
                }
                yield text.indexOf('\\') >= 0
                        ? "A quoted name holds a backslash, whose escape rules depend on the dialect." : null;
            }
            case COMMENT -> {
                if (text.startsWith("/*")) {
                    if (text.length() < 4 || !text.endsWith("*/")) {
                        yield "A comment in the statement is never closed.";
                    }
                    if (text.startsWith("/*!") || text.startsWith("/*M!")) {
                        yield "A MySQL or MariaDB executable comment may hold statement text.";
                    }
                    if (text.indexOf("/*", 2) >= 0) {
                        yield "A comment in the statement is nested.";
                    }
                }
                // A #-comment whose text starts with a digit, sign, quote or bind character, or
                // holds a comparison character, may be an operator expression and is refused.
                if (first == '#' && mayBeAnOperator(text)) {
                    yield "A # in the statement may be PostgreSQL's operator rather than a MySQL comment.";
                }
                yield null;
            }
            case SYMBOL -> {
                // A # tokenized as a symbol is refused, since the reader gives it no meaning.
                if (first == '#') {
                    yield "A # in the statement is not a comment.";
                }
                yield null;
            }
            default -> null;
        };
    }

    /**
     * Works on the comment text after the # and leading blanks; an empty remainder, as for a lone
     * #, counts as a plain comment, while "# 5" starts with a digit and returns true.
     */
    private static boolean mayBeAnOperator(String comment) {
        String rest = comment.substring(1).stripLeading();
        if (rest.isEmpty()) {
            return false;
        }
        char first = rest.charAt(0);
        return Character.isDigit(first) || "?(:@$'\"-+~".indexOf(first) >= 0
                || rest.indexOf('=') >= 0 || rest.indexOf('<') >= 0 || rest.indexOf('>') >= 0;
    }

    /**
     * The opening tag runs from the first $ to the next $, and the text must end with that same
     * tag without overlapping it: "$tag$x$tag$" gives tag "$tag$" (5 chars), length 11 is at least
     * 10 and the end matches, so it is closed; "$$" alone has length 2, below 4, and is not.
     */
    private static boolean closedDollarQuote(String text) {
        int second = text.indexOf('$', 1);
        if (second < 0) {
            return false;
        }
        String prefix = text.substring(0, second + 1);
        return text.length() >= 2 * prefix.length() && text.endsWith(prefix);
    }

    private static int count(String text, char target) {
        int count = 0;
        for (int index = 0; index < text.length(); index++) {
            if (text.charAt(index) == target) {
                count++;
            }
        }
        return count;
    }

    /**
     * Skips leading comments and tests the lower-cased start for select, with or an opening
     * parenthesis; the answer only feeds the select flag of refusals.
     */
    private static boolean looksLikeQuery(String sql) {
        String stripped = withoutLeadingComments(sql).toLowerCase(Locale.ROOT);
        return stripped.startsWith("select") || stripped.startsWith("with") || stripped.startsWith("(");
    }

    /** Refuses the statement, carrying the reason as its message. */
    private static final class Unreadable extends RuntimeException {
        /**
         * Built with no cause, suppression disabled and no stack trace, so throwing it to abandon
         * a read stays cheap.
         */
        Unreadable(String reason) {
            super(reason, null, false, false);
        }
    }

    /** Oracle's q'...' and nq'...' strings start with a word directly touching the quote. */
    private static boolean quotedStringPrefix(Token previous, int start, String text) {
        // The quote must be this token's first character and the word must end exactly where the
        // quote starts, so q 'x' with a space between does not match.
        return text.charAt(0) == '\'' && previous.end() == start && previous.kind() == WORD
                && (previous.text().equalsIgnoreCase("q") || previous.text().equalsIgnoreCase("nq"));
    }

    /**
     * Strips any run of leading line comments (-- or #) and block comments; an unclosed block
     * comment, or a line comment without a newline, consumes the rest and leaves an empty string.
     */
    private static String withoutLeadingComments(String sql) {
        String rest = sql.stripLeading();
        while (true) {
            int skip;
            if (rest.startsWith("--") || rest.startsWith("#")) {
                int newline = rest.indexOf('\n');
                skip = newline < 0 ? rest.length() : newline + 1;
            } else if (rest.startsWith("/*")) {
                int close = rest.indexOf("*/", 2);
                skip = close < 0 ? rest.length() : close + 2;
            } else {
                return rest;
            }
            rest = rest.substring(skip).stripLeading();
        }
    }

    /**
     * One kept token: its kind from SqlStatementNormalizer, its text and its source offsets.
     */
    private record Token(int kind, String text, int start, int end) {

        String lower() {
            return text.toLowerCase(Locale.ROOT);
        }

        /**
         * The match is case-insensitive and requires a WORD token, so a quoted name spelled like a
         * keyword never matches.
         */
        boolean word(String keyword) {
            return kind == WORD && text.equalsIgnoreCase(keyword);
        }

        boolean symbol(char character) {
            return kind == SYMBOL && text.charAt(0) == character;
        }

        boolean literal() {
            return kind == LITERAL;
        }

        /**
         * True only for a literal starting with a digit that parses as a long equal to expected; a
         * value too long for long, or one with a fraction or exponent, does not match.
         */
        boolean number(long expected) {
            if (!literal() || !Character.isDigit(text.charAt(0))) {
                return false;
            }
            try {
                return Long.parseLong(text) == expected;
            } catch (NumberFormatException tooLong) {
                return false;
            }
        }
    }

    /**
     * Walks the token list with integer cursors; depth[i] holds the parenthesis level of token i
     * and is filled by read before any other method uses it.
     */
    private static final class Reader {
        private final List<Token> tokens;
        private final int[] depth;
        private final int size;

        Reader(List<Token> tokens) {
            this.tokens = tokens;
            this.size = tokens.size();
            this.depth = new int[size];
        }

        /**
         * Computes depths, cuts a single trailing top-level semicolon, finds the main keyword and
         * hands a SELECT to block.
         */
        Analysis read() {
            if (size == 0) {
                return Analysis.incomplete("There is no statement text.", false);
            }
            int level = 0;
            int end = size;
            for (int index = 0; index < size; index++) {
                Token token = tokens.get(index);
                // Depth is stored after a ) is counted and before a ( is, so both parentheses
                // carry the outer level: in ( a ) the parentheses get 0 and a gets 1.
                if (token.symbol(')') && --level < 0) {
                    return Analysis.incomplete("The statement's parentheses do not balance.", true);
                }
                depth[index] = level;
                if (token.symbol('(')) {
                    level++;
                }
                // A top-level semicolon is allowed only as the last token; it is then left out of
                // the range the clauses are read from.
                if (token.symbol(';') && level == 0) {
                    if (index + 1 < size) {
                        return Analysis.incomplete("The text holds more than one statement.", true);
                    }
                    end = index;
                }
            }
            if (level != 0) {
                return Analysis.incomplete("The statement's parentheses do not balance.", true);
            }
            int statementEnd = end;
            Token first = tokens.get(0);
            // A leading parenthesis, as around a parenthesized set operation, is refused rather
            // than read.
            if (first.symbol('(')) {
                return Analysis.incomplete("The statement starts with a parenthesis.", true);
            }
            int main = -1;
            if (first.word("select")) {
                main = 0;
            } else if (first.word("with")) {
                // CTE bodies sit inside parentheses, so the first depth-zero main keyword is the
                // statement body; for WITH x AS (SELECT 1) UPDATE t ... it is update, which gives
                // notSelect.
                for (int index = 1; index < statementEnd; index++) {
                    if (depth[index] == 0 && tokens.get(index).kind() == WORD
                            && MAIN_KEYWORDS.contains(tokens.get(index).lower())) {
                        main = index;
                        break;
                    }
                }
                if (main < 0) {
                    return Analysis.incomplete("The statement after its WITH clause was not found.", true);
                }
            }
            // A first word other than select or with also lands here, as a complete non-SELECT
            // answer.
            if (main < 0 || !tokens.get(main).word("select")) {
                return Analysis.notSelect();
            }
            return block(main, statementEnd);
        }

        /**
         * Scans the depth-zero words after the SELECT once for clause keywords, keeping only the
         * first WHERE, then reads the select-list start for TOP and the projection, and finally
         * checks that WHERE.
         */
        private Analysis block(int select, int statementEnd) {
            boolean setOperation = false;
            boolean orderBy = false;
            boolean rowLimit = false;
            boolean offset = false;
            int where = -1;
            for (int index = select + 1; index < statementEnd; index++) {
                if (depth[index] != 0 || tokens.get(index).kind() != WORD) {
                    continue;
                }
                // An alias or qualifier named like a keyword is not a keyword.
                String word = tokens.get(index).lower();
                if (index > 0 && tokens.get(index - 1).symbol('.')) {
                    continue;
                }
                if (SET_OPERATORS.contains(word)) {
                    setOperation = true;
                } else if (word.equals("where") && where < 0) {
                    where = index;
                } else if (word.equals("order") && index + 1 < statementEnd
                        && (tokens.get(index + 1).word("by")
                        || (index + 2 < statementEnd
                        && tokens.get(index + 1).word("siblings") && tokens.get(index + 2).word("by")))) {
                    // ORDER BY and ORDER SIBLINGS BY both count; a bare order word does not.
                    orderBy = true;
                } else if (word.equals("limit")) {
                    Limit limit = limit(index, statementEnd);
                    if (limit != null) {
                        // LIMIT 1 leaves rowLimit unset and LIMIT 10 sets it; in LIMIT 5, 1 the
                        // first number is the skip, so offset is set and rowLimit is not.
                        rowLimit |= !limit.single();
                        offset |= limit.offset();
                    }
                } else if (word.equals("offset")) {
                    // OFFSET is recorded only when a readable value follows it; OFFSET 0, or (0),
                    // sets nothing.
                    int count = value(index + 1, statementEnd);
                    if (count > 0) {
                        offset |= !literalIs(index + 1, count, 0);
                    }
                } else if (word.equals("fetch")) {
                    Boolean first = fetch(index, statementEnd);
                    if (first != null) {
                        // fetch returns null when FIRST or NEXT is absent, leaving the flags
                        // alone; FETCH FIRST ROW ONLY gives true (one row), while FETCH NEXT 10
                        // ROWS ONLY gives false and sets rowLimit.
                        rowLimit |= !first;
                    }
                }
            }
            int cursor = select + 1;
            // TOP is looked for only directly after SELECT and any DISTINCT or ALL words.
            while (cursor < statementEnd && (tokens.get(cursor).word("distinct") || tokens.get(cursor).word("all"))) {
                cursor++;
            }
            if (cursor < statementEnd && tokens.get(cursor).word("top")) {
                int count = plainCount(cursor + 1, statementEnd, "TOP");
                // TOP 1 leaves rowLimit unset; plainCount returns the index after the count, so
                // the cursor moves past it to PERCENT, WITH TIES or the first select item.
                rowLimit |= !literalIs(cursor + 1, count, 1);
                cursor = count;
                if (cursor < statementEnd && tokens.get(cursor).word("percent")) {
                    throw new Unreadable("TOP ... PERCENT is not a row count.");
                }
                if (cursor + 1 < statementEnd && tokens.get(cursor).word("with")
                        && tokens.get(cursor + 1).word("ties")) {
                    cursor += 2;
                }
            }
            // Only the first select-list item decides the projection flag.
            boolean projection = cursor < statementEnd && constantOrAggregate(cursor, statementEnd);
            // Without a WHERE the equality flag stays false.
            boolean simple = where >= 0 && equalityOnlyWhere(where + 1, statementEnd);
            return new Analysis(true, null, true, rowLimit, offset, orderBy, simple,
                    projection, setOperation);
        }

        /**
         * Skips opening parentheses, then accepts a literal, NULL, or count( or exists( as the
         * first item; any other first token gives false.
         */
        private boolean constantOrAggregate(int from, int statementEnd) {
            int index = from;
            while (index < statementEnd && tokens.get(index).symbol('(')) {
                index++;
            }
            if (index >= statementEnd) {
                return false;
            }
            Token token = tokens.get(index);
            if (token.literal() || token.word("null")) {
                return true;
            }
            // Only count(...) and exists(...) are taken as aggregates; a bare word may be a column.
            return (token.word("count") || token.word("exists"))
                    && index + 1 < statementEnd && tokens.get(index + 1).symbol('(');
        }

        /** {@code single} is the exact one-row meaning; every other accepted count is a row bound. */
        private record Limit(boolean single, boolean offset) {
        }

        /**
         * Returns null for LIMIT ALL or LIMIT NULL, which set no bound; otherwise reads n, or the
         * comma form skip, count in which only a non-zero skip counts as an offset.
         */
        private Limit limit(int at, int statementEnd) {
            int cursor = at + 1;
            if (cursor < statementEnd && (tokens.get(cursor).word("all") || tokens.get(cursor).word("null"))) {
                return null;
            }
            int count = plainCount(cursor, statementEnd, "LIMIT");
            if (count < statementEnd && tokens.get(count).symbol(',')) {
                int second = plainCount(count + 1, statementEnd, "LIMIT");
                return new Limit(literalIs(count + 1, second, 1), !literalIs(cursor, count, 0));
            }
            return new Limit(literalIs(cursor, count, 1), false);
        }

        /**
         * Returns null when FETCH is not followed by FIRST or NEXT; otherwise returns whether
         * exactly one row is meant, or throws Unreadable.
         */
        private Boolean fetch(int at, int statementEnd) {
            int cursor = at + 1;
            if (cursor < statementEnd && (tokens.get(cursor).word("first") || tokens.get(cursor).word("next"))) {
                int count = cursor + 1;
                boolean single = false;
                int parsed = value(count, statementEnd);
                if (parsed > 0) {
                    single = literalIs(count, parsed, 1);
                    count = parsed;
                } else {
                    // The count is optional; without one, FETCH FIRST ROW means one row.
                    if (count < statementEnd && !tokens.get(count).word("row")
                            && !tokens.get(count).word("rows")) {
                        throw new Unreadable("The FETCH row count is not a plain number or bind.");
                    }
                    single = true;
                }
                // After the count, ROW or ROWS must be followed by ONLY or WITH; only the WITH
                // word itself is checked, not what comes after it.
                if (count + 1 < statementEnd
                        && (tokens.get(count).word("row") || tokens.get(count).word("rows"))
                        && (tokens.get(count + 1).word("only") || tokens.get(count + 1).word("with"))) {
                    return single;
                }
                throw new Unreadable("The FETCH clause is not FETCH FIRST|NEXT n"
                        + " ROWS ONLY or WITH TIES.");
            }
            return null;
        }

        /**
         * Returns the index after a plain value or throws Unreadable naming the clause; LIMIT 10 +
         * 5 is refused because + follows the count, while LIMIT 5, 10 passes the comma on to
         * limit.
         */
        private int plainCount(int from, int statementEnd, String clause) {
            int count = value(from, statementEnd);
            // After a LIMIT count, any symbol other than a comma means the count is an expression.
            boolean operator = clause.equals("LIMIT")
                    && count > 0 && count < statementEnd
                    && tokens.get(count).kind() == SYMBOL
                    && !tokens.get(count).symbol(',');
            if (count < 0 || operator) {
                throw new Unreadable("The " + clause + " count is not a plain number or bind.");
            }
            return count;
        }

        /** Extra parentheses are grouping, not a change of the count itself. */
        private boolean literalIs(int from, int to, long expected) {
            int start = from;
            int end = to;
            // Peels matching outer parentheses while at least three tokens remain: ( ( 5 ) )
            // shrinks from five tokens to three to one, then 5 is compared.
            while (end - start >= 3 && tokens.get(start).symbol('(')
                    && tokens.get(end - 1).symbol(')')) {
                start++;
                end--;
            }
            return end - start == 1 && tokens.get(start).number(expected);
        }

        private int value(int at, int statementEnd) {
            if (at >= statementEnd) {
                return -1;
            }
            Token token = tokens.get(at);
            if (token.literal()) {
                return at + 1;
            }
            if (token.symbol('?')) {
                // A marker, optionally followed by an ordinal.
                return at + 1 < statementEnd
                        && tokens.get(at + 1).literal()
                        && onlyDigits(tokens.get(at + 1).text())
                        ? at + 2 : at + 1;
            }
            if (token.kind() == WORD
                    && token.text().length() > 1
                    && token.text().charAt(0) == '$'
                    && onlyDigits(token.text().substring(1))) {
                return at + 1;
            }
            if ((token.symbol(':') || token.symbol('@')) && at + 1 < statementEnd
                    && tokens.get(at + 1).kind() == WORD) {
                return at + 2;
            }
            if (token.symbol('(')) {
                int inner = value(at + 1, statementEnd);
                return inner > 0 && inner < statementEnd && tokens.get(inner).symbol(')')
                        ? inner + 1 : -1;
            }
            return -1;
        }

        /**
         * Returns false on empty text as well as on any non-digit character.
         */
        private static boolean onlyDigits(String text) {
            if (text.isEmpty()) {
                return false;
            }
            for (int position = 0; position < text.length(); position++) {
                if (!Character.isDigit(text.charAt(position))) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Recognizes {@code [(...)] [[schema.]table.]column[::cast] = [-|+]? value} joined by bare
         * {@code AND}. It is proof of exact-value shape, not proof that the matching population is
         * small. Any shape it cannot read is rejected.
         */
        private boolean equalityOnlyWhere(int from, int statementEnd) {
            // Reads one condition per loop: optional opening parentheses, a column, =, an optional
            // sign, a value, an optional cast, closing parentheses, then AND or the end; for (t.id
            // = ?) AND name = 'x' ORDER BY it reads both conditions, closes the group and stops at
            // ORDER with group 0, returning true.
            int cursor = from;
            int group = 0;
            while (true) {
                while (cursor < statementEnd && tokens.get(cursor).symbol('(')) {
                    group++;
                    cursor++;
                }
                int after = column(cursor, statementEnd);
                if (after < 0 || after >= statementEnd || !tokens.get(after).symbol('=')) {
                    return false;
                }
                int value = after + 1;
                // A sign is accepted only in front of a literal.
                boolean signed = value < statementEnd && (tokens.get(value).symbol('-') || tokens.get(value).symbol('+'));
                if (signed) {
                    value++;
                }
                int end = value(value, statementEnd);
                // -5 passes, while - ? fails because the sign is not in front of a literal.
                if (end < 0 || signed && !tokens.get(value).literal()) {
                    return false;
                }
                cursor = end;
                // A trailing {@code ::type} cast on the value is skipped.
                if (cursor + 2 < statementEnd && tokens.get(cursor).symbol(':')
                        && tokens.get(cursor + 1).symbol(':')
                        && tokens.get(cursor + 2).kind() == WORD) {
                    cursor += 3;
                }
                // Only as many closing parentheses as were opened are consumed, and group must be
                // back at zero for the shape to be accepted.
                while (group > 0 && cursor < statementEnd && tokens.get(cursor).symbol(')')) {
                    group--;
                    cursor++;
                }
                // The end of the statement and a top-level clause word both end the list; OR,
                // comparison signs and any other word lead to false.
                if (cursor >= statementEnd || endsWhere(cursor)) {
                    return group == 0;
                }
                if (!tokens.get(cursor).word("and")) {
                    return false;
                }
                cursor++;
            }
        }

        /**
         * The depth check keeps a clause word inside parentheses from ending the outer WHERE.
         */
        private boolean endsWhere(int index) {
            Token token = tokens.get(index);
            return depth[index] == 0 && token.kind() == WORD
                    && AFTER_WHERE.contains(token.lower());
        }

        /**
         * Reads a dotted name of words or quoted names, such as s.t.c, and returns the index after
         * its last part, or -1; a dot is followed only when a token comes after it, so a dot at
         * the end leaves the cursor on the dot, which then fails the = test.
         */
        private int column(int at, int statementEnd) {
            int cursor = at;
            while (cursor < statementEnd) {
                if (tokens.get(cursor).kind() != WORD
                        && tokens.get(cursor).kind() != QUOTED_NAME) {
                    return -1;
                }
                cursor++;
                if (cursor + 1 < statementEnd && tokens.get(cursor).symbol('.')) {
                    cursor++;
                } else {
                    return cursor;
                }
            }
            return -1;
        }
    }
}
