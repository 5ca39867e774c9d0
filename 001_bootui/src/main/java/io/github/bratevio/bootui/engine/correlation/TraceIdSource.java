package io.github.bratevio.bootui.engine.correlation;

/** Supplies the presently correlated trace identifier. */
@FunctionalInterface
public interface TraceIdSource {
	/** Returns the current trace identifier. */
	String currentTraceId();
}
