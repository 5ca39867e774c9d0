package io.github.bratevio.bootui.engine.sqltrace;

/** Two-decimal percentage helper. */
final class SqlShares {

    private SqlShares() {
    }

    /**
     * Two-decimal percentage, or zero when no total exists.
     */
    static double percent(long part, long total) {
        // A zero or negative total yields 0 instead of a division.
        if (total <= 0) {
            return 0d;
        }
        // For example, percent(1, 3) gives round(3333.33) / 100 = 33.33.
        return Math.round(10_000d * part / total) / 100d;
    }
}
