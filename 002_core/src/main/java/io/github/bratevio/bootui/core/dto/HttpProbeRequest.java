package io.github.bratevio.bootui.core.dto;

import java.util.Map;

/**
 * Request descriptor for the HTTP probe: method, path, body and headers.
 */
public record HttpProbeRequest(
        String method, String path, String body, Map<String, String> headers) {}
