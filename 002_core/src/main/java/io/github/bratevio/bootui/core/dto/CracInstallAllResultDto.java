/*
 * Combined install outcome with an overall flag, status and message, plus separate results for the
 * dockerfile and the entrypoint.
 */
package io.github.bratevio.bootui.core.dto;

public record CracInstallAllResultDto(
        boolean installed,
        String status,
        String message,
        CracInstallResultDto dockerfile,
        CracInstallResultDto entrypoint) {}
