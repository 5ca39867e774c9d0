/*
 * Install outcome for one item: installed flag, status, message and path.
 */
package io.github.bratevio.bootui.core.dto;

public record GraalVmInstallResultDto(boolean installed, String status, String message, String path) {}
