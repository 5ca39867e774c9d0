package io.github.bratevio.bootui.engine.mcp;

import java.util.Objects;

/**
 * A progress token: exactly one of a string or an integer.
 */
public record McpProgressToken(String text, Long number) {

    /** Upper bound on the length of a text token. */
    public static final int MAX_TEXT_LENGTH = 128;

    /**
     * Rejects a token where both fields are null or both are set.
     */
    public McpProgressToken {
        if ((text == null) == (number == null)) {
            throw new IllegalArgumentException("A progress token is exactly one of a string or an integer");
        }
    }

    public static McpProgressToken of(String text) {
        return new McpProgressToken(Objects.requireNonNull(text, "text"), null);
    }

    /**
     * The boxed Long lets null mark a text token.
     */
    public static McpProgressToken of(long number) {
        return new McpProgressToken(null, number);
    }

    public boolean isText() {
        return text != null;
    }
}
