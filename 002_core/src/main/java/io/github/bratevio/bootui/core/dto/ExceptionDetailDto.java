/*
 * Full exception view combining the group summary, its rendered frames, the cause chain and the
 * captured occurrences.
 */
package io.github.bratevio.bootui.core.dto;

import java.util.List;

public record ExceptionDetailDto(
        ExceptionGroupDto group,
        List<ExceptionFrameDto> frames,
        List<ExceptionCauseDto> causes,
        List<ExceptionOccurrenceDto> occurrences) {}
