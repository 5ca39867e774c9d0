package io.github.bratevio.bootui.spi;

import java.util.List;

/**
 * Contract for components that schedule recurring background work, so the low-footprint switch can
 * suspend that work and later resume it.
 */
public interface LowFootprintSuspendable {

	/** Stable identifier shown in the low-footprint status. */
	String suspendId();

	/** Human label shown in the low-footprint status. */
	String suspendLabel();

	/** Suspend the recurring work. Must be idempotent. */
	void suspendForLowFootprint();

	/** Resume the recurring work. */
	void resumeFromLowFootprint();

	/**
	 * The addressable parts behind {@link #suspendId()} (default: the contributor itself). A contributor driving
	 * several background loops overrides this so each loop can be suspended on its own.
	 */
	default List<LowFootprintSuspendable> suspendableParts() {
		// By default the contributor is its own single part, so it suspends as one unit;
		// overriders return one entry per loop.
		return List.of(this);
	}
}
