package io.github.bratevio.bootui.engine.databaseadvisor;

/** Text fragments shared by the driver setting rules. */
final class DriverRuleText {

    private DriverRuleText() {}

    /** The largest configured value the sentence is allowed to show. */
    private static final int MAX_SHOWN_LENGTH = 16;

    /**
     * What a finding is allowed to name of a configured value: an identifier-shaped, short value
     * rendered in code, and anything else not at all.
     *
     * <p>The evidence a datasource configures is application-owned and not vouched for, so no other
     * value is rendered into the sentence.
     */
    static String shown(String value) {
        // Example: "true" is shown as `true`. A 17-character value, or one containing a space, is
        // not shown.
        if (value != null && value.length() <= MAX_SHOWN_LENGTH && value.matches("[A-Za-z0-9_.-]+")) {
            return "`" + value + "`";
        }
        // The empty string is shown as "empty". A null value falls through to the generic phrase.
        return value != null && value.isEmpty() ? "empty" : "a value that is not `true`";
    }
}
