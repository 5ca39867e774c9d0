/*
 * Install outcome for one file: installed flag, status, message and path.
 */
package io.github.bratevio.bootui.core.dto;

public record CracInstallResultDto(boolean installed, String status, String message, String path) {}
