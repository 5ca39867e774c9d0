/*
 * Holds one rule's outcome as an immutable record; the short constructor sets dismissed to false
 * and withDismissed changes only that flag.
 */
package io.github.bratevio.bootui.core.dto;

import java.util.List;

/**
 * The result of one security rule: what it checks, its status and violations, how to fix them, and
 * whether the user dismissed it.
 */
public record SecurityRuleResultDto(
        String id,
        String name,
        String category,
        String severity,
        String description,
        String status,
        int violationCount,
        List<String> violations,
        String recommendation,
        String learnMoreUrl,
        boolean dismissed) {

    /** A result that is not dismissed. */
    public SecurityRuleResultDto(String id, String name, String category, String severity, String description,
            String status, int violationCount, List<String> violations, String recommendation, String learnMoreUrl) {
        // Delegates with dismissed set to false.
        this(id, name, category, severity, description, status, violationCount, violations, recommendation,
                learnMoreUrl, false);
    }

    /**
     * Copies every other component unchanged, so a dismissal never alters the rule's status or its
     * violations.
     */
    public SecurityRuleResultDto withDismissed(boolean dismissed) {
        return new SecurityRuleResultDto(id, name, category, severity, description, status, violationCount,
                violations, recommendation, learnMoreUrl, dismissed);
    }
}
