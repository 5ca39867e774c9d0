/*
 * Categories that the thread running an invocation can be sorted into.
 */
package io.github.bratevio.bootui.spi;

public enum ThreadKind {
	WORKER,
	VIRTUAL_THREAD,
	EVENT_LOOP,
	REACTOR_SCHEDULER,
	OTHER
}
