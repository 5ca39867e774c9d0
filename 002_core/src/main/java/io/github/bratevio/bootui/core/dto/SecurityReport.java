/*
 * Holds the static security scan result as an immutable record. It is first built without
 * violation details and gains them through withViolationDetails once its scan is published.
 */
package io.github.bratevio.bootui.core.dto;

import java.util.List;

/**
 * The Security Advisor report: its scope, counts, scan status, rule results, evidence, and the
 * violation details of the scan that produced it.
 */
public record SecurityReport(
        boolean localOnly,
        String disclaimer,
        List<String> filterChains,
        int filterChainsAnalyzed,
        int rulesEvaluated,
        int violations,
        List<SecuritySeverityCountDto> severityCounts,
        SecurityScanStatusDto scan,
        List<SecurityRuleResultDto> results,
        List<String> analysisErrors,
        AdvisorEvidenceDto evidence,
        AdvisorViolationDetailsDto violationDetails) {

    /** A report without violation details, as built before it is published. */
    public SecurityReport(boolean localOnly, String disclaimer, List<String> filterChains, int filterChainsAnalyzed,
            int rulesEvaluated, int violations, List<SecuritySeverityCountDto> severityCounts,
            SecurityScanStatusDto scan, List<SecurityRuleResultDto> results, List<String> analysisErrors,
            AdvisorEvidenceDto evidence) {
        // Leaves violationDetails null, which marks a report that has not been published yet.
        this(localOnly, disclaimer, filterChains, filterChainsAnalyzed, rulesEvaluated, violations, severityCounts,
                scan, results, analysisErrors, evidence, null);
    }

    /**
     * Returns a new report with only violationDetails replaced; the lists are the same references
     * as in this report, not copies.
     */
    public SecurityReport withViolationDetails(AdvisorViolationDetailsDto violationDetails) {
        return new SecurityReport(localOnly, disclaimer, filterChains, filterChainsAnalyzed, rulesEvaluated,
                violations, severityCounts, scan, results, analysisErrors, evidence, violationDetails);
    }
}
