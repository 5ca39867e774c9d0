/*
 * Declares a JSON node accessor offering navigation by field name or array index, type tests,
 * scalar conversions, property listing and pretty-printed output.
 */
package io.github.bratevio.bootui.spi.agent;

import java.util.List;
import java.util.Map;

/** Read-only view of a JSON tree node. */
public interface AgentJson {
    /**
     * Returns another node, so calls can be chained through nested objects and arrays.
     */
    AgentJson get(String name);

    AgentJson get(int index);

    boolean isNull();

    boolean isArray();

    boolean isObject();

    boolean isString();

    boolean isBoolean();

    int size();

    boolean canConvertToLong();

    String asString();

    long asLong();

    boolean asBoolean();

    List<Map.Entry<String, AgentJson>> properties();

    String toPrettyString();
}
