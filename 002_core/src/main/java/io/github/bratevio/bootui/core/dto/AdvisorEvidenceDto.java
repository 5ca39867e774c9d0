/*
 * Records whether an advisor's evidence is usable and complete, and names the limitations behind
 * an incomplete result.
 */
package io.github.bratevio.bootui.core.dto;

import java.util.List;

/**
 * Whether an advisor's evidence can be used, whether its assessment is complete, and the
 * limitations that make it incomplete.
 */
public record AdvisorEvidenceDto(boolean usable, boolean complete, List<String> limitations) {

    /** Evidence of which nothing is known: not usable, not complete, no limitation named. */
    public static AdvisorEvidenceDto unknown() {
        return new AdvisorEvidenceDto(false, false, List.of());
    }
}
