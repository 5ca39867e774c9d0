package io.github.bratevio.bootui.core.dto;

/**
 * One page of a longer list: where it starts, how many it may hold, how many match in all, and
 * whether more follow.
 */
public record PageDto(int offset, int limit, int total, boolean hasMore) {}
