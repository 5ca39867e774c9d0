/*
 * Runs a local check for a declared static security analyzer and turns the outcome into a
 * SecurityReport. scan() runs under a single-flight guard, takes a violation collector from the
 * shared scan state, lets doScan map the detector's verdict to a status, message, rule count and
 * optional finding, and publishes the result back into that state. report() reads the last
 * published report from that state, or falls back to initialReport() before any scan.
 * applyDismissals works on whatever report it is given: it marks dismissed results and recounts,
 * without touching the published state.
 */
package io.github.bratevio.bootui.engine.staticsecurity;

import io.github.bratevio.bootui.core.dto.AdvisorEvidenceDto;
import io.github.bratevio.bootui.core.dto.AdvisorRuleViolationsDto;
import io.github.bratevio.bootui.core.dto.SecurityReport;
import io.github.bratevio.bootui.core.dto.SecurityRuleResultDto;
import io.github.bratevio.bootui.core.dto.SecurityScanStatusDto;
import io.github.bratevio.bootui.core.dto.SecuritySeverityCountDto;
import io.github.bratevio.bootui.engine.action.SingleFlightAction;
import io.github.bratevio.bootui.engine.advisor.AdvisorScanState;
import io.github.bratevio.bootui.engine.advisor.AdvisorViolationCollector;
import io.github.bratevio.bootui.engine.support.SeverityOrder;

import java.nio.file.Path;
import java.time.Clock;
import java.util.List;
import java.util.Set;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

/// Limited static-security advisory readiness service.
public final class StaticSecurityAdvisorService {

    public static final String ANALYZER = "BootUI Static Security Advisor";
    public static final String DISCLAIMER = "This limited check inspects local analyzer configuration only. It does not "
            + "assess runtime security or verify that a configured analyzer ran.";

    private final Supplier<Path> projectRoot;
    private final Clock clock;
    private final StaticSecurityAnalysisDetector detector = new StaticSecurityAnalysisDetector();
    private final SingleFlightAction singleFlight = new SingleFlightAction();
    /**
     * Holds the published report and its retained violation details. It is built with
     * SecurityReport::withViolationDetails and the detector's RULE_ID as its only rule id, and
     * scan, report, ruleViolations and setViolationRetentionLimit all go through it.
     */
    private final AdvisorScanState<SecurityReport> state = new AdvisorScanState<>(
            SecurityReport::withViolationDetails, () -> List.of(StaticSecurityAnalysisDetector.RULE_ID));

    public StaticSecurityAdvisorService(Supplier<Path> projectRoot, Clock clock) {
        this.projectRoot = projectRoot;
        this.clock = clock;
    }

    /**
     * Uses a null scan time, zero rules, no results and unknown evidence, so the NOT_SCANNED
     * placeholder has a zero violation total and counts from an empty result list.
     */
    public SecurityReport initialReport() {
        return report(
                "NOT_SCANNED",
                "Security Advisor has not run yet. Run security checks to inspect the local analyzer configuration.",
                null,
                0,
                List.of(),
                AdvisorEvidenceDto.unknown());
    }

    public SecurityReport report() {
        return state.currentReport(this::initialReport);
    }

    /// Marks results whose ids are dismissed and recounts the remaining violations. A null report
    /// or a null or empty set returns the report unchanged.
    public SecurityReport applyDismissals(SecurityReport report, Set<String> dismissedIds) {
        if (report == null || dismissedIds == null || dismissedIds.isEmpty()) {
            return report;
        }
        // Each result is copied with its dismissed flag set from membership in dismissedIds. An id
        // left out of a later non-empty set is therefore undismissed again.
        List<SecurityRuleResultDto> updatedResults = report.results().stream()
                .map(result -> result.withDismissed(dismissedIds.contains(result.id())))
                .toList();
        // The total counts remaining results, not their violationCount values: two undismissed
        // results give 2 even if one of them reports 5 violations.
        int violations = (int) updatedResults.stream()
                .filter(result -> !result.dismissed())
                .count();
        SecurityScanStatusDto scan = report.scan();
        // Every field is copied except the violation total, so the scan status and the report's
        // top-level count agree.
        SecurityScanStatusDto updatedScan = new SecurityScanStatusDto(
                scan.analyzer(),
                scan.status(),
                scan.message(),
                scan.scannedAt(),
                scan.rulesEvaluated(),
                scan.filterChainsAnalyzed(),
                violations);
        return new SecurityReport(
                report.localOnly(),
                report.disclaimer(),
                report.filterChains(),
                report.filterChainsAnalyzed(),
                report.rulesEvaluated(),
                violations,
                severityCounts(updatedResults.stream()
                        .filter(result -> !result.dismissed())
                        .toList()),
                updatedScan,
                updatedResults,
                report.analysisErrors(),
                report.evidence(),
                report.violationDetails());
    }

    /// Performs a single-flight local static-configuration check and publishes the report.
    public SecurityReport scan() {
        // Runs under the "security.scan" key of the single-flight guard. The collector is taken
        // from the state first and passed to both doScan and publish, so the details the finding
        // records are published with the report built in the same run.
        return singleFlight.run("security.scan", () -> {
            AdvisorViolationCollector collector = state.collector();
            return state.publish(doScan(collector), collector);
        });
    }

    /// Returns a page of retained violation rows for the rule in the report identified by `scanId`.
    public AdvisorRuleViolationsDto ruleViolations(String ruleId, String scanId, Integer offset, Integer limit) {
        return state.ruleViolations(ruleId, scanId, offset, limit);
    }

    /// Sets the limit on retained violation details.
    public void setViolationRetentionLimit(IntSupplier limit) {
        state.setRetentionLimit(limit);
    }

    private SecurityReport doScan(AdvisorViolationCollector collector) {
        StaticSecurityAnalysisDetector.Inspection inspection;
        // A null root supplier passes null to the detector. Any runtime or linkage failure during
        // inspection becomes INDETERMINATE, so a scan yields a PARTIAL report instead of throwing.
        try {
            inspection = detector.inspect(projectRoot == null ? null : projectRoot.get());
        } catch (RuntimeException | LinkageError ignored) {
            inspection = new StaticSecurityAnalysisDetector.Inspection(
                    StaticSecurityAnalysisDetector.State.INDETERMINATE);
        }
        // NOT_APPLICABLE and INDETERMINATE count zero rules evaluated, and CONFIGURED and
        // NOT_CONFIGURED count one. Only NOT_CONFIGURED produces a result row and records into the
        // collector, and only INDETERMINATE adds an assessment limitation to the evidence.
        return switch (inspection.state()) {
            case NOT_APPLICABLE -> report(
                    "DISABLED",
                    "No supported build file was found; static analyzer configuration was not assessed.",
                    clock.millis(),
                    0,
                    List.of(),
                    AdvisorEvidenceDto.unknown());
            case INDETERMINATE -> report(
                    "PARTIAL",
                    "Static analyzer configuration could not be assessed from bounded local files.",
                    clock.millis(),
                    0,
                    List.of(),
                    StaticSecurityAnalysisRule.addAssessmentLimitation(AdvisorEvidenceDto.unknown()));
            case CONFIGURED -> report(
                    "PARTIAL",
                    "A recognized static analyzer is declared. BootUI does not verify that it ran; runtime security "
                            + "was not assessed.",
                    clock.millis(),
                    1,
                    List.of(),
                    AdvisorEvidenceDto.unknown());
            case NOT_CONFIGURED -> {
                SecurityRuleResultDto finding = StaticSecurityAnalysisRule.finding(collector);
                yield report(
                        "PARTIAL",
                        "Static analyzer configuration was not found. Runtime security was not assessed.",
                        clock.millis(),
                        1,
                        List.of(finding),
                        AdvisorEvidenceDto.unknown());
            }
        };
    }

    /**
     * Builds a local-only report with no filter chains and no analysis errors. The violation total
     * is the number of result rows, so NOT_CONFIGURED gives 1 and every other case gives 0; the
     * scan status repeats that total with zero filter chains analyzed.
     */
    private SecurityReport report(
            String status,
            String message,
            Long scannedAt,
            int rulesEvaluated,
            List<SecurityRuleResultDto> results,
            AdvisorEvidenceDto evidence) {
        int violations = results.size();
        List<SecuritySeverityCountDto> severityCounts = severityCounts(results);
        SecurityScanStatusDto scan = new SecurityScanStatusDto(
                ANALYZER, status, message, scannedAt, rulesEvaluated, 0, violations);
        return new SecurityReport(
                true,
                DISCLAIMER,
                List.of(),
                0,
                rulesEvaluated,
                violations,
                severityCounts,
                scan,
                results,
                List.of(),
                evidence);
    }

    /**
     * Tallies results by severity in the fixed order CRITICAL, HIGH, MEDIUM, LOW, INFO. It reads
     * each result's severity and violationCount, filters no result out, and turns each map entry
     * into a SecuritySeverityCountDto in the map's iteration order.
     */
    private static List<SecuritySeverityCountDto> severityCounts(List<SecurityRuleResultDto> results) {
        return SeverityOrder.occurrenceCounts(
                        List.of("CRITICAL", "HIGH", "MEDIUM", "LOW", "INFO"),
                        results,
                        ignored -> true,
                        SecurityRuleResultDto::severity,
                        SecurityRuleResultDto::violationCount)
                .entrySet().stream()
                .map(entry -> new SecuritySeverityCountDto(entry.getKey(), entry.getValue()))
                .toList();
    }
}
