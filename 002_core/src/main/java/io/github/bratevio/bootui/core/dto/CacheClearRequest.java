/*
 * Cache clear request naming a manager and a cache, with nullable all and confirm flags.
 */
package io.github.bratevio.bootui.core.dto;

public record CacheClearRequest(String managerName, String cacheName, Boolean all, Boolean confirm) {}
