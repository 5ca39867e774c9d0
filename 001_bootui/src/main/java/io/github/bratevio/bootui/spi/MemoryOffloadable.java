package io.github.bratevio.bootui.spi;

/**
 * Contract for BootUI panels that can flush their retained diagnostic data on demand.
 *
 * <p>{@link #offloadRetainedData()} discards the retained data and returns an estimate of the bytes
 * freed (zero when nothing was retained).
 *
 * <p>Implementations must be cheap, idempotent, and must never affect the monitored application's
 * behavior.
 */
public interface MemoryOffloadable {

	/** Stable panel identifier the offload endpoint addresses. */
	String offloadId();

	/** Human label for status messages. */
	String offloadLabel();

	/**
	 * Discards the retained diagnostic data.
	 *
	 * @return an estimate of the bytes released, or {@code 0} when nothing was retained
	 */
	long offloadRetainedData();
}
