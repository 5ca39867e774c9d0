package io.github.bratevio.bootui.engine.compatibility;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class PlatformCompatibilityTest {

	@Test
	void springAndQuarkusVersionsGiveTheirFindings() {
		assertEquals(List.of(), PlatformCompatibility.spring("4.0.1", "7.0.2", true));
		List<PlatformCompatibility.Finding> old = PlatformCompatibility.spring("3.5.0", "6.2.1", true);
		assertEquals("BOOTUI-COMPAT-001", old.get(0).id());
		assertEquals(PlatformCompatibility.Severity.ERROR, old.get(0).severity());
		assertEquals("BOOTUI-COMPAT-001", PlatformCompatibility.spring("4.0.0", "7.0.0", false).get(0).id());
		assertEquals("BOOTUI-COMPAT-002", PlatformCompatibility.spring("5.0.0", "7.0.0", true).get(0).id());
		assertEquals("BOOTUI-COMPAT-003", PlatformCompatibility.spring("4", "7.0.0", true).get(0).id());

		assertEquals(List.of(), PlatformCompatibility.quarkus("3.33.0"));
		assertEquals("BOOTUI-COMPAT-010", PlatformCompatibility.quarkus("3.32.9").get(0).id());
		assertEquals("BOOTUI-COMPAT-011", PlatformCompatibility.quarkus(null).get(0).id());
		assertEquals("BOOTUI-COMPAT-012", PlatformCompatibility.quarkus("4.0.0").get(0).id());
	}
}
