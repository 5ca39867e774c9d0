package io.github.bratevio.bootui.engine.advisor;

import io.github.bratevio.bootui.core.dto.AdvisorChangesDto;
import io.github.bratevio.bootui.core.dto.AdvisorResolvedFindingDto;
import io.github.bratevio.bootui.core.dto.AdvisorRuleChangeDto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Compares two Architecture Advisor scans.
 *
 * <p>Findings are matched by identity within a rule, as a multiset: two
 * findings of one rule can share an identity. Findings without an identity
 * are not compared. A finding is only classified as new or resolved when the
 * other scan fully evaluated its rule; otherwise it counts as not compared.
 */
final class AdvisorScanDiff {
    static final String NEW = "NEW";

    static final String UNCHANGED = "UNCHANGED";

    /** Bounds the coverage notes. */
    private static final int MAX_NOTES = 10;

    private AdvisorScanDiff() {}

    /**
     * A compared pair of scans: the wire shape and, per rule, one marker per
     * retained violation of the current scan, in the same order.
     */
    record Result(AdvisorChangesDto changes, Map<String, List<String>> markers) {}

    /**
     * Refuses the comparison: every count is zero and the notes explain why.
     */
    static AdvisorChangesDto notCompared(String previousScanId,
            AdvisorViolationCollector.Coverage coverage) {
        List<String> notes = new ArrayList<>();
        notes.add("This scan could not evaluate any rule, so it was not compared with the previous scan.");
        notes.addAll(coverage.notes());
        // Every count is zero and available is false. The coverage notes follow the leading
        // explanation.
        return new AdvisorChangesDto(previousScanId, false, 0, 0, 0, 0, List.of(), notes, 0, List.of());
    }

    static Result compare(String previousScanId,
            AdvisorViolationCollector.Snapshot previous,
            AdvisorViolationCollector.Snapshot current) {
        // The union covers rules present in only one scan. Insertion order makes the output
        // deterministic, with current rules first.
        Set<String> ruleIds = new LinkedHashSet<>(current.rules().keySet());
        ruleIds.addAll(previous.rules().keySet());

        int newFindings = 0;
        int resolvedFindings = 0;
        int unchangedFindings = 0;
        int unclassifiedFindings = 0;
        int findingsWithoutIdentity = 0;
        // This is counted only to decide the identity note; it is never reported as a count.
        int previousIdentityless = 0;
        List<AdvisorResolvedFindingDto> resolved = new ArrayList<>();
        List<AdvisorRuleChangeDto> rules = new ArrayList<>();
        Map<String, List<String>> markers = new LinkedHashMap<>();

        for (String ruleId : ruleIds) {
            AdvisorViolationCollector.Rule before = previous.rules().get(ruleId);
            AdvisorViolationCollector.Rule after = current.rules().get(ruleId);
            // a rule is truncated when it retained fewer violations than it counted.
            boolean beforeTruncated = before != null && before.violations().size() < before.violationCount();
            boolean afterTruncated = after != null && after.violations().size() < after.violationCount();

            Map<String, List<AdvisorViolation>> beforeByIdentity = group(before);
            Map<String, List<AdvisorViolation>> afterByIdentity = group(after);
            previousIdentityless += unkeyed(before);
            findingsWithoutIdentity += unkeyed(after);

            // One state per current retained finding: NEW or UNCHANGED, or null
            // when the finding was not classified.
            String[] states = new String[after == null ? 0 : after.violations().size()];
            int ruleNew = 0;
            int ruleResolved = 0;
            int ruleUncompared = 0;

            Set<String> identities = new LinkedHashSet<>(afterByIdentity.keySet());
            identities.addAll(beforeByIdentity.keySet());
            // group() and indexes() walk the same list in the same order. So the i-th finding of
            // an identity in afterByIdentity sits at position retained.get(i). Marking states
            // depends on this.
            Map<String, List<Integer>> afterRetained = indexes(after);
            for (String identity : identities) {
                List<AdvisorViolation> beforeFindings = beforeByIdentity.getOrDefault(identity, List.of());
                List<AdvisorViolation> afterFindings = afterByIdentity.getOrDefault(identity, List.of());
                List<Integer> retained = afterRetained.getOrDefault(identity, List.of());
                // Scope is checked per identity because coverage may conclude a rule for some
                // scopes and not for others.
                String scope = AdvisorFindingIdentity.scope(identity);

                // match first, in order, so duplicates pair up deterministically.
                int matched = Math.min(beforeFindings.size(), afterFindings.size());
                unchangedFindings += matched;
                for (int i = 0; i < matched; i++) {
                    states[retained.get(i)] = UNCHANGED;
                }

                int introduced = afterFindings.size() - matched;
                if (introduced > 0) {
                    // only a previous scan that fully evaluated the rule may derive NEW.
                    if (previous.coverage().concludes(ruleId, scope) && !beforeTruncated) {
                        ruleNew += introduced;
                        for (int i = matched; i < afterFindings.size(); i++) {
                            states[retained.get(i)] = NEW;
                        }
                    } else {
                        // These are counted only; their states stay null.
                        ruleUncompared += introduced;
                    }
                }
                int disappeared = beforeFindings.size() - matched;
                if (disappeared > 0) {
                    if (current.coverage().concludes(ruleId, scope) && !afterTruncated) {
                        ruleResolved += disappeared;
                        for (int i = matched; i < beforeFindings.size(); i++) {
                            // the listed resolved findings are bounded.
                            if (resolved.size() < 50) {
                                // Only 50 are listed, but resolvedFindings still counts every
                                // resolved finding.
                                resolved.add(new AdvisorResolvedFindingDto(ruleId, beforeFindings.get(i).text()));
                            }
                        }
                    } else {
                        // the current scan cannot tell whether these findings were resolved.
                        ruleUncompared += disappeared;
                    }
                }
            }

            newFindings += ruleNew;
            resolvedFindings += ruleResolved;
            unclassifiedFindings += ruleUncompared;
            // rules nothing happened to are not listed.
            if (ruleNew > 0 || ruleResolved > 0 || ruleUncompared > 0) {
                // At most 100 rules are listed. The totals above still include the rules left out.
                if (rules.size() < 100) {
                    rules.add(new AdvisorRuleChangeDto(ruleId, ruleNew, ruleResolved, ruleUncompared));
                }
            }
            if (states.length > 0) {
                // states may hold nulls, which List.copyOf rejects, hence the ArrayList copy
                // wrapped unmodifiable.
                markers.put(ruleId, Collections.unmodifiableList(new ArrayList<>(Arrays.asList(states))));
            }
        }

        // This is a scan-wide cap, separate from the per-rule truncation checked above.
        boolean beforeCapped = previous.retained() < previous.total();
        boolean afterCapped = current.retained() < current.total();

        List<String> notes = new ArrayList<>();
        if (afterCapped) {
            notes.add("This scan retained " + current.retained() + " of " + current.total()
                    + " findings, so findings of truncated rules cannot be shown as resolved.");
        }
        if (beforeCapped) {
            notes.add("The previous scan retained " + previous.retained() + " of " + previous.total()
                    + " findings, so findings of truncated rules cannot be shown as new.");
        }
        if (findingsWithoutIdentity + previousIdentityless > 0) {
            notes.add("Some findings have no stable identity and were not compared.");
        }
        if (unclassifiedFindings > 0) {
            notes.add(unclassifiedFindings + " finding(s) were not compared because a scan did not fully evaluate their rule"
                    + " (an error, a skipped check, incomplete evidence, or truncated details).");
        }
        notes.addAll(current.coverage().notes());
        notes.addAll(previous.coverage().notes());

        // Any note makes the comparison unavailable, even though the counts are still returned.
        // For example, a single identityless finding sets available to false.
        boolean available = notes.isEmpty() && !beforeCapped && !afterCapped;
        AdvisorChangesDto changes = new AdvisorChangesDto(previousScanId, available, newFindings,
                resolvedFindings, unchangedFindings, findingsWithoutIdentity, resolved,
                notes.subList(0, Math.min(MAX_NOTES, notes.size())),
                unclassifiedFindings, rules);
        return new Result(changes, Collections.unmodifiableMap(markers));
    }

    private static Map<String, List<AdvisorViolation>> group(AdvisorViolationCollector.Rule rule) {
        Map<String, List<AdvisorViolation>> grouped = new LinkedHashMap<>();
        if (rule == null) {
            return grouped;
        }
        for (AdvisorViolation violation : rule.violations()) {
            if (violation.identity() != null) {
                grouped.computeIfAbsent(violation.identity(), k -> new ArrayList<>()).add(violation);
            }
        }
        return grouped;
    }

    /**
     * The retained list's positions by identity, in order — {@link #group}'s
     * twin.
     */
    private static Map<String, List<Integer>> indexes(AdvisorViolationCollector.Rule rule) {
        Map<String, List<Integer>> grouped = new LinkedHashMap<>();
        if (rule == null) {
            return grouped;
        }
        List<AdvisorViolation> violations = rule.violations();
        for (int i = 0; i < violations.size(); i++) {
            String identity = violations.get(i).identity();
            if (identity != null) {
                grouped.computeIfAbsent(identity, k -> new ArrayList<>()).add(i);
            }
        }
        return grouped;
    }

    private static int unkeyed(AdvisorViolationCollector.Rule rule) {
        if (rule == null) {
            return 0;
        }
        int count = 0;
        for (AdvisorViolation violation : rule.violations()) {
            if (violation.identity() == null) {
                count++;
            }
        }
        return count;
    }
}
