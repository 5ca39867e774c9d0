/*
 * A workflow with its id, name, path, state, link and latest run.
 */
package io.github.bratevio.bootui.core.dto;

public record GitHubWorkflowDto(
        long id, String name, String path, String state, String htmlUrl, GitHubWorkflowRunDto latestRun) {}
