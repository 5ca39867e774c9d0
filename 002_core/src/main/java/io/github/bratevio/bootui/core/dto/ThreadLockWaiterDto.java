package io.github.bratevio.bootui.core.dto;

/** A thread waiting for a lock, and the lock's owner in the same capture (null when not found). */
public record ThreadLockWaiterDto(CapturedThreadDto waiter, CapturedThreadDto owner) {}
