package io.github.bratevio.bootui.engine.cache;

/**
 * A single observed operation on a cache.
 */
public enum CacheActivityOperation {
	/**
	 * Reordering constants changes their ordinal values.
	 */
	HIT,
	MISS,
	PUT,
	EVICT,
	CLEAR
}
