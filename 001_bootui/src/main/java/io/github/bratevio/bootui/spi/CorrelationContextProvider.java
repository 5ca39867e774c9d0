package io.github.bratevio.bootui.spi;

/**
 * Supplies the <em>current</em> in-process per-request correlation context on the thread that is
 * currently serving.
 */
@FunctionalInterface
public interface CorrelationContextProvider {
	/**
	 * Reads the calling thread's context, so call it on the serving thread.
	 */
	CorrelationContext current();
}
