package io.github.bratevio.bootui.core.dto;

/**
 * Paging metadata for the Activity Monitor: whether the feed is persistent, and the cursor for the next page.
 */
public record ActivityPageInfo(boolean persistent, String nextCursor, boolean hasMore) {}
