/*
 * Checks ArchiveNames: jarFileName takes the last segment after either kind of slash and gives
 * null for a folder, and matches accepts the artifact-version name ignoring case, with a
 * classifier such as -tests allowed.
 */
package io.github.bratevio.bootui.engine.vulnerabilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ArchiveNamesTest {

    @Test
    void matchesTheArchiveOfOneArtifactVersion() {
        assertEquals("core-1.2.jar", ArchiveNames.jarFileName("C:\\libs/lib\\core-1.2.jar"));
        assertNull(ArchiveNames.jarFileName("target/classes/"));
        assertTrue(ArchiveNames.matches("core-1.2.jar", "core", "1.2"));
        assertTrue(ArchiveNames.matches("CORE-1.2-tests.jar", "core", "1.2"));
        // A qualifier such as -rc1, a different version, or a blank version does not match.
        assertFalse(ArchiveNames.matches("core-1.2-rc1.jar", "core", "1.2"));
        assertFalse(ArchiveNames.matches("core-1.3.jar", "core", "1.2"));
        assertFalse(ArchiveNames.matches("core-1.2.jar", "core", " "));
    }
}
