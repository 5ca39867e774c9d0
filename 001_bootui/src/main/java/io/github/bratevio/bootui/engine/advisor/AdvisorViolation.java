/*
 * Pairs a violation's display text with an identity; rows made by the collector's record always
 * have a null identity.
 */
package io.github.bratevio.bootui.engine.advisor;

/**
 * One violation an advisor rule found: its display text, and the identity that matches it across
 * scans, or {@code null} when it has none.
 */
public record AdvisorViolation(String text, String identity) {

    public static AdvisorViolation of(String text, String identity) {
        return new AdvisorViolation(text, identity);
    }
}
