package io.github.bratevio.bootui.engine.journal;

import io.github.bratevio.bootui.engine.correlation.RequestPhases;

/**
 * A request's phase-split timing.
 *
 * <p>The handler and response fields are non-negative nanosecond offsets from the
 * servlet-filter chain's entry; a field is {@code -1} when its phase was not observed.
 * {@link #startedAt(long)} is the form without phase markers.
 *
 * @param startNanos the request's start
 * @param authenticationNanos authentication cost, a duration, or {@code -1} when unknown
 * @param handlerOffsetNanos offset of the handler relative to the filter-chain entry
 * @param responseOffsetNanos offset of the response relative to the filter-chain entry
 */
public record RequestTiming(
        long startNanos,
        long authenticationNanos,
        long handlerOffsetNanos,
        long responseOffsetNanos) {

    /**
     * A timing with no phase data: the request started at {@code startNanos} and every phase
     * is unknown.
     *
     * @param startNanos the request's start
     * @return the phaseless timing
     */
    public static RequestTiming startedAt(long startNanos) {
        return new RequestTiming(startNanos, -1L, -1L, -1L);
    }

    /**
     * Builds the timing from the request's phase markers. Offsets derive from the absolute
     * marker timestamps (micros) relative to the filter-chain entry.
     *
     * @param startNanos the request's start
     * @param markers the request's phase markers
     * @return the timing, or a phaseless one when no filter-chain entry was observed
     */
    public static RequestTiming of(long startNanos, RequestPhases.Markers markers) {
        // Without a filter-chain entry there is no origin for the offsets, so every phase is
        // reported as unknown.
        if (markers == null || markers.filtersAt() == null) {
            return startedAt(startNanos);
        }
        // Markers are in microseconds, and every value below is scaled by 1,000 to nanoseconds. A
        // negative authentication value becomes 0 here, not -1.
        long filters = markers.filtersAt();
        return new RequestTiming(
                startNanos,
                Math.max(0L, markers.authenticationMicros()) * 1_000L,
                offset(filters, markers.handlerAt()),
                offset(filters, markers.responseAt()));
    }

    private static long offset(long filtersAtMicros, Long atMicros) {
        // A marker earlier than filter entry clamps to 0, since -1 means unobserved. For example,
        // filters at 1,000 µs and handler at 1,250 µs give 250,000 ns.
        return atMicros == null ? -1L : Math.max(0L, atMicros - filtersAtMicros) * 1_000L;
    }

    /** {@code true} when the handler offset is known. */
    public boolean phased() {
        // Only the handler offset decides, so a timing with just a response offset is not phased.
        return this.handlerOffsetNanos >= 0L;
    }
}
