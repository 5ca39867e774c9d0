package io.github.bratevio.bootui.spi;

/**
 * Contract for BootUI components that can reclaim CPU and memory when the developer leaves.
 *
 * <p>Components that poll or otherwise spend resources in the background implement this:
 * {@link #suspendForIdle()} stops background work once the dashboard is idle, and
 * {@link #resumeFromIdle()} restarts it when the developer returns.
 *
 * <p>Implementations must make both methods cheap and idempotent, and must never drop retained
 * diagnostic data.
 */
public interface IdleReclaimable {

	/** Stop background/polling work while the dashboard is idle. */
	void suspendForIdle();

	/** Resume background/polling work after the developer returns to the dashboard. */
	void resumeFromIdle();
}
