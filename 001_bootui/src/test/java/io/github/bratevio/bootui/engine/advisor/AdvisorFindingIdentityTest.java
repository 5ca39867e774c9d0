package io.github.bratevio.bootui.engine.advisor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class AdvisorFindingIdentityTest {

    @Test
    void encodesPartsAndCutsOverLongIdentities() {
        String identity = AdvisorFindingIdentity.of("v1", "com.acme.Pets|x", "café 100%");
        assertEquals("v1:com.acme.Pets%7Cx|caf%C3%A9%20100%25", identity);
        assertEquals("v1", AdvisorFindingIdentity.version(identity));
        assertEquals("com.acme.Pets%7Cx", AdvisorFindingIdentity.scope(identity));
        assertThrows(IllegalArgumentException.class, () -> AdvisorFindingIdentity.of("1", "a"));

        String longer = AdvisorFindingIdentity.of("v1", "a".repeat(300));
        String other = AdvisorFindingIdentity.of("v1", "a".repeat(301));
        assertEquals(197, longer.length());
        assertTrue(longer.startsWith("v1:" + "a".repeat(177) + "~"));
        assertTrue(AdvisorFindingIdentity.VALID.matcher(longer).matches());
        assertNotEquals(longer, other);
    }
}
