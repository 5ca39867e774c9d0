/*
 * Lists the three supported application stacks, each with a display label.
 */
package io.github.bratevio.bootui.engine.insights;

/** The application stacks the engine models. */
public enum InsightsStack {
  SPRING_MVC("Spring MVC"),
  SPRING_WEBFLUX("Spring WebFlux"),
  QUARKUS("Quarkus");

  private final String label;

  InsightsStack(String label) {
    this.label = label;
  }

  public String label() {
    return label;
  }
}
