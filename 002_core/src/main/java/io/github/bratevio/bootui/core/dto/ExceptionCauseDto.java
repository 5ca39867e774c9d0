package io.github.bratevio.bootui.core.dto;

import java.util.List;

/** A cause in the exception chain; {@code commonFrames} counts the frames shared with the enclosing trace. */
public record ExceptionCauseDto(
        String exceptionClassName, String message, List<ExceptionFrameDto> frames, int commonFrames) {}
