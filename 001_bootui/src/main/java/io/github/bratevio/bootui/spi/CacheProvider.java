package io.github.bratevio.bootui.spi;

import java.util.List;
import java.util.Optional;

/**
 * Provides the application cache inventory and, when an adapter supports it, cache eviction controls.
 */
public interface CacheProvider {
	boolean available();

	/**
	 * Eviction has its own flag and reason, separate from availability; evict names both manager
	 * and cache.
	 */
	boolean clearEnabled();

	List<CacheManagerSnapshot> managers();

	CacheOperationDiscovery operations();

	Optional<String> clearUnavailableReason();

	boolean evict(String managerName, String cacheName);
}
