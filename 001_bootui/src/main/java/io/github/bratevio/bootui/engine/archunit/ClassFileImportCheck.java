/*
 * An ArchUnit import option that opens each class resource, reads only its first eight bytes, and
 * admits it when the magic number matches, the major version is at least 45, and ASM's ClassReader
 * accepts that version. Each rejection is tallied by failure kind in instance state, and up to
 * four unsupported major versions are kept for the report. Because includes() only returns false,
 * verify() must be called after the import to turn any tallies into an
 * IncompleteClassImportException.
 */
package io.github.bratevio.bootui.engine.archunit;

import com.tngtech.archunit.core.importer.ImportOption;
import com.tngtech.archunit.core.importer.Location;
import com.tngtech.archunit.thirdparty.org.objectweb.asm.ClassReader;
import com.tngtech.archunit.thirdparty.org.objectweb.asm.ClassWriter;
import com.tngtech.archunit.thirdparty.org.objectweb.asm.Opcodes;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Import option that rejects class resources with unreadable, truncated, malformed, or unsupported
 * headers, counting them so {@link #verify()} can fail the import.
 */
final class ClassFileImportCheck implements ImportOption {

  private static final int HEADER_BYTES = 8;
  private static final int MAX_REPORTED_VERSIONS = 4;

  private final Map<Failure, Long> failures = new EnumMap<>(Failure.class);
  private final Set<Integer> unsupportedVersions = new LinkedHashSet<>();
  /**
   * Bytes 4 to 7 of this probe are overwritten on every includes call, so they hold the version of
   * the most recently checked resource.
   */
  private final byte[] versionProbe;
  private long checked;

  ClassFileImportCheck() {
    // With flags 0 and no members, the probe has the standard header layout: magic, then minor and
    // major version at bytes 4 to 7.
    ClassWriter writer = new ClassWriter(0);
    writer.visit(Opcodes.V17, Opcodes.ACC_PUBLIC, "BootUiHeaderProbe", null, "java/lang/Object", null);
    versionProbe = writer.toByteArray();
  }

  @Override
  public boolean includes(Location location) {
    checked++;
    try {
      URLConnection connection = location.asURI().toURL().openConnection();
      connection.setUseCaches(false);
      byte[] header;
      try (InputStream input = connection.getInputStream()) {
        header = input.readNBytes(HEADER_BYTES);
      }
      if (header.length != HEADER_BYTES) {
        return reject(Failure.TRUNCATED_HEADER);
      }
      if ((header[0] & 0xFF) != 0xCA
          || (header[1] & 0xFF) != 0xFE
          || (header[2] & 0xFF) != 0xBA
          || (header[3] & 0xFF) != 0xBE) {
        return reject(Failure.INVALID_HEADER);
      }
      // Big-endian unsigned read, e.g. bytes 0x00 and 0x3D give 61.
      int majorVersion = ((header[6] & 0xFF) << 8) | (header[7] & 0xFF);
      // 45 is the lowest valid class-file major version.
      if (majorVersion < 45) {
        return reject(Failure.INVALID_HEADER);
      }
      // Copy the real minor and major version into the minimal probe class, so ClassReader's own
      // version check decides whether this version is supported.
      System.arraycopy(header, 4, versionProbe, 4, 4);
      try {
        // The ClassReader constructor checks the major version and throws IllegalArgumentException
        // for one it cannot read.
        new ClassReader(versionProbe);
        return true;
      } catch (IllegalArgumentException unsupported) {
        // Once four distinct versions are kept, later ones are still counted as failures but not
        // listed.
        if (unsupportedVersions.size() < MAX_REPORTED_VERSIONS) {
          unsupportedVersions.add(majorVersion);
        }
        return reject(Failure.UNSUPPORTED_VERSION);
      }
    } catch (IOException | RuntimeException | LinkageError ignored) {
      // Failures to convert the URI, open the connection or read the stream all count as
      // unreadable.
      return reject(Failure.UNREADABLE_RESOURCE);
    }
  }

  void verify() {
    if (failures.isEmpty()) {
      return;
    }
    long totalFailures = failures.values().stream().mapToLong(Long::longValue).sum();
    StringBuilder message =
        new StringBuilder("Application bytecode import incomplete: ")
            .append(totalFailures)
            .append(" of ")
            .append(checked)
            .append(" class resources rejected (");
    failures.forEach(
        (failure, count) ->
            message.append(failure.description).append(": ").append(count).append("; "));
    // Drops the trailing "; " after the last entry; the early return above guarantees at least one
    // entry, e.g. "(invalid class-file header: 2)".
    message.setLength(message.length() - 2);
    message.append(").");
    if (!unsupportedVersions.isEmpty()) {
      message
          .append(" Unsupported class-file major versions (up to ")
          .append(MAX_REPORTED_VERSIONS)
          .append(" shown): ")
          .append(unsupportedVersions)
          .append('.');
    }
    message.append(
        " Recompile the application or use a BootUI/ArchUnit version that supports its bytecode.");
    throw new IncompleteClassImportException(message.toString());
  }

  private boolean reject(Failure failure) {
    // The first rejection of a kind stores 1, and each later one adds 1.
    failures.merge(failure, 1L, Long::sum);
    return false;
  }

  private enum Failure {
    TRUNCATED_HEADER("truncated class-file header"),
    INVALID_HEADER("invalid class-file header"),
    UNSUPPORTED_VERSION("unsupported class-file version"),
    UNREADABLE_RESOURCE("unreadable class resource");

    private final String description;

    Failure(String description) {
      this.description = description;
    }
  }
}
