/*
 * One histogram row: rank, class name, instance count and total bytes.
 */
package io.github.bratevio.bootui.core.dto;

public record HeapClassHistogramEntryDto(int rank, String className, long instances, long bytes) {}
