package io.github.bratevio.bootui.core.dto;

/**
 * A single rendered stack frame. {@code applicationFrame} marks frames that belong to application code.
 */
public record ExceptionFrameDto(
        String declaringClass,
        String methodName,
        String fileName,
        Integer lineNumber,
        boolean applicationFrame) {}
