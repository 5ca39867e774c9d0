package io.github.bratevio.bootui.core.dto;

/** A finding of the previous scan that the current scan no longer reports. */
public record AdvisorResolvedFindingDto(String ruleId, String text) {}
