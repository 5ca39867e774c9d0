package io.github.bratevio.bootui.engine.archunit;

import com.tngtech.archunit.core.domain.JavaClass;
import com.tngtech.archunit.core.importer.resolvers.ClassResolver;
import com.tngtech.archunit.core.importer.resolvers.ClassResolverFromClasspath;

import java.net.MalformedURLException;
import java.net.URI;
import java.util.Optional;

/**
 * Classpath resolver that only imports class URIs which can be converted to URLs.
 *
 * <p>Resolution is delegated to {@link ClassResolverFromClasspath}; any URI that cannot be turned
 * into a URL resolves to an empty result instead of being opened.
 */
public final class OpenableLocationClassResolver implements ClassResolver {

  private final ClassResolverFromClasspath delegate = new ClassResolverFromClasspath();

  @Override
  public void setClassUriImporter(ClassUriImporter classUriImporter) {
    // The check wraps every URI the delegate tries to import. A URI that cannot become a URL is
    // treated like a class that is not found.
    delegate.setClassUriImporter(
        uri -> isOpenable(uri) ? classUriImporter.tryImport(uri) : Optional.empty());
  }

  @Override
  public Optional<JavaClass> tryResolve(String typeName) {
    // Resolution by type name is unchanged; only the URIs it opens are filtered.
    return delegate.tryResolve(typeName);
  }

  /**
   * toURL throws IllegalArgumentException for a URI that is not absolute, and
   * MalformedURLException when no protocol handler exists.
   */
  static boolean isOpenable(URI uri) {
    try {
      uri.toURL();
      return true;
    } catch (MalformedURLException | IllegalArgumentException ignored) {
      return false;
    }
  }
}
