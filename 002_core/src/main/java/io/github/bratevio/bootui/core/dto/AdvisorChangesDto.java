package io.github.bratevio.bootui.core.dto;

import java.util.List;

/**
 * The changes of a scan against the previous one. {@code available} is false when a note says why
 * the counts cannot be relied on.
 */
public record AdvisorChangesDto(
        String previousScanId,
        boolean available,
        int newFindings,
        int resolvedFindings,
        int unchangedFindings,
        int findingsWithoutIdentity,
        List<AdvisorResolvedFindingDto> resolved,
        List<String> notes,
        int unclassifiedFindings,
        List<AdvisorRuleChangeDto> rules) {}
