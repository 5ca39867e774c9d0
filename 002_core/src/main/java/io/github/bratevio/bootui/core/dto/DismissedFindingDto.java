package io.github.bratevio.bootui.core.dto;

/** One finding acknowledged by its identity within a rule. */
public record DismissedFindingDto(String ruleId, String identity) {}
