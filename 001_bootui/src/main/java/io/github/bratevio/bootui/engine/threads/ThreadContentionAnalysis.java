/*
 * Turns one thread capture into a paged list of findings: a deadlock finding from the capture
 * summary, one contended-lock finding per lock and owner, and wait chains traced through lock
 * owners. The lock findings and chains rest on acquiring, which accepts only rows blocked or
 * waiting on a named lock with a known owner; ThreadDumpService uses the same test to label a
 * row's activity. Findings keep the order deadlock, locks, chains before PagedList cuts the page.
 */
package io.github.bratevio.bootui.engine.threads;

import io.github.bratevio.bootui.core.dto.CapturedThreadDto;
import io.github.bratevio.bootui.core.dto.ThreadAnalysisReport;
import io.github.bratevio.bootui.core.dto.ThreadCaptureSummary;
import io.github.bratevio.bootui.core.dto.ThreadDto;
import io.github.bratevio.bootui.core.dto.ThreadLockWaiterDto;
import io.github.bratevio.bootui.engine.support.PagedList;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Findings about lock contention in one capture: deadlocks, contended locks and wait chains. */
final class ThreadContentionAnalysis {

    /** Bounds how far a wait chain is followed. */
    private static final int MAX_CHAIN = 16;

    /**
     * The Thread.State names in which a thread can be waiting on a lock; RUNNABLE, NEW and
     * TERMINATED are excluded.
     */
    private static final Set<String> WAITING_STATES = Set.of("BLOCKED", "WAITING", "TIMED_WAITING");

    private ThreadContentionAnalysis() {}

    static ThreadAnalysisReport analyze(
            ThreadCaptureSummary summary, List<CapturedThreadDto> rows, Integer offset, int limit) {
        List<ThreadAnalysisReport.Finding> findings = new ArrayList<>();
        if (summary.deadlockDetected()) {
            findings.add(new ThreadAnalysisReport.Finding("DEADLOCK",
                    summary.deadlockedThreadIds().size() + " threads are deadlocked, each waiting for a lock"
                            + " another of them holds.",
                    summary.deadlockedThreadIds()));
        }
        Map<Long, CapturedThreadDto> rowsByThread = new LinkedHashMap<>();
        // Indexes every row, waiting or not, so a chain can step from an owner id to that owner's
        // own row; a repeated id keeps the last row.
        rows.forEach(row -> rowsByThread.put(row.thread().id(), row));
        // Waiters grouped by the lock and its owner, most waiters first.
        List<CapturedThreadDto> waiting = rows.stream().filter(ThreadContentionAnalysis::supported).toList();
        Map<String, List<CapturedThreadDto>> waitersByLock = new LinkedHashMap<>();
        // The key joins the lock name and the owner id, so one lock seen with two owners forms two
        // groups.
        waiting.forEach(row -> waitersByLock
                .computeIfAbsent(row.thread().lockName() + " " + row.thread().lockOwnerId(), key -> new ArrayList<>())
                .add(row));
        // Stream sorting is stable, so groups of equal size stay in the order in which their first
        // waiter appeared.
        waitersByLock.values().stream()
                .sorted(Comparator.comparingInt((List<CapturedThreadDto> waiters) -> waiters.size()).reversed())
                .forEach(waiters -> {
                    ThreadDto first = waiters.get(0).thread();
                    // The owner comes first in the id list, followed by the waiters in row order.
                    List<Long> threadIds = new ArrayList<>(List.of(first.lockOwnerId()));
                    waiters.forEach(waiter -> threadIds.add(waiter.thread().id()));
                    findings.add(new ThreadAnalysisReport.Finding("CONTENDED_LOCK",
                            waiters.size() + " thread(s) wait for " + first.lockName() + " held by thread "
                                    + first.lockOwnerId() + ".",
                            threadIds));
                });
        // A chain starts at a waiter no other thread waits for and follows each lock's owner.
        Set<Long> awaited = new HashSet<>();
        waiting.forEach(row -> awaited.add(row.thread().lockOwnerId()));
        for (CapturedThreadDto row : waiting) {
            // A waiter that is some other waiter's lock owner lies inside a chain rather than at
            // its head, so it is skipped; this also keeps a pure deadlock cycle from starting a
            // chain.
            if (awaited.contains(row.thread().id())) {
                continue;
            }
            List<Long> chain = new ArrayList<>(List.of(row.thread().id()));
            CapturedThreadDto current = row;
            // The walk stops when the owner has no row in the capture, when the owner is not
            // itself waiting, when the chain reaches 16 ids, or when the owner is already in the
            // chain, which closes a cycle.
            while (current != null && supported(current) && chain.size() < MAX_CHAIN
                    && !chain.contains(current.thread().lockOwnerId())) {
                chain.add(current.thread().lockOwnerId());
                current = rowsByThread.get(current.thread().lockOwnerId());
            }
            // Two ids are a single wait, which the contended-lock finding already shows. Example:
            // thread 1 waits on 2, which waits on 3, which runs; the chain is [1, 2, 3] and reads
            // as a chain of 2 lock owners.
            if (chain.size() > 2) {
                findings.add(new ThreadAnalysisReport.Finding("WAIT_CHAIN",
                        "Thread " + chain.get(0) + " waits through a chain of " + (chain.size() - 1)
                                + " lock owners.",
                        chain));
            }
        }
        var page = PagedList.from(findings, offset, limit);
        return new ThreadAnalysisReport(summary.id(), page.items(), page.page());
    }

    /** The waiting row with its lock's owner resolved within the capture. */
    static ThreadLockWaiterDto wait(CapturedThreadDto row, Map<Long, CapturedThreadDto> rowsByThread) {
        // The owner resolves to null when the row names no owner or when the owner is outside the
        // capture.
        Long owner = row.thread().lockOwnerId();
        return new ThreadLockWaiterDto(row, owner == null ? null : rowsByThread.get(owner));
    }

    /** Whether the row shows a thread waiting to acquire a lock that another thread owns. */
    static boolean supported(CapturedThreadDto row) {
        return acquiring(row.thread());
    }

    static boolean acquiring(ThreadDto thread) {
        return thread.lockName() != null
                && thread.lockOwnerId() != null
                && WAITING_STATES.contains(thread.state());
    }
}
