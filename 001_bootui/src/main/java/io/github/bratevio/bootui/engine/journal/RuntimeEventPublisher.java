package io.github.bratevio.bootui.engine.journal;

/**
 * Hook an instrumented component implements to receive the {@link RuntimeEventSink} it
 * publishes into.
 */
public interface RuntimeEventPublisher {

    /**
     * Wires the sink the component publishes into.
     *
     * @param sink event sink
     */
    void setRuntimeEventSink(RuntimeEventSink sink);
}
