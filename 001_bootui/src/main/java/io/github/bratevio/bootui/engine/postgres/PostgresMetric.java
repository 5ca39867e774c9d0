package io.github.bratevio.bootui.engine.postgres;

/** One named Postgres metric with its numeric value and rendered text. */
record PostgresMetric(String name, Double value, String rendered) {}
