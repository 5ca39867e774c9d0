/*
 * Combined install outcome with an overall flag, status and message, plus separate results for the
 * metadata and the dockerfile.
 */
package io.github.bratevio.bootui.core.dto;

public record GraalVmInstallAllResultDto(
        boolean installed,
        String status,
        String message,
        GraalVmInstallResultDto metadata,
        GraalVmInstallResultDto dockerfile) {}
