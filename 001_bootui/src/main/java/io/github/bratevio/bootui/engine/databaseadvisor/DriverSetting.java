package io.github.bratevio.bootui.engine.databaseadvisor;

/**
 * A driver setting's configured value, and where in the configuration it was read from.
 *
 * <p>A setting whose datasource-level value cannot be settled is kept, but marked
 * {@link State#CONFLICTING}.
 *
 * @param value the configured value as spelled
 * @param source where the value was read from
 * @param state whether the datasource-level value is trustworthy
 */
record DriverSetting(String value, Source source, State state) {

    enum Source {
        /**
         * URL covers host-scoped URL values as well as plain ones.
         */
        URL,
        POOL
    }

    enum State {

        KNOWN,

        /** No deterministic datasource-level value exists for the setting. */
        CONFLICTING
    }

    boolean conflicting() {
        return state == State.CONFLICTING;
    }

    String label() {
        // The label is inserted into finding sentences after "configured in the".
        return source == Source.URL ? "JDBC URL" : "pool driver properties";
    }
}
