package io.github.bratevio.bootui.core.dto;

/** A container port and the host port it is mapped to. */
public record DevServicePortDto(Integer containerPort, Integer hostPort, String protocol) {}
