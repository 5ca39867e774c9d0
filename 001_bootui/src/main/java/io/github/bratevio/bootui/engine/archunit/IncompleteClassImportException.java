package io.github.bratevio.bootui.engine.archunit;

/** Raised when an application contains class resources this ArchUnit version cannot safely analyse. */
final class IncompleteClassImportException extends IllegalStateException {

  /**
   * Carries the full report built by verify, which failureMessage passes on to the user.
   */
  IncompleteClassImportException(String message) {
    super(message);
  }
}
