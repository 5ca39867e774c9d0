/*
 * Attachment metadata: file name, content type and nullable size in bytes.
 */
package io.github.bratevio.bootui.core.dto;

public record EmailAttachmentDto(String filename, String contentType, Long sizeBytes) {}
