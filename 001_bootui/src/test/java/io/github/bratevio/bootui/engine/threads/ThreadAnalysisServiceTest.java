/*
 * Exercises one ThreadAnalysisService built over a ThreadDumpService, the default capture
 * settings, a fixed run identity and two anonymous policies. The policies read the mutable fields
 * exposure and enabled on every call, so a test can change what the service is allowed to do
 * between two calls. The deadlock test starts two blocked daemon threads, takes one capture, and
 * reads that capture id back through threads, lock, analysis and export. The other tests run a
 * timed observation, map bad input to HTTP-style statuses through assertStatus, and check which
 * captures survive policy changes, clear and close.
 */
package io.github.bratevio.bootui.engine.threads;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.bratevio.bootui.core.ValueExposure;
import io.github.bratevio.bootui.core.dto.CapturedThreadDto;
import io.github.bratevio.bootui.core.dto.ThreadAnalysisReport;
import io.github.bratevio.bootui.core.dto.ThreadCaptureArtifact;
import io.github.bratevio.bootui.core.dto.ThreadCaptureSummary;
import io.github.bratevio.bootui.core.dto.ThreadComparisonDto;
import io.github.bratevio.bootui.core.dto.ThreadLockReport;
import io.github.bratevio.bootui.core.dto.ThreadObservationReport;
import io.github.bratevio.bootui.engine.correlation.RunIdentity;
import io.github.bratevio.bootui.spi.ExposurePolicy;
import io.github.bratevio.bootui.spi.McpPanelPolicy;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.function.Function;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class ThreadAnalysisServiceTest {

    /**
     * Returned by exposurePolicy.valueExposure on every call; policiesControlTheRetainedEvidence
     * switches it to METADATA_ONLY and back to FULL.
     */
    private ValueExposure exposure = ValueExposure.FULL;
    /**
     * Answer of panelPolicy.isEnabled for every panel id; setting it to false makes the service
     * refuse calls with status 403.
     */
    private boolean enabled = true;

    private final ExposurePolicy exposurePolicy = new ExposurePolicy() {
        @Override
        public ValueExposure valueExposure() {
            return exposure;
        }

        @Override
        public boolean maskSecrets() {
            return false;
        }
    };

    private final McpPanelPolicy panelPolicy = new McpPanelPolicy() {
        @Override
        public boolean isEnabled(String panelId) {
            return enabled;
        }

        @Override
        public String disabledReason(String panelId) {
            return "Threads panel is disabled.";
        }

        @Override
        public boolean isReadOnly(String panelId) {
            return false;
        }

        @Override
        public String readOnlyReason(String panelId) {
            return "read-only";
        }
    };

    private final ThreadCaptureSettings settings = ThreadCaptureSettings.defaults();

    /**
     * The same settings object and exposurePolicy go to both the dump service and the analysis
     * service, so both see the same limits and the same exposure.
     */
    private final ThreadAnalysisService service = new ThreadAnalysisService(
            new ThreadDumpService(settings, exposurePolicy), settings,
            new RunIdentity("run-1", System.currentTimeMillis()), exposurePolicy, panelPolicy, () -> false);

    @Test
    void capturesAndAnalysesADeadlock() throws Exception {
        // deadlock() returns only once both threads are BLOCKED, so the capture taken next already
        // shows the deadlock.
        Thread[] pair = deadlock();
        long first = pair[0].getId();
        long second = pair[1].getId();

        ThreadCaptureSummary summary = service.capture();
        assertTrue(summary.deadlockDetected());
        assertTrue(summary.deadlockedThreadIds().containsAll(List.of(first, second)));

        // Filters on family "pets-deadlock", which covers both threads, and on state BLOCKED, then
        // sorts by id ascending with offset 0 and limit 10; the expected order assumes first has
        // the lower id.
        List<CapturedThreadDto> blocked = service.threads(summary.id(), "pets-deadlock", "BLOCKED", "id", "asc", 0, 10)
                .threads();
        assertEquals(List.of(first, second), blocked.stream().map(row -> row.thread().id()).toList());
        assertEquals("pets-deadlock", blocked.get(0).family());
        assertEquals("LOCK_ACQUISITION", blocked.get(0).activity());

        // first holds left and waits for right, which second holds, so second is the owner and the
        // waiter row pairs first with second; the two nulls are left to the service's defaults.
        ThreadLockReport lock = service.lock(summary.id(), blocked.get(0).observationId(), null, null);
        assertEquals(second, lock.owner().thread().id());
        assertEquals(first, lock.waiters().get(0).waiter().thread().id());
        assertEquals(second, lock.waiters().get(0).owner().thread().id());

        ThreadAnalysisReport analysis = service.analysis(summary.id(), null, null);
        ThreadAnalysisReport.Finding deadlock = analysis.findings().get(0);
        assertEquals("DEADLOCK", deadlock.kind());
        assertTrue(deadlock.threadIds().containsAll(List.of(first, second)));
        // In the CONTENDED_LOCK finding the owner's id comes before the waiter's, so the list
        // reads [second, first].
        assertTrue(analysis.findings().stream().anyMatch(finding -> finding.kind().equals("CONTENDED_LOCK")
                && finding.threadIds().equals(List.of(second, first))));

        ThreadCaptureArtifact artifact = service.export(summary.id());
        assertEquals(summary, artifact.summary());
        // blocked.get(1) is second's row, so the exported row for second must equal what thread()
        // returns for that observation id.
        assertEquals(service.thread(blocked.get(1).observationId()),
                artifact.threads().stream().filter(row -> row.thread().id() == second).findFirst().orElseThrow());
    }

    @Test
    void observesTimedSamplesAndComparesThem() throws Exception {
        // The observation starts in the background: observe returns at once with status RUNNING,
        // and its samples arrive later.
        ThreadObservationReport started = service.observe(2, 1_000L);
        assertEquals("RUNNING", started.status());
        ThreadObservationReport report = started;
        // Polls every 100 ms for at most 100 rounds, about ten seconds, and stops as soon as the
        // status leaves RUNNING.
        for (int wait = 0; wait < 100 && report.status().equals("RUNNING"); wait++) {
            Thread.sleep(100);
            report = service.observation(started.id(), null, null);
        }
        assertEquals("COMPLETED", report.status());
        assertEquals(2, report.completedSamples());
        assertEquals(2, report.captureIds().size());
        // The test's own thread is alive during both samples, so its comparison row must exist and
        // hold two observations.
        ThreadComparisonDto main = report.comparisons().stream()
                .filter(row -> row.threadName().equals(Thread.currentThread().getName()))
                .findFirst().orElseThrow();
        assertEquals(2, main.observations());
        assertTrue(main.lastObservedAt() > main.firstObservedAt());
        // The CPU delta may be null when the JVM reports no CPU time; when it is present, the
        // wall-clock delta must be positive.
        assertTrue(main.cpuDeltaNanos() == null || main.wallDeltaNanos() > 0);
        assertThrows(ThreadAnalysisException.class, () -> service.observe(1, 1_000L));

        // Cancelling right after starting may finish at once or only be requested, so either
        // status passes, and the status is the failure message.
        ThreadObservationReport cancelled = service.cancel(service.observe(2, 1_000L).id());
        assertTrue(Set.of("CANCELLED", "CANCEL_REQUESTED").contains(cancelled.status()), cancelled.status());
    }

    @Test
    void refusesUnknownIdsAndBadArguments() {
        String id = service.capture().id();
        // A well-formed but unknown capture id gives 409 on threads, while an unknown observation
        // id gives 404.
        assertStatus(409, () -> service.threads(UUID.randomUUID().toString(), null, null, null, null, null, null));
        assertStatus(404, () -> service.thread(id + ":999999999"));
        assertStatus(404, () -> service.observation(UUID.randomUUID().toString(), null, null));
        // Malformed input gives 400: an id that is not a UUID, an unknown state such as SLEEPING,
        // an unknown sort or direction, a negative offset, or a non-numeric thread id in an
        // observation id.
        assertStatus(400, () -> service.threads("not-an-id", null, null, null, null, null, null));
        assertStatus(400, () -> service.threads(id, null, "SLEEPING", null, null, null, null));
        assertStatus(400, () -> service.threads(id, null, null, "cpu", "up", null, null));
        assertStatus(400, () -> service.analysis(id, -1, null));
        assertStatus(400, () -> service.lock(id, id + ":x", 0, 10));
    }

    @Test
    void policiesControlTheRetainedEvidence() {
        service.capture();
        service.capture();
        assertEquals(2, service.list(null).captures().size());
        // clear returns how many captures it removed, here the two just taken.
        assertEquals(2, service.clear());
        assertEquals(List.of(), service.list(null).captures());

        exposure = ValueExposure.METADATA_ONLY;
        // Under METADATA_ONLY, captured rows carry no stack lines, so they cannot be compared by
        // stack.
        String hidden = service.capture().id();
        List<CapturedThreadDto> rows = service.threads(hidden, null, null, null, null, null, null).threads();
        assertTrue(rows.stream().allMatch(row -> row.thread().stackTrace().isEmpty()));
        assertFalse(ThreadSnapshot.hasComparableStack(rows.get(0)));

        exposure = ValueExposure.FULL;
        // The capture taken under METADATA_ONLY is no longer listed once exposure is FULL again.
        assertEquals(List.of(), service.list(null).captures());
        service.capture();
        enabled = false;
        // While the panel is disabled, list is refused with 403; after re-enabling, the capture
        // taken just before is not listed either.
        assertStatus(403, () -> service.list(null));
        enabled = true;
        assertEquals(List.of(), service.list(null).captures());
        service.close();
        // After close, a new capture is refused with 503.
        assertStatus(503, service::capture);
    }

    private static void assertStatus(int status, Executable call) {
        // Fails unless the call throws ThreadAnalysisException, then compares that exception's
        // status with the expected one.
        assertEquals(status, assertThrows(ThreadAnalysisException.class, call).status());
    }

    /** Two daemon threads that each hold one monitor and wait for the other's. */
    private static Thread[] deadlock() throws InterruptedException {
        Object left = new Object();
        Object right = new Object();
        // Each thread counts down once after taking its first monitor and then waits, so neither
        // reaches for its second monitor until both hold their first; without the latch, one
        // thread could take both monitors and no deadlock would form.
        CountDownLatch holding = new CountDownLatch(2);
        Function<Object[], Runnable> lockBoth = locks -> () -> {
            synchronized (locks[0]) {
                holding.countDown();
                try {
                    holding.await();
                } catch (InterruptedException e) {
                    // On interrupt the thread leaves and releases its first monitor, which ends
                    // the deadlock.
                    return;
                }
                synchronized (locks[1]) {
                    // This second countDown is reached only if the deadlock never forms.
                    holding.countDown();
                }
            }
        };
        Thread first = new Thread(lockBoth.apply(new Object[] {left, right}), "pets-deadlock-1");
        // The opposite order of the two monitors is what makes each thread wait for the other.
        Thread second = new Thread(lockBoth.apply(new Object[] {right, left}), "pets-deadlock-2");
        for (Thread thread : List.of(first, second)) {
            // Daemon threads cannot keep the JVM alive, although they stay blocked for good.
            thread.setDaemon(true);
            thread.start();
        }
        // Waits until both threads are BLOCKED; if they never block, this loop never ends.
        while (first.getState() != Thread.State.BLOCKED || second.getState() != Thread.State.BLOCKED) {
            Thread.sleep(10);
        }
        return new Thread[] {first, second};
    }
}
