package io.github.bratevio.bootui.core.dto;

import java.util.List;

/** A filtered page of one capture's threads, and how many of BootUI's own threads it hides. */
public record ThreadCapturePage(
        String captureId, List<CapturedThreadDto> threads, PageDto page, int hiddenBootUiThreads) {}
