/*
 * A named Liquibase target paired with the reason updates to it are disabled.
 */
package io.github.bratevio.bootui.spi;

public record LiquibaseTarget(String name, String updateDisabledReason) {
}
