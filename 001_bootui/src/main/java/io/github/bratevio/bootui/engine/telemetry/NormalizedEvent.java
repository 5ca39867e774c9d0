package io.github.bratevio.bootui.engine.telemetry;

import java.util.Map;

/// A normalized span event with a time offset.
public record NormalizedEvent(String name, long timeOffsetNanos, Map<String, AttributeValue> attributes) {}
