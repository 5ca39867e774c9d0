package io.github.bratevio.bootui.engine.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.bratevio.bootui.engine.correlation.RunIdentity;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InstanceLeaseTest {

	@Test
	void writesAnOwnerOnlyLeaseForTheCurrentProcess(@TempDir Path home) throws Exception {
		RunIdentity run = new RunIdentity("run-1", 1_700_000_000_000L);
		InstanceLease lease = InstanceLease.forCurrentProcess(run, " pets ", "spring", "http://LOCALHOST:8080/", null);
		Path file = lease.writeTo(home.resolve("instances"));

		assertEquals(home.resolve("instances").resolve(RunIdentity.instanceId() + ".json"), file);
		assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(file)));
		assertEquals("rwx------", PosixFilePermissions.toString(Files.getPosixFilePermissions(file.getParent())));
		String json = Files.readString(file);
		assertTrue(json.contains("\"pid\": " + ProcessHandle.current().pid() + ","), json);
		assertTrue(json.contains("\"appName\": \"pets\""), json);
		assertTrue(json.contains("\"baseUrl\": \"http://localhost:8080\""), json);
		assertTrue(json.contains("\"apiPath\": \"/bootui/api\""), json);
		assertEquals("/ctx/bootui/api", InstanceLease.composeApiPath(null, "ctx/", "/"));
		assertEquals("/ctx/tools/api", InstanceLease.composeApiPath("tools//api/", "/ctx"));

		assertThrows(IllegalArgumentException.class,
				() -> InstanceLease.forCurrentProcess(run, "pets", "spring", "http://example.com:8080", null));
		assertThrows(IllegalArgumentException.class,
				() -> InstanceLease.forCurrentProcess(run, "pets", "spring", "http://localhost", null));
		assertThrows(IllegalArgumentException.class,
				() -> InstanceLease.forCurrentProcess(new RunIdentity("../x", 1L), "pets", "spring", "http://[::1]:1", null));
	}
}
