/*
 * A heap dump file: name, size in bytes, creation time in epoch milliseconds and a live flag.
 */
package io.github.bratevio.bootui.core.dto;

public record HeapDumpFileDto(String name, long sizeBytes, long createdAtEpochMs, boolean live) {}
