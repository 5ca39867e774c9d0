package io.github.bratevio.bootui.core.dto;

/** One acknowledged finding and its state: MATCHED, ORPHANED, UNVERIFIED or UNKNOWN_RULE. */
public record AdvisorSuppressedFindingDto(String ruleId, String identity, String state) {}
