package io.github.bratevio.bootui.spi.agent;

import java.io.IOException;
import java.nio.file.Path;

/** Parses JSON input into an {@link AgentJson} tree. */
public interface AgentJsonParser {
    AgentJson parseTree(Path file) throws IOException;

    /**
     * Declares no checked exception, unlike parseTree, because its input is an in-memory string.
     */
    AgentJson parseLine(String line);
}
