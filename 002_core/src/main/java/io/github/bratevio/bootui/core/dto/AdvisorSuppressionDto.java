package io.github.bratevio.bootui.core.dto;

import java.util.List;

/**
 * The acknowledged findings against a scan: how many findings they suppress, the truncated rules
 * that hold acknowledgements, the listed acknowledgements and how many more were not listed.
 */
public record AdvisorSuppressionDto(
        int suppressed,
        List<String> truncatedRules,
        List<AdvisorSuppressedFindingDto> listed,
        int unlisted) {}
