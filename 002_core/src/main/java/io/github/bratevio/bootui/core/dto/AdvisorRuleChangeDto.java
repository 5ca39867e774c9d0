package io.github.bratevio.bootui.core.dto;

/** How one rule's findings changed against the previous scan. */
public record AdvisorRuleChangeDto(String ruleId, int newFindings, int resolvedFindings, int unclassifiedFindings) {}
