package io.github.bratevio.bootui.core.dto;

/**
 * A generated CRaC file, with whether and where it can be installed.
 */
public record CracGeneratedFileDto(
        String name, String content, boolean installable, String installPath) {}
