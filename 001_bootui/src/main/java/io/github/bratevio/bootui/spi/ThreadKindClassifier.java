package io.github.bratevio.bootui.spi;

/**
 * Classifies the thread running the current invocation.
 */
@FunctionalInterface
public interface ThreadKindClassifier {
	/**
	 * Classifies the calling thread, so the result depends on where it is invoked.
	 */
	ThreadKind current();
}
