package io.github.bratevio.bootui.core.dto;

/**
 * The violation details attached to a published advisor report: the id of its scan, under which the
 * retained violations can be paged, and its changes against the previous scan (null for the first).
 */
public record AdvisorViolationDetailsDto(String scanId, AdvisorChangesDto changes) {}
