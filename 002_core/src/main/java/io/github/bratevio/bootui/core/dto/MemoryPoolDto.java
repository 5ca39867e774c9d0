/*
 * One memory pool's used, committed and max bytes, with usage as an integer percent.
 */
package io.github.bratevio.bootui.core.dto;

public record MemoryPoolDto(String name, long usedBytes, long committedBytes, long maxBytes, int usedPercent) {}
