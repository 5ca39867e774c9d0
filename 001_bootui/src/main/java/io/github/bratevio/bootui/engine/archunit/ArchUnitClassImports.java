package io.github.bratevio.bootui.engine.archunit;

import com.tngtech.archunit.ArchConfiguration;
import com.tngtech.archunit.core.domain.JavaClasses;
import com.tngtech.archunit.core.importer.ClassFileImporter;

import java.util.List;
import java.util.function.Function;

/**
 * Shared fail-closed ArchUnit import policy for BootUI engines.
 *
 * <p>BootUI wraps ArchUnit's class-file importer with an explicit header check so malformed,
 * truncated, or unsupported class files fail the import instead of being silently omitted. During
 * the import a thread-local class resolver is installed that only opens class URIs which can be
 * converted to URLs.
 */
public final class ArchUnitClassImports {

  private ArchUnitClassImports() {}

  /**
   * Only an IncompleteClassImportException adds its own message, which holds the rejection counts
   * and versions. Any other error yields just the fallback text.
   */
  public static String failureMessage(String fallbackMessage, Throwable error) {
    return error instanceof IncompleteClassImportException
        ? fallbackMessage + " " + error.getMessage()
        : fallbackMessage;
  }

  public static JavaClasses importPackages(List<String> basePackages) {
    return importPackages(
        basePackages,
        packages -> {
          ClassFileImportCheck importCheck = new ClassFileImportCheck();
          JavaClasses classes =
              new ClassFileImporter().withImportOption(importCheck).importPackages(packages);
          // This runs after the whole import, so every rejected resource is counted first and all
          // of them are reported in one exception. Without it, rejected classes would just be
          // missing from the result.
          importCheck.verify();
          return classes;
        });
  }

  static JavaClasses importPackages(
      List<String> basePackages, Function<List<String>, JavaClasses> importer) {
    // The resolver is set only for this thread's scope, so other threads and later imports keep
    // their own configuration.
    return ArchConfiguration.withThreadLocalScope(
        configuration -> {
          configuration.setClassResolver(OpenableLocationClassResolver.class);
          // The resolver is built through its no-argument constructor, so no arguments are passed.
          configuration.setClassResolverArguments();
          return importer.apply(basePackages);
        });
  }
}
