/*
 * Classifies a status code as a client error when it lies within 400–499 inclusive.
 */
package io.github.bratevio.bootui.engine.mcp;

public final class McpToolClientExceptions {

  private McpToolClientExceptions() {}

  public static boolean isClientError(int status) {
    return status >= 400 && status <= 499;
  }
}
