package io.github.bratevio.bootui.core.dto;

import java.util.List;

/**
 * One thread as read from the JVM: its state, stack lines, the lock it waits on with that lock's
 * owner, and its CPU time (null where the JVM gives none).
 */
public record ThreadDto(
        long id,
        String name,
        String state,
        List<String> stackTrace,
        String lockName,
        Long lockOwnerId,
        Long cpuTimeMillis) {}
