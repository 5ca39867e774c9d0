/*
 * Reports an action refused while another held the slot: SingleFlightAction throws it, and callers
 * read both operation names back through the accessors to build their reply.
 */
package io.github.bratevio.bootui.engine.action;

/// Thrown when an action is refused because another one is already in progress. It carries the
/// refused operation and the one that is running, as `core.dto.ActionBusyResult` reports them.
public final class ActionBusyException extends RuntimeException {

    private final String operation;
    private final String activeOperation;

    public ActionBusyException(String operation, String activeOperation) {
        // The message names both operations, which may be the same name when one operation is
        // requested twice.
        super("Action " + operation + " was refused because " + activeOperation + " is already in progress.");
        this.operation = operation;
        this.activeOperation = activeOperation;
    }

    public String operation() {
        return operation;
    }

    public String activeOperation() {
        return activeOperation;
    }
}
