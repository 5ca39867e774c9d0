package io.github.bratevio.bootui.engine.advisor;

import io.github.bratevio.bootui.core.dto.AdvisorSuppressedFindingDto;
import io.github.bratevio.bootui.core.dto.AdvisorSuppressionDto;
import io.github.bratevio.bootui.core.dto.DismissedFindingDto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The acknowledged state of one application against the current scan.
 *
 * <p>Matching is by identity inside a rule. An acknowledgement matching no
 * finding is reported as {@code ORPHANED} only when the scan concluded the
 * rule in the identity's scope; otherwise it stays {@code UNVERIFIED}.
 */
public final class AdvisorSuppression {

    public static final String MATCHED = "MATCHED";

    public static final String ORPHANED = "ORPHANED";

    public static final String UNVERIFIED = "UNVERIFIED";

    public static final String UNKNOWN_RULE = "UNKNOWN_RULE";

    /** Bounds how many acknowledgements are listed; the counts stay exact. */
    public static final int MAX_LISTED = 100;

    private final Map<String, Rule> rules;

    private final AdvisorSuppressionDto dto;

    /**
     * The map and DTO are stored as given, without a copy.
     */
    AdvisorSuppression(Map<String, Rule> rules, AdvisorSuppressionDto dto) {
        this.rules = rules;
        this.dto = dto;
    }

    /**
     * The state when no scan could be checked: every belonging acknowledgement
     * is {@code UNVERIFIED}, or {@code UNKNOWN_RULE} for a rule missing from the
     * catalog.
     */
    static AdvisorSuppression unverified(List<DismissedFindingDto> belonging, Set<String> catalog) {
        List<AdvisorSuppressedFindingDto> listed = new ArrayList<>();
        // Only the first MAX_LISTED acknowledgements are listed, and the rest are reported as a
        // count. For example, 130 acknowledgements list 100 and report 30. Math.max gives 0 when
        // fewer are present.
        for (DismissedFindingDto ack : belonging.subList(0, Math.min(belonging.size(), MAX_LISTED))) {
            // A null catalog marks no rule as unknown.
            boolean unknown = catalog != null && !catalog.contains(ack.ruleId());
            listed.add(new AdvisorSuppressedFindingDto(ack.ruleId(), ack.identity(),
                    unknown ? UNKNOWN_RULE : UNVERIFIED));
        }
        // With no scan checked, nothing is suppressed and no rule is reported as truncated.
        return new AdvisorSuppression(Map.of(), new AdvisorSuppressionDto(0, List.of(), listed,
                Math.max(0, belonging.size() - MAX_LISTED)));
    }

    /** The suppressions of one rule, or {@code null} when it has none. */
    public Rule rule(String ruleId) {
        return rules.get(ruleId);
    }

    public AdvisorSuppressionDto dto() {
        return dto;
    }

    /**
     * One rule's suppressions: the retained violations, flagged where their
     * identity is acknowledged, in scan order.
     */
    public static final class Rule {

        private final List<AdvisorViolation> retained;

        /** Aligned with {@link #retained}. */
        private final boolean[] suppressed;

        private final int suppressedCount;

        Rule(List<AdvisorViolation> retained, boolean[] suppressed, int suppressedCount) {
            this.retained = retained;
            this.suppressed = suppressed;
            this.suppressedCount = suppressedCount;
        }

        public int suppressedCount() {
            return suppressedCount;
        }

        /**
         * Filters the sampled texts: keeps the positions of samples that are not
         * a suppressed retained finding, then adds unsuppressed retained findings
         * beyond the samples until {@code limit} is reached.
         */
        public Sample sample(List<String> samples, int limit) {
            List<Integer> kept = new ArrayList<>();
            for (int i = 0; i < samples.size(); i++) {
                // A sample is hidden only when the retained finding at the same position is
                // suppressed and has the same text. Any misalignment keeps the sample.
                boolean held = i < retained.size() && suppressed[i] && retained.get(i).text().equals(samples.get(i));
                if (!held) {
                    kept.add(i);
                }
            }
            List<AdvisorViolation> added = new ArrayList<>();
            // The limit counts kept samples plus added findings. If kept already reaches the
            // limit, nothing is added.
            for (int i = samples.size(); i < retained.size() && kept.size() + added.size() < limit; i++) {
                if (!suppressed[i]) {
                    added.add(retained.get(i));
                }
            }
            return new Sample(List.copyOf(kept), List.copyOf(added));
        }
    }

    /** The kept sample positions and the added retained findings of one rule. */
    public record Sample(List<Integer> kept, List<AdvisorViolation> added) {
    }

    static AdvisorSuppression of(AdvisorViolationCollector.Snapshot snapshot, Set<String> catalog,
            Set<String> dismissedRules, List<DismissedFindingDto> belonging) {
        Map<String, Set<String>> byRule = new HashMap<>();
        for (DismissedFindingDto acknowledgement : belonging) {
            // The set drops duplicate identities for matching. The listing below still shows every
            // acknowledgement.
            byRule.computeIfAbsent(acknowledgement.ruleId(), k -> new HashSet<>()).add(acknowledgement.identity());
        }

        Map<String, Rule> rules = new HashMap<>();
        List<String> truncated = new ArrayList<>();
        int total = 0;
        for (Map.Entry<String, AdvisorViolationCollector.Rule> loaded : snapshot.rules().entrySet()) {
            Set<String> acknowledged = byRule.get(loaded.getKey());
            // rules without acknowledgements and rules dismissed as a whole are skipped.
            if (acknowledged == null || dismissedRules.contains(loaded.getKey())) {
                continue;
            }
            List<AdvisorViolation> retained = loaded.getValue().violations();
            boolean[] flags = new boolean[retained.size()];
            int count = 0;
            for (int i = 0; i < flags.length; i++) {
                String identity = retained.get(i).identity();
                boolean held = identity != null && acknowledged.contains(identity);
                flags[i] = held;
                if (held) {
                    count++;
                }
            }
            // A truncated rule is reported only if it has acknowledgements and was not dismissed
            // as a whole, because the checks above skip all others.
            if (isTruncated(loaded.getValue())) {
                truncated.add(loaded.getKey());
            }
            // Rules with no match get no entry, so rule() returns null for them.
            if (count > 0) {
                rules.put(loaded.getKey(), new Rule(retained, flags, count));
                total += count;
            }
        }

        List<AdvisorSuppressedFindingDto> listed = new ArrayList<>();
        for (DismissedFindingDto acknowledgement : belonging.subList(0, Math.min(belonging.size(), MAX_LISTED))) {
            listed.add(new AdvisorSuppressedFindingDto(acknowledgement.ruleId(),
                    acknowledgement.identity(), state(snapshot, catalog, acknowledgement)));
        }
        return new AdvisorSuppression(rules, new AdvisorSuppressionDto(total, truncated, listed,
                Math.max(0, belonging.size() - MAX_LISTED)));
    }

    private static String state(AdvisorViolationCollector.Snapshot snapshot, Set<String> catalog,
            DismissedFindingDto acknowledgement) {
        // a rule missing from the catalog cannot be verified at all.
        if (catalog != null && !catalog.contains(acknowledgement.ruleId())) {
            return UNKNOWN_RULE;
        }
        AdvisorViolationCollector.Rule rule = snapshot.rules().get(acknowledgement.ruleId());
        if (rule != null) {
            for (AdvisorViolation violation : rule.violations()) {
                // The acknowledgement's identity must be non-null. A violation without identity
                // then simply fails to match.
                if (acknowledgement.identity().equals(violation.identity())) {
                    return MATCHED;
                }
            }
            // The match may be among the findings that were not retained, so its absence proves
            // nothing.
            if (isTruncated(rule)) {
                return UNVERIFIED;
            }
        }
        // This is also reached when the scan has no entry for the rule. Coverage alone then
        // decides between ORPHANED and UNVERIFIED.
        return snapshot.coverage().concludes(acknowledgement.ruleId(), AdvisorFindingIdentity.scope(acknowledgement.identity()))
                ? ORPHANED : UNVERIFIED;
    }

    // a rule is truncated when it retained fewer violations than it counted.
    private static boolean isTruncated(AdvisorViolationCollector.Rule rule) {
        return rule.violations().size() < rule.violationCount();
    }
}
