package io.github.bratevio.bootui.engine.journal;

import io.github.bratevio.bootui.engine.support.BootUiThreadLocal;

/**
 * Per-thread ORM activity counters for executed statements, session flushes and dirty
 * entities.
 *
 * <p>A {@link Mark} taken before a piece of work and read after on the same thread reports
 * the activity counted in between.
 */
public final class OrmThreadActivity {

    /**
     * Counters are per thread, so the plain increments below need no synchronization while they
     * stay on the calling thread.
     */
    private static final BootUiThreadLocal<Counters> CURRENT = BootUiThreadLocal.withInitial(Counters::new);

    private OrmThreadActivity() {
    }

    /**
     * Per-thread ORM activity counters.
     *
     * @param statements statements executed
     * @param flushes session flushes
     * @param dirtyEntities dirty entities detected
     */
    public record Snapshot(long statements, long flushes, long dirtyEntities) {
    }

    /**
     * A point-in-time marker over the current thread's counters.
     */
    public static final class Mark {

        private final Counters owner;

        private final Snapshot at;

        private Mark(Counters owner) {
            this.owner = owner;
            // The baseline is captured now; since() subtracts it from a later snapshot of the same
            // Counters instance.
            this.at = owner.snapshot();
        }

        /**
         * Returns the activity accumulated since the mark was taken.
         *
         * @return the delta, or {@code null} when the current thread's counters are not the
         *     ones the mark was taken on
         */
        public Snapshot since() {
            // On another thread, or after this thread's counters were replaced, the diff would mix
            // unrelated counters, so null is returned instead.
            if (CURRENT.get() != this.owner) {
                return null;
            }
            // Counters only grow, so each delta is non-negative when read on the owning thread.
            var now = this.owner.snapshot();
            return new Snapshot(
                    now.statements() - this.at.statements(),
                    now.flushes() - this.at.flushes(),
                    now.dirtyEntities() - this.at.dirtyEntities());
        }
    }

    /**
     * Marks the current thread's counters.
     *
     * @return a mark to diff against
     */
    public static Mark mark() {
        return new Mark(CURRENT.get());
    }

    /** Records one executed statement on the current thread. */
    static void statement() {
        // Unsynchronized increment; it is correct only because the Counters belong to the current
        // thread.
        CURRENT.get().statements++;
    }

    /** Records one session flush on the current thread. */
    static void flush() {
        CURRENT.get().flushes++;
    }

    /** Records one dirty entity on the current thread. */
    static void dirtyEntity() {
        CURRENT.get().dirtyEntities++;
    }

    private static final class Counters {

        long statements;

        long flushes;

        long dirtyEntities;

        Snapshot snapshot() {
            return new Snapshot(this.statements, this.flushes, this.dirtyEntities);
        }
    }
}
