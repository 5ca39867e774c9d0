/*
 * Builds the single finding reported when no static security analyzer declaration is found, and
 * adjusts advisor evidence when that check could not be assessed. StaticSecurityAdvisorService
 * calls finding() for the NOT_CONFIGURED case and addAssessmentLimitation() for the INDETERMINATE
 * case.
 */
package io.github.bratevio.bootui.engine.staticsecurity;

import io.github.bratevio.bootui.core.dto.AdvisorEvidenceDto;
import io.github.bratevio.bootui.core.dto.SecurityRuleResultDto;
import io.github.bratevio.bootui.engine.advisor.AdvisorViolationCollector;

import java.util.ArrayList;
import java.util.List;

/// Static-analysis readiness finding.
public final class StaticSecurityAnalysisRule {

    private static final String DETAIL =
            "No recognized static security analyzer declaration was found in the inspected local project files.";

    private StaticSecurityAnalysisRule() {}

    /**
     * Records the absence in the collector with DETAIL as its only detail row, passed through
     * unchanged. It then returns an INFO-severity VIOLATION result whose count of 1 and detail
     * list match what was recorded, so paged violation rows and the result agree.
     */
    public static SecurityRuleResultDto finding(AdvisorViolationCollector collector) {
        // One absence yields one violation.
        collector.record(StaticSecurityAnalysisDetector.RULE_ID, 1, List.of(DETAIL), detail -> detail);
        return new SecurityRuleResultDto(
                StaticSecurityAnalysisDetector.RULE_ID,
                "No local static security analysis declared",
                "Static analysis",
                "INFO",
                "No recognized static security analyzer declaration was found in the inspected local project files. "
                        + "External Maven parents, Gradle applied scripts or convention plugins, and "
                        + "organization-managed CI configuration are not resolved. BootUI does not run analyzers or "
                        + "verify execution.",
                "VIOLATION",
                1,
                List.of(DETAIL),
                "For Maven, add com.github.spotbugs:spotbugs-maven-plugin with the com.h3xstream.findsecbugs:"
                        + "findsecbugs-plugin detector and run ./mvnw spotbugs:spotbugs. For Gradle, apply "
                        + "com.github.spotbugs, add com.h3xstream.findsecbugs:findsecbugs-plugin to spotbugsPlugins, "
                        + "and run ./gradlew spotbugsMain. Alternatively declare Semgrep, SonarQube, or CodeQL in "
                        + "supported local configuration. BootUI does not install or run analyzers.",
                "https://find-sec-bugs.github.io/");
    }

    public static AdvisorEvidenceDto addAssessmentLimitation(AdvisorEvidenceDto evidence) {
        // Copies the limitations into a new list before appending, so the evidence passed in is
        // left unmodified; its usable flag is carried over as is.
        List<String> limitations = new ArrayList<>(evidence.limitations());
        limitations.add("Static analyzer configuration could not be assessed from bounded local files.");
        // The limitation marks the assessment as incomplete.
        return new AdvisorEvidenceDto(evidence.usable(), false, limitations);
    }
}
