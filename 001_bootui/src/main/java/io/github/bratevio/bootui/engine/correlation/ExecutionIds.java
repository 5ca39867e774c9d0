package io.github.bratevio.bootui.engine.correlation;

/** Correlation identifiers that BootUI itself issues. */
public final class ExecutionIds {

	public static final String TASK_PREFIX = "task-";
	public static final String ASYNC_PREFIX = "async-";

	private ExecutionIds() {}

	public static String nextTask() {
		// The prefix is followed by 16 random hex digits, so uniqueness is probable but not
		// guaranteed.
		return TASK_PREFIX + RequestIds.next();
	}

	public static String nextAsync() {
		return ASYNC_PREFIX + RequestIds.next();
	}

	/** Whether {@code executionId} carries the BootUI-issued async correlation prefix. */
	public static boolean isAsync(String executionId) {
		// A null id is neither async nor task.
		return executionId != null && executionId.startsWith(ASYNC_PREFIX);
	}

	public static boolean isTask(String executionId) {
		return executionId != null && executionId.startsWith(TASK_PREFIX);
	}
}
