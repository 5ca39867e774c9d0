/*
 * Credential status: source, authenticated flag, login, and scopes held as one string.
 */
package io.github.bratevio.bootui.core.dto;

public record GitHubCredentialDto(String source, boolean authenticated, String login, String scopes) {}
