/*
 * A labelled issue count with a display tone.
 */
package io.github.bratevio.bootui.core.dto;

public record GitHubIssueBucketDto(String label, int count, String tone) {}
