package io.github.bratevio.bootui.spi;

/**
 * Container-neutral exposure of the local HTTP port.
 */
@FunctionalInterface
public interface ServerPortSupplier {
	/** TCP port of the running HTTP server. */
	int localServerPort();
}
