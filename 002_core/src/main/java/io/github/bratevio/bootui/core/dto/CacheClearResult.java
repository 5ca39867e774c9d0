/*
 * Cache clear outcome: status, message, the number of caches cleared and their names.
 */
package io.github.bratevio.bootui.core.dto;

import java.util.List;

public record CacheClearResult(String status, String message, int clearedCaches, List<String> caches) {}
