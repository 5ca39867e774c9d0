/*
 * Wraps MCP tools so their results reflect low-footprint mode, and builds the three tools that
 * query, enable and disable that mode. decorate refuses a fixed set of recording-resume tools
 * while the mode is active. For tools whose catalog panel is "overview" or appears in
 * PANEL_COMPONENTS, it wraps the payload in a Result naming the relevant components, their
 * failures and a hint. PANEL_COMPONENTS is the shared table read by affected, classifiedComponents
 * and annotate.
 */
package io.github.bratevio.bootui.engine.mcp;

import io.github.bratevio.bootui.core.dto.LowFootprintStatus;
import io.github.bratevio.bootui.core.dto.SuspendedComponentDto;
import io.github.bratevio.bootui.engine.memory.LowFootprintService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

public final class McpLowFootprint {
    /**
     * Used both as the text of the 409 refusal for blocked tools and as the hint when relevant
     * capture is paused.
     */
    public static final String RESUME_HINT =
            "Recording is held by low-footprint mode, not a quiet application. Call "
                    + "disable_low_footprint (bootui low-footprint disable) to resume; "
                    + "cleared data is gone. Native statistics and Java-agent "
                    + "instrumentation may still run.";

    /**
     * These names are refused with 409 while the mode is active; the active check and the call
     * both run inside a block synchronized on the service object.
     */
    private static final Set<String> BLOCKED = Set.of(
            "resume_sql_trace_recording", "resume_transaction_recording", "resume_rest_client_recording", "start_method_probe");
    /**
     * Maps a catalog panel id to the component ids whose suspension matters to it; runtime-journal
     * and telemetry serve several panels. "overview" is not listed because annotate treats it as
     * matching every component.
     */
    private static final Map<String, Set<String>> PANEL_COMPONENTS = Map.ofEntries(
            Map.entry("activity", Set.of("runtime-journal", "live-activity")),
            Map.entry("runtime-insights", Set.of("runtime-journal", "resource-sampler", "gc-events")),
            Map.entry("exceptions", Set.of("exceptions")),
            Map.entry("security-logs", Set.of("security-events")),
            Map.entry("sql-trace", Set.of("sql-trace")),
            Map.entry("transactions", Set.of("transactions")),
            Map.entry("rest-client-trace", Set.of("rest-client-trace")),
            Map.entry("http-exchanges", Set.of("http-exchanges")),
            Map.entry("traces", Set.of("telemetry")),
            Map.entry("ai", Set.of("telemetry")),
            Map.entry("log-tail", Set.of("log-tail")),
            Map.entry("email", Set.of("email")),
            Map.entry("kafka", Set.of("kafka")),
            Map.entry("rabbitmq", Set.of("rabbit")),
            Map.entry("jms", Set.of("jms")),
            Map.entry("websockets", Set.of("websockets")),
            Map.entry("cache", Set.of("cache")),
            Map.entry("scheduled", Set.of("scheduled")),
            Map.entry("fault-tolerance", Set.of("fault-tolerance")),
            Map.entry("code-paths", Set.of("runtime-journal")),
            Map.entry("code-inventory", Set.of("runtime-journal")),
            Map.entry("side-effects", Set.of("runtime-journal")),
            Map.entry("threads", Set.of("thread-analysis")));

    private McpLowFootprint() {
    }

    /**
     * capturePaused repeats the "paused" entry of the lowFootprint map.
     */
    public record Result(Object payload, Map<String, Object> lowFootprint, boolean capturePaused) {
    }

    /**
     * Unknown tool names yield false, because the catalog lookup is empty.
     */
    public static boolean affected(String tool) {
        if (tool.equals("get_threads") || tool.equals("get_method_probe") || tool.equals("start_method_probe")) {
            return false;
        } else {
            return McpToolCatalog.byName(tool).map(entry -> entry.panelId().equals("overview")
                    || PANEL_COMPONENTS.containsKey(entry.panelId())).orElse(false);
        }
    }

    /**
     * Gives every mapped component plus three ids tied to no panel, returned as an immutable set.
     */
    public static Set<String> classifiedComponents() {
        var ids = new HashSet<>(Set.of("idle-buffers", "RequestCorrelationRegistry", "SecurityEventCorrelationRegistry"));
        PANEL_COMPONENTS.values().forEach(ids::addAll);
        return Set.copyOf(ids);
    }

    /**
     * Tools come in this order: get, enable, disable.
     */
    public static List<McpTool> tools(LowFootprintService service, McpToolCatalog.Stack stack) {
        return List.of(
                control("get_low_footprint", stack, arguments -> service.status()),
                control("enable_low_footprint", stack,
                        arguments -> McpControlAcks.lowFootprint("enabled", service.enable())),
                control("disable_low_footprint", stack,
                        arguments -> McpControlAcks.lowFootprint("disabled", service.disable())));
    }

    private static McpTool control(String name, McpToolCatalog.Stack stack, Function<McpArguments, Object> handler) {
        var entry = McpToolCatalog.require(name, stack);
        // Only the description depends on the stack; schema, panel and action come from the
        // catalog entry.
        return new McpTool(name, stack == McpToolCatalog.Stack.QUARKUS ? McpToolDescriptions.quarkus(name)
                : McpToolDescriptions.spring(name),
                entry.schema(), entry.panelId(), entry.action(), handler);
    }

    /**
     * Keeps the tool's metadata and replaces only its handler.
     */
    public static McpTool decorate(McpTool tool, LowFootprintService service) {
        return new McpTool(tool.name(), tool.description(), tool.schema(), tool.panelId(), tool.action(),
                arguments -> {
                    if (BLOCKED.contains(tool.name())) {
                        synchronized (service) {
                            if (service.active()) {
                                throw new McpToolClientException(409, "Cannot run " + tool.name() + ". " + RESUME_HINT);
                            }
                            return tool.invoke(arguments);
                        }
                    }
                    // Unaffected tools never read service state.
                    if (!affected(tool.name())) {
                        return tool.invoke(arguments);
                    }
                    // A request can enter capture before a concurrent disable changes
                    // state, so a status seen before the call still counts.
                    var beforeStatus = activeStatus(service);
                    var payload = tool.invoke(arguments);
                    // A status seen before the call wins even if the mode is disabled meanwhile;
                    // otherwise the status is read again, so an enable during the call is still
                    // reported.
                    var status = beforeStatus != null ? beforeStatus : activeStatus(service);
                    // The bare payload is returned only when the mode was inactive both before and
                    // after the call.
                    if (status == null) {
                        return payload;
                    }
                    return annotate(tool, payload, status);
                });
    }

    /**
     * Checks the active flag, then confirms it against the full snapshot; null means either check
     * found the mode inactive, which covers a change between the two reads.
     */
    private static LowFootprintStatus activeStatus(LowFootprintService service) {
        if (!service.active()) {
            return null;
        }
        var status = service.status();
        return status.active() ? status : null;
    }

    private static Object annotate(McpTool tool, Object payload, LowFootprintStatus status) {
        // An unmapped panel gets an empty set, so its components only count when the panel is
        // "overview".
        var ids = PANEL_COMPONENTS.getOrDefault(tool.panelId(), Set.of());
        var relevant = status.components().stream()
                .filter(component -> tool.panelId().equals("overview") || ids.contains(component.id())).toList();
        // Example: a kafka tool while only sql-trace is suspended has no relevant component and
        // returns its payload unwrapped. Overview is always annotated, even with no components.
        if (relevant.isEmpty() && !tool.panelId().equals("overview")) {
            return payload;
        }
        var thread = tool.panelId().equals("threads");
        // Threads never report paused, since bounded thread captures stay available. Example: the
        // exceptions panel with "exceptions" suspended gives paused true and RESUME_HINT as the
        // hint.
        var paused = !thread && relevant.stream().anyMatch(SuspendedComponentDto::suspended);
        var low = new LinkedHashMap<String, Object>();
        low.put("active", true);
        low.put("paused", paused);
        low.put("sinceEpochMillis", status.sinceEpochMillis());
        low.put("components", relevant.stream().map(SuspendedComponentDto::id).toList());
        var warnings = new ArrayList<String>();
        // Each relevant component with a failure adds a warning of the form "id: failure".
        relevant.stream().filter(component -> component.failure() != null)
                .forEach(component -> warnings.add(component.id() + ": " + component.failure()));
        if (status.agentAttached()) {
            warnings.add("The BootUI Java agent is attached and keeps instrumenting your application; low-footprint "
                    + "mode does not pause it. For better results, run these panels without the agent.");
        }
        low.put("warnings", List.copyOf(warnings));
        // The hint is chosen in order: the threads message, then RESUME_HINT when paused, then a
        // caution that capture is not known to be paused.
        low.put("hint", thread
                ? "Explicit bounded thread captures and finite observations remain available in low-footprint mode."
                : paused ? RESUME_HINT
                : "Low-footprint mode is active, but relevant capture is not known to be paused. Inspect warnings and get_low_footprint before relying on capture.");
        return new Result(payload, Collections.unmodifiableMap(low), paused);
    }
}
