package io.github.bratevio.bootui.core.dto;

/**
 * Entry counts of generated GraalVM Native Image metadata.
 */
public record GraalVmMetadataSummaryDto(int reflectionEntries, int serializationEntries, int resourceEntries) {}
