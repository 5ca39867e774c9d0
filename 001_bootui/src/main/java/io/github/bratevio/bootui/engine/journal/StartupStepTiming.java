package io.github.bratevio.bootui.engine.journal;

import java.util.Objects;

/**
 * One application-startup step with its duration.
 *
 * @param name the step name
 * @param bean the bean or phase label the step tagged, or {@code null}
 * @param durationNanos step duration, in nanoseconds
 */
public record StartupStepTiming(String name, String bean, long durationNanos) {

    public StartupStepTiming {
        // Only the name is enforced; bean may be null and the duration is not checked.
        Objects.requireNonNull(name, "name");
    }
}
