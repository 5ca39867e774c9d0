/*
 * Generated Dockerfile content with whether and where it can be installed.
 */
package io.github.bratevio.bootui.core.dto;

public record GraalVmDockerfileDto(String content, boolean installable, String installPath) {}
