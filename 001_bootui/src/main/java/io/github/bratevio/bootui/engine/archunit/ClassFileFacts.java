package io.github.bratevio.bootui.engine.archunit;

import com.tngtech.archunit.thirdparty.org.objectweb.asm.AnnotationVisitor;
import com.tngtech.archunit.thirdparty.org.objectweb.asm.ClassReader;
import com.tngtech.archunit.thirdparty.org.objectweb.asm.ClassVisitor;
import com.tngtech.archunit.thirdparty.org.objectweb.asm.FieldVisitor;
import com.tngtech.archunit.thirdparty.org.objectweb.asm.MethodVisitor;
import com.tngtech.archunit.thirdparty.org.objectweb.asm.Opcodes;
import com.tngtech.archunit.thirdparty.org.objectweb.asm.TypePath;
import com.tngtech.archunit.thirdparty.org.objectweb.asm.TypeReference;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Small defensive ASM accessor for class-file facts.
 *
 * <p>Reads attributes such as {@code SourceFile}, {@code SourceDebugExtension}, method parameter
 * names and type-use annotations directly from the class bytes. Every reader is best effort: a
 * missing, malformed, oversized, or unparseable class yields no facts.
 */
public record ClassFileFacts(String sourceFile, String sourceMap) {

  // Bounds memory against a pathological entry sized to exhaust the heap.
  static final int MAX_CLASS_BYTES = 4 * 1024 * 1024;

  /**
   * @param classFile the URI of the class-file resource (jar entry or file)
   */
  public static Optional<ClassFileFacts> read(URI classFile) {
    // A null location yields no facts rather than an exception.
    if (classFile == null) {
      return Optional.empty();
    }
    try {
      URLConnection connection = classFile.toURL().openConnection();
      // Do not cache or pin the underlying jar handles.
      connection.setUseCaches(false);
      try (InputStream input = connection.getInputStream()) {
        // Bound the read so an oversized entry is refused rather than fully buffered.
        byte[] data = input.readNBytes(MAX_CLASS_BYTES + 1);
        // Reading one byte past the limit tells "at the limit" from "over it". A 4,194,304-byte
        // class is parsed, but a 4,194,305-byte one yields no facts.
        if (data.length > MAX_CLASS_BYTES) {
          return Optional.empty();
        }
        return Optional.of(parse(data));
      }
    } catch (IOException | RuntimeException | LinkageError ignored) {
      // Invalid locations and corrupt entries degrade to no facts.
      return Optional.empty();
    }
  }

  /**
   * Read facts from a class-file stream. The caller owns and closes {@code input}; this helper only
   * reads from it. Oversized streams are refused, never fully buffered, matching {@link #read(URI)}.
   */
  public static Optional<ClassFileFacts> read(InputStream input) {
    if (input == null) {
      return Optional.empty();
    }
    try {
      byte[] data = input.readNBytes(MAX_CLASS_BYTES + 1);
      if (data.length > MAX_CLASS_BYTES) {
        return Optional.empty();
      }
      return Optional.of(parse(data));
    } catch (IOException | RuntimeException | LinkageError ignored) {
      return Optional.empty();
    }
  }

  /**
   * Parses a class-file byte array into these facts (package-private for tests). Method code and
   * frames are skipped, and class initializers are never executed.
   */
  static ClassFileFacts parse(byte[] classBytes) {
    // The anonymous visitor cannot assign locals, so it writes into this array. Index 0 is
    // SourceFile and index 1 is SourceDebugExtension. Both stay null when visitSource is never
    // called.
    String[] slot = new String[2];
    new ClassReader(classBytes)
        .accept(
            new ClassVisitor(Opcodes.ASM9) {
              @Override
              public void visitSource(String source, String debug) {
                slot[0] = source;
                slot[1] = debug;
              }
            },
            ClassReader.SKIP_CODE | ClassReader.SKIP_FRAMES);
    return new ClassFileFacts(slot[0], slot[1]);
  }

  /**
   * Parameter names stored when the application compiler was invoked with {@code -parameters}, keyed
   * by {@code name + descriptor}. Method code and frames are skipped. A method contributes an entry
   * only when its {@code MethodParameters} table has at least one entry, so consumers can treat a
   * missing key as "no names available" and fall back to positional naming.
   *
   * <p>Every table entry keeps its position in the recorded list. Entries that carry no usable name
   * are recorded as an empty string: missing or blank names, synthetic or mandated parameters, and
   * the {@code arg<N>} placeholder names.
   *
   * <p>The result is best effort: a missing, malformed, oversized, or unparseable class yields an
   * empty map.
   */
  public static Map<String, List<String>> methodParameterNames(URI classFile) {
    if (classFile == null) {
      return Map.of();
    }
    try {
      URLConnection connection = classFile.toURL().openConnection();
      connection.setUseCaches(false);
      try (InputStream input = connection.getInputStream()) {
        byte[] data = input.readNBytes(MAX_CLASS_BYTES + 1);
        if (data.length > MAX_CLASS_BYTES) {
          return Map.of();
        }
        return parseMethodParameters(data);
      }
    } catch (IOException | RuntimeException | LinkageError ignored) {
      // Invalid locations and corrupt entries degrade to "no names", and the consumer falls back to
      // positional naming.
      return Map.of();
    }
  }

  /**
   * Parses the {@code MethodParameters} attribute of a class-file byte array into a
   * method-signature → parameter-name map. Package-private for tests.
   */
  static Map<String, List<String>> parseMethodParameters(byte[] classBytes) {
    Map<String, List<String>> namesByMethod = new LinkedHashMap<>();
    new ClassReader(classBytes)
        .accept(
            new ClassVisitor(Opcodes.ASM9) {
              @Override
              public MethodVisitor visitMethod(
                  int access, String name, String descriptor, String signature, String[] exceptions) {
                // Each method gets a fresh list, so names never carry over from one method to the
                // next.
                List<String> names = new ArrayList<>();
                return new MethodVisitor(Opcodes.ASM9) {
                  @Override
                  public void visitParameter(String parameterName, int parameterAccess) {
                    // For example, "arg0" becomes "", while "args" and "arg" are kept as real
                    // names.
                    boolean syntheticOrMandated =
                        (parameterAccess & (Opcodes.ACC_SYNTHETIC | Opcodes.ACC_MANDATED)) != 0;
                    // Unusable names keep their slot as an empty string so positions stay aligned.
                    if (parameterName == null
                        || parameterName.isBlank()
                        || syntheticOrMandated
                        || isSyntheticArgName(parameterName)) {
                      names.add("");
                    } else {
                      names.add(parameterName);
                    }
                  }

                  @Override
                  public void visitEnd() {
                    // Methods without a MethodParameters table add no key. The name plus
                    // descriptor keeps overloads apart, e.g. "find(Ljava/lang/String;)V".
                    if (!names.isEmpty()) {
                      namesByMethod.put(name + descriptor, List.copyOf(names));
                    }
                  }
                };
              }
            },
            ClassReader.SKIP_CODE | ClassReader.SKIP_FRAMES);
    // The returned map is unmodifiable, and its iteration order is not the visiting order.
    return Map.copyOf(namesByMethod);
  }

  /**
   * True for {@code arg<N>} placeholder names: a literal {@code arg} followed by an all-digit,
   * non-empty suffix.
   */
  private static boolean isSyntheticArgName(String name) {
    // Bare "arg" and names like "argument" are not placeholders. Character.isDigit also accepts
    // non-ASCII digits.
    if (!name.startsWith("arg") || name.length() <= 3) {
      return false;
    }
    for (int index = 3; index < name.length(); index++) {
      if (!Character.isDigit(name.charAt(index))) {
        return false;
      }
    }
    return true;
  }

  /**
   * Type-use annotations on a class's fields and on the return types of its parameterless methods.
   * Each annotation is recorded under the member key ({@code field:name} or {@code method:name}) and
   * under the member key plus its type path ({@code root} when there is none), as binary type names
   * such as {@code jakarta.validation.constraints.NotNull}.
   */
  public static Map<String, Set<String>> memberTypeAnnotations(URI classFile) {
    if (classFile == null) {
      return Map.of();
    }
    try {
      URLConnection connection = classFile.toURL().openConnection();
      connection.setUseCaches(false);
      try (InputStream input = connection.getInputStream()) {
        byte[] data = input.readNBytes(MAX_CLASS_BYTES + 1);
        if (data.length > MAX_CLASS_BYTES) {
          return Map.of();
        }
        return parseMemberTypeAnnotations(data);
      }
    } catch (IOException | RuntimeException | LinkageError ignored) {
      return Map.of();
    }
  }

  static Map<String, Set<String>> parseMemberTypeAnnotations(byte[] classBytes) {
    Map<String, Set<String>> annotationsByMember = new LinkedHashMap<>();
    new ClassReader(classBytes)
        .accept(
            new ClassVisitor(Opcodes.ASM9) {
              @Override
              public FieldVisitor visitField(
                  int access, String name, String descriptor, String signature, Object value) {
                return new FieldVisitor(Opcodes.ASM9) {
                  @Override
                  public AnnotationVisitor visitTypeAnnotation(
                      int typeReference, TypePath typePath, String annotationDescriptor, boolean visible) {
                    recordTypeAnnotation(annotationsByMember, "field:" + name, typePath, annotationDescriptor);
                    // Returning null skips the annotation's element values; only the type name is
                    // recorded.
                    return null;
                  }
                };
              }

              @Override
              public MethodVisitor visitMethod(
                  int access, String name, String descriptor, String signature, String[] exceptions) {
                // Only methods with no parameters are visited. For any other method, type
                // annotations are never recorded.
                if (descriptor == null || !descriptor.startsWith("()")) {
                  return null;
                }
                return new MethodVisitor(Opcodes.ASM9) {
                  @Override
                  public AnnotationVisitor visitTypeAnnotation(
                      int typeReference, TypePath typePath, String annotationDescriptor, boolean visible) {
                    // Throws, receiver and type-parameter annotations are not on the return type.
                    if (new TypeReference(typeReference).getSort() == TypeReference.METHOD_RETURN) {
                      recordTypeAnnotation(annotationsByMember, "method:" + name, typePath, annotationDescriptor);
                    }
                    return null;
                  }
                };
              }
            },
            ClassReader.SKIP_CODE | ClassReader.SKIP_FRAMES);
    return Map.copyOf(annotationsByMember);
  }

  private static void recordTypeAnnotation(
      Map<String, Set<String>> target, String key, TypePath typePath, String descriptor) {
    // Only object descriptors of the form "L...;" are accepted, and "L;" is too short to hold a
    // name. For example, "Ljakarta/validation/constraints/NotNull;" becomes
    // "jakarta.validation.constraints.NotNull".
    if (descriptor == null || descriptor.length() <= 2 || !descriptor.startsWith("L") || !descriptor.endsWith(";")) {
      return;
    }
    String typeName = descriptor.substring(1, descriptor.length() - 1).replace('/', '.');
    target.computeIfAbsent(key, ignored -> new LinkedHashSet<>()).add(typeName);
    // The type-path key separates an annotation on a type argument, such as path "0;" in
    // List<@NotNull String>, from one on the member's type itself ("root").
    target.computeIfAbsent(
            key + ":" + (typePath == null ? "root" : typePath.toString()), ignored -> new LinkedHashSet<>())
        .add(typeName);
  }
}
