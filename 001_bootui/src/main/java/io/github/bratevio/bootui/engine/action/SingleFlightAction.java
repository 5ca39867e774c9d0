/*
 * Guards work with one atomic slot holding the running operation's name: run claims the slot,
 * calls the supplier on the caller's thread and frees the slot afterwards.
 */
package io.github.bratevio.bootui.engine.action;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

/// Runs one action at a time. A call made while another action runs is refused with
/// [ActionBusyException]; it is neither queued nor given the running action's result.
public final class SingleFlightAction {

    private final AtomicReference<String> active = new AtomicReference<>();

    public <T> T run(String operation, Supplier<T> action) {
        if (!active.compareAndSet(null, operation)) {
            throw new ActionBusyException(operation, active.get());
        }
        try {
            return action.get();
        } finally {
            // The slot is freed even when the supplier throws, so a failed action does not block
            // later ones.
            active.set(null);
        }
    }
}
