package io.github.bratevio.bootui.engine.archunit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tngtech.archunit.core.domain.JavaClasses;
import io.github.bratevio.bootui.engine.archunit.fixture.PetOwner;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ArchUnitClassImportsTest {

  @Test
  void importsTheClassesOfAPackage() {
    JavaClasses classes = ArchUnitClassImports.importPackages(List.of(PetOwner.class.getPackageName()));
    assertTrue(classes.contain(PetOwner.class));
  }

  @Test
  void failsClosedOnAMalformedClassResource(@TempDir Path root) throws Exception {
    Path pkg = Files.createDirectories(root.resolve("broken/pkg"));
    Files.write(pkg.resolve("Good.class"), new byte[] {(byte) 0xCA, (byte) 0xFE, (byte) 0xBA, (byte) 0xBE, 0, 0, 0, 61});
    Files.write(pkg.resolve("Bad.class"), new byte[] {1, 2, 3});
    Thread thread = Thread.currentThread();
    ClassLoader previous = thread.getContextClassLoader();
    try (URLClassLoader loader = new URLClassLoader(new URL[] {root.toUri().toURL()}, previous)) {
      thread.setContextClassLoader(loader);
      IllegalStateException failure = assertThrows(IllegalStateException.class,
          () -> ArchUnitClassImports.importPackages(List.of("broken.pkg")));
      assertTrue(failure.getMessage().contains("1 of 2 class resources rejected (truncated class-file header: 1)"),
          failure.getMessage());
      assertEquals("Import failed. " + failure.getMessage(), ArchUnitClassImports.failureMessage("Import failed.", failure));
      assertEquals("Import failed.", ArchUnitClassImports.failureMessage("Import failed.", new RuntimeException("x")));
    } finally {
      thread.setContextClassLoader(previous);
    }
  }
}
