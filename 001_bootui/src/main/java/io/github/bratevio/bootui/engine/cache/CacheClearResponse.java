/*
 * Pairs a numeric status with the CacheClearResult body for the caller.
 */
package io.github.bratevio.bootui.engine.cache;

import io.github.bratevio.bootui.core.dto.CacheClearResult;

public record CacheClearResponse(int status, CacheClearResult body) {
}
