/*
 * One workflow run: id, workflow id, titles, trigger event, status, conclusion, branch, actor,
 * link and timing. The boxed Long fields can be null, so a run may lack a number, timestamps or a
 * duration.
 */
package io.github.bratevio.bootui.core.dto;

public record GitHubWorkflowRunDto(
        long id,
        Long workflowId,
        String name,
        String displayTitle,
        Long runNumber,
        String event,
        String status,
        String conclusion,
        String branch,
        String actor,
        String htmlUrl,
        Long createdAt,
        Long updatedAt,
        Long durationMillis) {}
