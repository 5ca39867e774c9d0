package io.github.bratevio.bootui.core.dto;

import java.util.List;

/**
 * A cache manager and its caches, for the Cache API.
 */
public record CacheManagerDto(String name, String type, boolean noOp, List<CacheDto> caches) {}
