package io.github.bratevio.bootui.engine.archunit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.github.bratevio.bootui.engine.archunit.fixture.PetOwner;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import org.junit.jupiter.api.Test;

class ClassFileFactsTest {

  @Test
  void readsSourceFileParameterNamesAndTypeAnnotations() throws Exception {
    URI classFile = PetOwner.class.getResource("PetOwner.class").toURI();
    assertEquals("PetOwner.java", ClassFileFacts.read(classFile).orElseThrow().sourceFile());
    // The tests compile with -parameters; an arg<N> name counts as no name.
    assertEquals(List.of("firstName", ""),
        ClassFileFacts.methodParameterNames(classFile).get("rename(Ljava/lang/String;I)V"));
    Map<String, Set<String>> annotations = ClassFileFacts.memberTypeAnnotations(classFile);
    String notNull = "jakarta.validation.constraints.NotNull";
    assertEquals(Set.of(notNull), annotations.get("field:pets:0;"));
    assertEquals(Set.of(notNull), annotations.get("method:name:root"));

    assertEquals(Optional.empty(), ClassFileFacts.read(new URI("urn:nothing")));
  }
}
