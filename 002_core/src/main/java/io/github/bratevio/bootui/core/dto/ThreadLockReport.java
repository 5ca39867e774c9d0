package io.github.bratevio.bootui.core.dto;

import java.util.List;

/** The threads of one capture that wait for the same lock as the selected observation, and its owner. */
public record ThreadLockReport(
        String captureId,
        String observationId,
        String lockName,
        String activity,
        CapturedThreadDto owner,
        List<ThreadLockWaiterDto> waiters,
        PageDto page,
        List<String> notes) {}
