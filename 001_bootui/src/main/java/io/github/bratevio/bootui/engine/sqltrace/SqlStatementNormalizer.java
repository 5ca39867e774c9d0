/*
 * Cuts SQL text into a flat array of token spans, with a kind code for each, in one left-to-right
 * pass. tokens chooses a token's kind from its first one or two characters and finds its end
 * through closingQuote, dollarTagEnd and digitsEnd. Tokens are never copied as text, so a caller
 * slices the original string by the spans.
 */
package io.github.bratevio.bootui.engine.sqltrace;

import java.util.Arrays;

/**
 * Splits statement text into tokens without selecting a dialect. Whitespace is skipped; strings,
 * quoted names and comments that are never closed run to the end of the text, so a reader can see
 * and refuse them.
 */
final class SqlStatementNormalizer {

    /**
     * The kind codes stored as the third element of each triple; their values only need to stay
     * distinct.
     */
    static final int WORD = 1;
    static final int LITERAL = 2;
    static final int QUOTED_NAME = 3;
    static final int COMMENT = 4;
    static final int SYMBOL = 5;

    private SqlStatementNormalizer() {
    }

    /**
     * The tokens of {@code sql} as a flat array of {@code start, endExclusive, kind} triples, in
     * source order.
     */
    static int[] tokens(String sql) {
        // Room for 16 tokens; the array is doubled whenever the next triple would not fit.
        int[] spans = new int[48];
        int count = 0;
        int length = sql.length();
        int index = 0;
        while (index < length) {
            char current = sql.charAt(index);
            if (Character.isWhitespace(current)) {
                index++;
                continue;
            }
            int start = index;
            // Computed before the branches so that a $tag$ opening can be told from a $1
            // parameter; it is -1 for any other character.
            int tagEnd = current == '$' ? dollarTagEnd(sql, index) : -1;
            int kind;
            if (current == '\'') {
                kind = LITERAL;
                index = closingQuote(sql, index, '\'');
            } else if (current == '"' || current == '`') {
                kind = QUOTED_NAME;
                index = closingQuote(sql, index, current);
            } else if (current == '[') {
                kind = QUOTED_NAME;
                // Brackets take no escaping, so the first ] closes the name.
                int close = sql.indexOf(']', index + 1);
                index = close < 0 ? length : close + 1;
            } else if (sql.startsWith("/*", index)) {
                kind = COMMENT;
                int close = sql.indexOf("*/", index + 2);
                index = close < 0 ? length : close + 2;
            } else if (current == '#' || sql.startsWith("--", index)) {
                kind = COMMENT;
                int newline = sql.indexOf('\n', index);
                // The comment ends before the newline, which the loop then skips as whitespace.
                index = newline < 0 ? length : newline;
            } else if (tagEnd > 0) {
                // A dollar-quoted string closes at the next occurrence of its own tag.
                kind = LITERAL;
                int close = sql.indexOf(sql.substring(index, tagEnd), tagEnd);
                // The new index is the closing match plus the tag length: for "$a$ x $a$" the tag
                // is "$a$", its close is found at 6 and the token runs from 0 to 9. "$$" is an
                // empty tag and works the same way.
                index = close < 0 ? length : close + tagEnd - index;
            } else if (current == '$' && index + 1 < length && Character.isDigit(sql.charAt(index + 1))) {
                // A positional parameter such as $1 is a word.
                kind = WORD;
                index = digitsEnd(sql, index + 1);
            } else if (Character.isDigit(current)) {
                kind = LITERAL;
                index = digitsEnd(sql, index);
                // A fraction is taken only when a digit follows the dot, so "3.5" is one literal,
                // while "3." is a literal followed by a symbol.
                if (index + 1 < length && sql.charAt(index) == '.' && Character.isDigit(sql.charAt(index + 1))) {
                    index = digitsEnd(sql, index + 1);
                }
            } else if (Character.isLetter(current) || current == '_') {
                // A word stops at a quote, so q'...' and N'...' give the word and the string apart.
                kind = WORD;
                index++;
                while (index < length && (Character.isLetterOrDigit(sql.charAt(index))
                        || sql.charAt(index) == '_' || sql.charAt(index) == '$')) {
                    index++;
                }
            } else {
                kind = SYMBOL;
                index++;
            }
            if (count + 3 > spans.length) {
                spans = Arrays.copyOf(spans, spans.length * 2);
            }
            spans[count++] = start;
            spans[count++] = index;
            spans[count++] = kind;
        }
        // The result is trimmed to exactly count entries, so its length is always a multiple of
        // three.
        return Arrays.copyOf(spans, count);
    }

    /** The index after the closing quote, where a doubled quote stays inside; the end when unclosed. */
    private static int closingQuote(String sql, int open, char quote) {
        int index = open + 1;
        while (index < sql.length()) {
            if (sql.charAt(index) == quote) {
                // In 'it''s' the doubled quote is skipped as a pair, and the token ends after the
                // final quote.
                if (index + 1 < sql.length() && sql.charAt(index + 1) == quote) {
                    index += 2;
                    continue;
                }
                return index + 1;
            }
            index++;
        }
        return sql.length();
    }

    /** The index after a {@code $tag$} opening at {@code start}, or -1 when none opens there. */
    private static int dollarTagEnd(String sql, int start) {
        int index = start + 1;
        // A digit after the dollar sign marks a positional parameter, so no tag opens.
        if (index < sql.length() && Character.isDigit(sql.charAt(index))) {
            return -1;
        }
        while (index < sql.length() && (Character.isLetterOrDigit(sql.charAt(index)) || sql.charAt(index) == '_')) {
            index++;
        }
        // Letters, digits and underscores may form the tag; for "$$" this returns start + 2.
        return index < sql.length() && sql.charAt(index) == '$' ? index + 1 : -1;
    }

    private static int digitsEnd(String sql, int from) {
        int index = from;
        while (index < sql.length() && Character.isDigit(sql.charAt(index))) {
            index++;
        }
        return index;
    }
}
