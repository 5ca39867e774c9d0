package io.github.bratevio.bootui.core.dto;

import java.util.List;

/**
 * One thread in a retained capture, under the observation id {@code captureId:threadId}, with its
 * family, activity and the locks it owns.
 */
public record CapturedThreadDto(
        String observationId,
        ThreadDto thread,
        String family,
        String activity,
        boolean stackTruncated,
        boolean ownershipComplete,
        List<String> ownedLocks) {}
