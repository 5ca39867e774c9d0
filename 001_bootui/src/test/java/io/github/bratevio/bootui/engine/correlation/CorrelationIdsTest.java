package io.github.bratevio.bootui.engine.correlation;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.bratevio.bootui.engine.web.RequestSlowThreshold;

import org.junit.jupiter.api.Test;

class CorrelationIdsTest {

	@Test
	void issuesIdsAndClassifiesSlowRequests() {
		assertTrue(RequestIds.next().matches("[0-9a-f]{16}"));
		String task = ExecutionIds.nextTask();
		assertTrue(task.matches("task-[0-9a-f]{16}") && ExecutionIds.isTask(task) && !ExecutionIds.isAsync(task));
		assertTrue(ExecutionIds.isAsync(ExecutionIds.nextAsync()));
		assertFalse(ExecutionIds.isTask(null));

		assertTrue(RequestSlowThreshold.isSlow(1000L, RequestSlowThreshold.DEFAULT_MILLIS));
		assertFalse(RequestSlowThreshold.isSlow(999L, 1000));
		assertFalse(RequestSlowThreshold.isSlow(5000L, 0));
		assertFalse(RequestSlowThreshold.isSlow(null, 1000));
		assertTrue(RequestSlowThreshold.isFailedOrSlow(503, null, 0));
		assertFalse(RequestSlowThreshold.isFailedOrSlow(404, 10L, 1000));
	}
}
