package io.github.bratevio.bootui.engine.crac;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class ClassFileCracImporterTest {

	@Test
	void importsThroughTheSharedImporter() {
		assertTrue(new ClassFileCracImporter().importPackages(List.of(getClass().getPackageName()))
				.contain(ClassFileCracImporterTest.class));
	}
}
