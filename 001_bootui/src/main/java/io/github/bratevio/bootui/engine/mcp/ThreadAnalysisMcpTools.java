/*
 * Builds the thread-analysis MCP tools for one stack. Each tool pairs a catalog entry and a
 * Quarkus or Spring description with a handler that forwards McpArguments to the shared
 * ThreadAnalysisService, always with offset 0 and a limit capped at 1000. A
 * ThreadAnalysisException with a 4xx status becomes an McpToolClientException.
 */
package io.github.bratevio.bootui.engine.mcp;

import io.github.bratevio.bootui.engine.threads.ThreadAnalysisException;
import io.github.bratevio.bootui.engine.threads.ThreadAnalysisService;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

public final class ThreadAnalysisMcpTools {

  private ThreadAnalysisMcpTools() {}

  public static List<McpTool> tools(ThreadAnalysisService service, McpToolCatalog.Stack stack) {
    return List.of(
        tool("capture_thread_snapshot", stack, arguments -> service.capture()),
        tool(
            "get_thread_snapshots", stack, arguments -> service.list(limit(arguments))),
        tool(
            "get_thread_analysis",
            stack,
            arguments -> service.analysis(arguments.id(), 0, limit(arguments))),
        tool("get_thread_detail", stack, arguments -> service.thread(arguments.id())),
        tool(
            "clear_thread_snapshots",
            stack,
            arguments -> Map.of("clearedCaptures", service.clear())),
        tool("start_thread_observation", stack, arguments -> service.observe()),
        tool(
            "get_thread_observation",
            stack,
            arguments ->
                service.observation(arguments.id(), 0, limit(arguments))),
        tool(
            "cancel_thread_observation",
            stack,
            arguments -> {
              // The observation is read after the cancel, so the reply shows its post-cancel state
              // using the same capped limit.
              service.cancel(arguments.id());
              return service.observation(arguments.id(), 0, limit(arguments));
            }));
  }

  private static int limit(McpArguments args) {
    // Only the upper bound is enforced: 5000 becomes 1000 and 20 stays 20, while any value below
    // 1000, including a negative one, passes through unchanged.
    return Math.min(1000, args.limit());
  }

  private static McpTool tool(
      String name,
      McpToolCatalog.Stack stack,
      Function<McpArguments, Object> handler) {
    McpToolCatalog.Entry entry = McpToolCatalog.require(name, stack);
    // Any stack other than QUARKUS gets the Spring wording.
    String description =
        stack == McpToolCatalog.Stack.QUARKUS
            ? McpToolDescriptions.quarkus(name)
            : McpToolDescriptions.spring(name);
    return new McpTool(
        name,
        description,
        entry.schema(),
        entry.panelId(),
        entry.action(),
        arguments -> {
          // Only ThreadAnalysisException is caught here, so other runtime exceptions from a
          // handler propagate untouched.
          try {
            return handler.apply(arguments);
          } catch (ThreadAnalysisException e) {
            // 4xx failures are reported to the MCP client; anything else propagates
            if (!McpToolClientExceptions.isClientError(e.status())) {
              throw e;
            }
            throw new McpToolClientException(e.status(), e.getMessage());
          }
        });
  }
}
