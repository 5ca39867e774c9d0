package io.github.bratevio.bootui.engine.journal;

import io.github.bratevio.bootui.engine.correlation.RequestPhase;
import io.github.bratevio.bootui.engine.sqltrace.SqlShapes;

import java.util.Objects;

/**
 * Data payload for a SQL journal event: the statement text, where it came from (call site,
 * source, phase) and whether it failed.
 *
 * @param sql the SQL
 * @param callSite call site that issued the statement, or {@code null}
 * @param dataSource source the statement ran against, or {@code null}
 * @param failed whether the statement failed
 * @param frames the application frames captured on the issuing thread, or {@code null}
 * @param phase request phase having issued it, or {@code null}
 * @param completedNanos completion instant of the statement, or {@code -1} when unknown
 * @param codePathStamp code-path stamp of the statement
 * @param provenance whether the statement actually executed or was only prepared
 * @param batchSize number of statements represented by this record; 0 for non-execution
 *     observations
 * @param rowCount rows the statement reported, or {@code null}; kept only for successful
 *     executions with a non-negative count
 */
public record SqlPayload(
        String sql,
        String callSite,
        String dataSource,
        boolean failed,
        ApplicationFrames frames,
        RequestPhase phase,
        long completedNanos,
        long codePathStamp,
        Provenance provenance,
        int batchSize,
        Long rowCount) implements RuntimeEventPayload {

    /** Whether a record proves execution instead of only statement preparation. */
    public enum Provenance {
        EXECUTION,
        PREPARATION,
        UNKNOWN
    }

    /**
     * Normalizes before the fields are assigned. A null provenance becomes UNKNOWN. A batch size
     * is kept, floored at 0, only for EXECUTION; for example, PREPARATION with batchSize 5 stores
     * 0.
     */
    public SqlPayload {
        provenance = provenance == null ? Provenance.UNKNOWN : provenance;
        batchSize = provenance == Provenance.EXECUTION ? Math.max(0, batchSize) : 0;
        // Row counts only apply to successful executions; negative counts are dropped.
        if (provenance != Provenance.EXECUTION
                || failed
                || rowCount != null && rowCount < 0) {
            rowCount = null;
        }
    }

    /** Payload with no row count. */
    public SqlPayload(
            String sql,
            String callSite,
            String dataSource,
            boolean failed,
            ApplicationFrames frames,
            RequestPhase phase,
            long completedNanos,
            long codePathStamp,
            Provenance provenance,
            int batchSize) {
        this(
                sql,
                callSite,
                dataSource,
                failed,
                frames,
                phase,
                completedNanos,
                codePathStamp,
                provenance,
                batchSize,
                null);
    }

    public SqlPayload(
            String sql,
            String callSite,
            String dataSource,
            boolean failed,
            ApplicationFrames frames,
            RequestPhase phase,
            long completedNanos,
            long codePathStamp,
            Provenance provenance) {
        // With no explicit batch size, an execution counts as one statement. Any other provenance,
        // including null, gets 0.
        this(
                sql,
                callSite,
                dataSource,
                failed,
                frames,
                phase,
                completedNanos,
                codePathStamp,
                provenance,
                provenance == Provenance.EXECUTION ? 1 : 0,
                null);
    }

    public SqlPayload(
            String sql,
            String callSite,
            String dataSource,
            boolean failed,
            ApplicationFrames frames,
            RequestPhase phase,
            long completedNanos,
            long codePathStamp) {
        // The shorter forms assume the statement executed, so they report provenance EXECUTION
        // with batchSize 1.
        this(sql, callSite, dataSource, failed, frames, phase, completedNanos, codePathStamp, Provenance.EXECUTION);
    }

    public SqlPayload(
            String sql,
            String callSite,
            String dataSource,
            boolean failed,
            ApplicationFrames frames,
            RequestPhase phase,
            long completedNanos) {
        // With no stamp given, the code-path stamp is 0.
        this(sql, callSite, dataSource, failed, frames, phase, completedNanos, 0L);
    }

    public SqlPayload(String sql, String callSite, String dataSource, boolean failed, ApplicationFrames frames) {
        // With no phase known, completion is -1, meaning unknown.
        this(sql, callSite, dataSource, failed, frames, null, -1L);
    }

    public SqlPayload(String sql, String callSite, String dataSource, boolean failed) {
        this(sql, callSite, dataSource, failed, null);
    }

    /**
     * Whether this record proves a SQL statement actually executed.
     *
     * @return {@code true} only for an execution observation
     */
    public boolean executed() {
        return this.provenance == Provenance.EXECUTION;
    }

    /**
     * Resolves the call site, deriving it from the captured frames when not stored directly.
     *
     * @return the call site, or {@code null}
     */
    public String callSite() {
        // A stored call site wins, and frames are consulted only when the call site is null.
        if (this.callSite != null || this.frames == null) {
            return this.callSite;
        }
        return this.frames.callSite();
    }

    @Override
    public boolean equals(Object other) {
        // Equality uses the resolved callSite() rather than the field. A payload with an explicit
        // call site equals one that derives the same value from equal frames.
        return this == other
                || other instanceof SqlPayload that
                        && this.failed == that.failed
                        && this.completedNanos == that.completedNanos
                        && this.codePathStamp == that.codePathStamp
                        && Objects.equals(this.sql, that.sql)
                        && Objects.equals(this.callSite(), that.callSite())
                        && Objects.equals(this.dataSource, that.dataSource)
                        && Objects.equals(this.frames, that.frames)
                        && this.phase == that.phase
                        && this.provenance == that.provenance
                        && this.batchSize == that.batchSize
                        && Objects.equals(this.rowCount, that.rowCount);
    }

    @Override
    public int hashCode() {
        // This must match equals, so it also hashes the resolved call site.
        return Objects.hash(
                this.sql,
                this.callSite(),
                this.dataSource,
                this.failed,
                this.frames,
                this.phase,
                this.completedNanos,
                this.codePathStamp,
                this.provenance,
                this.batchSize,
                this.rowCount);
    }

    @Override
    public String toString() {
        return "SqlPayload[sql=" + this.sql + ", callSite=" + this.callSite() + ", dataSource=" + this.dataSource
                + ", failed=" + this.failed + ", frames=" + this.frames + ", phase=" + this.phase
                + ", completedNanos=" + this.completedNanos + ", codePathStamp=" + this.codePathStamp
                + ", provenance=" + this.provenance + ", batchSize=" + this.batchSize
                + ", rowCount=" + this.rowCount + "]";
    }

    /**
     * Copy of this payload with the given row count.
     *
     * @param observedRowCount the row count
     * @return the payload carrying it
     */
    public SqlPayload withRowCount(Long observedRowCount) {
        // The copy goes through the canonical constructor. The count is dropped again when the
        // record is not a successful execution or the count is negative.
        return new SqlPayload(
                this.sql,
                this.callSite,
                this.dataSource,
                this.failed,
                this.frames,
                this.phase,
                this.completedNanos,
                this.codePathStamp,
                this.provenance,
                this.batchSize,
                observedRowCount);
    }

    @Override
    public RuntimeEventPayload interned(JournalDictionary dictionary) {
        // Only SQL that SqlShapes reports as shareable goes through the dictionary; other text is
        // kept as is. The call site is stored already resolved from frames.
        return new SqlPayload(
                SqlShapes.shareable(this.sql) ? dictionary.shared(this.sql) : this.sql,
                dictionary.shared(this.callSite()),
                dictionary.shared(this.dataSource),
                this.failed,
                ApplicationFrames.interned(this.frames, dictionary),
                this.phase,
                this.completedNanos,
                this.codePathStamp,
                this.provenance,
                this.batchSize,
                this.rowCount);
    }

    @Override
    public int estimatedBytes() {
        // A null dictionary gives the plain estimate, as the interface contract specifies.
        return this.estimatedBytes(null);
    }

    @Override
    public int estimatedBytes(JournalDictionary dictionary) {
        // The base is 64 bytes, plus 16 when a boxed row count is held. Each string is counted
        // through the dictionary, and frames add their own estimate.
        return 64 + (this.rowCount == null ? 0 : 16) + JournalDictionary.retained(dictionary, this.sql)
                + JournalDictionary.retained(dictionary, this.callSite())
                + JournalDictionary.retained(dictionary, this.dataSource)
                + (this.frames == null ? 0 : this.frames.estimatedBytes());
    }
}
