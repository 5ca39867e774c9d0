/*
 * Flyway action request naming the target bean, with a nullable confirm flag.
 */
package io.github.bratevio.bootui.core.dto;

public record FlywayActionRequest(String beanName, Boolean confirm) {}
