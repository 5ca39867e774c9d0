package io.github.bratevio.bootui.engine.databaseadvisor;

import io.github.bratevio.bootui.engine.advisor.AdvisorViolation;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Per-rule-run accumulator: each {@link #add} pairs the rendered finding text with its identity,
 * which is required.
 */
final class DatabaseFindings {

    private final List<AdvisorViolation> violations = new ArrayList<>();

    void add(String text, String identity) {
        // A missing identity fails immediately; the text is not checked here.
        violations.add(AdvisorViolation.of(text, Objects.requireNonNull(identity, "Finding identity is required.")));
    }

    boolean isEmpty() {
        return violations.isEmpty();
    }

    int size() {
        return violations.size();
    }

    List<AdvisorViolation> list() {
        // Returns an unmodifiable snapshot, so findings added later do not show up in it.
        return List.copyOf(violations);
    }
}
