package io.github.bratevio.bootui.core.dto;

import java.util.List;

/**
 * A page of one rule's retained violations in one scan. {@code violationCount} counts every violation
 * the rule found, {@code retained} those whose rows were kept.
 */
public record AdvisorRuleViolationsDto(
        String ruleId,
        String scanId,
        int violationCount,
        int retained,
        List<Row> rows,
        PageDto page) {

    /** One retained violation; change is NEW, UNCHANGED, or null when it was not compared. */
    public record Row(String text, String identity, String change) {}
}
