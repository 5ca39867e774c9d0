/*
 * Decides whether a local project shows a configured static security analyzer by reading its Maven
 * POM chain, Gradle scripts and version catalogs, standalone analyzer config files and CI workflow
 * YAML. inspect first checks the build files in the project root. Then, for the project root and
 * the enclosing .git root, it checks config files, the repository root's Gradle scripts and
 * workflows, and returns CONFIGURED at the first hit. Each check reports whether it found an
 * analyzer and whether its evidence was incomplete. Incomplete evidence, such as symbolic links,
 * files over 1 MiB, unclosed text, unresolved coordinates or uninspected build logic, turns a
 * negative answer into INDETERMINATE rather than NOT_CONFIGURED.
 */
package io.github.bratevio.bootui.engine.staticsecurity;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/** Detects explicitly configured, fully scoped local static security analyzers. */
public final class StaticSecurityAnalysisDetector {
    public static final String RULE_ID = "SEC-STATIC-001";

    /**
     * Upper bound of 1 MiB that readBounded applies to every file read. A file of 1,048,576 bytes
     * is accepted, and one byte more makes the read fail, which callers report as indeterminate.
     */
    private static final int MAX_FILE_BYTES = 1_048_576;
    /**
     * Limits both the Maven parent walk (at most five POMs, the starting one included) and the
     * search for a .git marker (the project directory plus up to five ancestors, since that loop
     * runs depth 0 through 5 inclusive).
     */
    private static final int MAX_PARENT_POMS = 5;
    /**
     * Once a workflow directory yields a 65th .yml or .yaml entry, inspectWorkflows stops and
     * reports indeterminate instead of reading further.
     */
    private static final int MAX_WORKFLOW_FILES = 64;
    /**
     * Number of already emitted characters that stripGradleComments searches, backwards from an
     * opening quote, for a plugin-declaration prefix. Transparent bounds let word boundaries see
     * just past the window.
     */
    private static final int GRADLE_PLUGIN_CONTEXT_WINDOW = 128;
    /**
     * Shared alternation of Gradle plugin IDs that count as analyzers. Every pattern embedding it
     * requires a closing quote (or a colon in catalogs) right after the ID, so an ID that merely
     * starts with one of these names does not match.
     */
    private static final String GRADLE_ANALYZER_IDS =
            "(?:com\\.github\\.spotbugs|org\\.sonarqube|org\\.sonarsource\\.scanner\\.gradle\\.sonarqube)";
    /**
     * Matches a plugin applied by ID in three forms: `id "x"` or `id("x")`, `apply plugin: 'x'`,
     * and `apply(plugin = "x")` or `apply(plugin: "x")`. It runs on text in which only
     * plugin-argument strings survive, and the word boundary before `id` rejects names such as
     * `pluginId("…")`.
     */
    private static final Pattern KNOWN_GRADLE_PLUGIN =
            Pattern.compile(
                    "(?i)(?:\\bid\\s*\\(?\\s*['\"]"
                            + GRADLE_ANALYZER_IDS
                            + "['\"]"
                            + "|\\bapply\\s+plugin\\s*:\\s*['\"]"
                            + GRADLE_ANALYZER_IDS
                            + "['\"]"
                            + "|\\bapply\\s*\\(\\s*plugin\\s*[:=]\\s*['\"]"
                            + GRADLE_ANALYZER_IDS
                            + "['\"])");
    /**
     * Anchored at the end of the text emitted so far, it decides whether the string literal about
     * to start is the argument of a plugin declaration. Its forms mirror those in
     * KNOWN_GRADLE_PLUGIN without the quote.
     */
    private static final Pattern GRADLE_PLUGIN_STRING_PREFIX =
            Pattern.compile(
                    "(?i)(?:\\bid\\s*\\(\\s*|\\bid\\s+|\\bapply\\s+plugin\\s*:\\s*|\\bapply\\s*\\(\\s*plugin\\s*[:=]\\s*)$");
    /**
     * Captures the accessor after `libs.plugins.` in `alias(libs.plugins.x)`, such as `spotbugs`
     * or `sonar.qube`. The accessor is then normalized and looked up in the version catalog.
     */
    private static final Pattern GRADLE_PLUGIN_ALIAS =
            Pattern.compile("\\balias\\s*\\(\\s*libs\\.plugins\\.([A-Za-z0-9_.-]+)");
    /**
     * Captures the catalog name of any `alias(<name>.plugins.…)`. A name other than `libs` points
     * at a catalog this class does not read, so it marks the result indeterminate.
     */
    private static final Pattern GRADLE_ANY_PLUGIN_ALIAS =
            Pattern.compile("\\balias\\s*\\(\\s*([A-Za-z0-9_]+)\\.plugins\\.");
    /**
     * Script plugins applied with `apply from:` and composite builds added with `includeBuild(`
     * bring in configuration that is not read here, so their presence makes a Gradle result
     * indeterminate.
     */
    private static final Pattern GRADLE_UNINSPECTED_INTEGRATION =
            Pattern.compile("(?i)(?:\\bapply\\s+from\\s*:|\\bincludeBuild\\s*\\()");
    /**
     * Matches a catalog line whose value names an analyzer ID, either as `id = "…"` in an inline
     * table or as the `"id:version"` string shorthand; the trailing `['\":]` allows both.
     */
    private static final Pattern KNOWN_CATALOG_PLUGIN =
            Pattern.compile(
                    "(?i)(?:\\bid\\s*=\\s*['\"]|=\\s*['\"])"
                            + GRADLE_ANALYZER_IDS
                            + "(?:['\":])");
    private static final Pattern KNOWN_WORKFLOW_ACTION =
            Pattern.compile(
                    "(?i)^(?:"
                            + "github/codeql-action/(?:init|analyze)@\\S+"
                            + "|(?:semgrep|returntocorp)/semgrep-action\\S*"
                            + "|sonarsource/(?:sonarqube-scan-action|sonarcloud-github-action)\\S*"
                            + ")$");
    /**
     * Recognizes a leading `NAME=value` token of a shell command so it can be skipped when finding
     * the executable.
     */
    private static final Pattern ENVIRONMENT_ASSIGNMENT = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*=.*");
    /**
     * Relative paths resolved against each scoped root. A non-blank regular file at any of them
     * counts as configured.
     */
    private static final List<Path> SEMGREP_CONFIGS = List.of(
            Path.of(".semgrep.yml"),
            Path.of(".semgrep.yaml"),
            Path.of("semgrep.yml"),
            Path.of("semgrep.yaml"),
            Path.of(".semgrep", "semgrep.yml"),
            Path.of(".semgrep", "config.yml"));

    /**
     * NOT_APPLICABLE means there was no usable project directory or no root build file.
     * INDETERMINATE means no analyzer was found but some evidence could not be read or resolved.
     */
    public enum State {
        NOT_APPLICABLE,
        CONFIGURED,
        NOT_CONFIGURED,
        INDETERMINATE
    }

    /** Result of a static analyzer inspection. */
    public record Inspection(State state) {
        public Inspection {
            if (state == null) {
                throw new IllegalArgumentException("Static analyzer inspection state is required.");
            }
        }

        /**
         * True only for the two definite answers; NOT_APPLICABLE and INDETERMINATE both give
         * false.
         */
        public boolean evaluated() {
            return state == State.CONFIGURED || state == State.NOT_CONFIGURED;
        }
    }

    /** Inspects build files and CI workflows in a resolved local project directory. */
    public Inspection inspect(Path projectRoot) {
        // Works in two passes. First each root build file is inspected in the order pom.xml,
        // build.gradle, build.gradle.kts. Then, for the project root and (when it differs) the
        // repository root, standalone config files, the repository root's Gradle scripts and the
        // workflow directory are checked. The first positive hit returns CONFIGURED at once.
        // Otherwise any indeterminate evidence yields INDETERMINATE, and only a fully readable
        // negative yields NOT_CONFIGURED.
        if (projectRoot == null) {
            return new Inspection(State.NOT_APPLICABLE);
        }
        try {
            // Normalizing to an absolute path gives the startsWith and relativize checks in
            // containsSymbolicLink and inspectMaven a common base.
            Path root = projectRoot.toAbsolutePath().normalize();
            // With NOFOLLOW_LINKS a symlinked directory fails isDirectory, and the explicit
            // symlink test rejects it as well.
            if (!Files.isDirectory(root, LinkOption.NOFOLLOW_LINKS) || Files.isSymbolicLink(root)) {
                return new Inspection(State.NOT_APPLICABLE);
            }
            // buildFiles only tests existence without following links, so a symlinked or
            // non-regular build file is still listed. The later reads refuse such a file and
            // report indeterminate.
            List<Path> buildFiles = buildFiles(root);
            if (buildFiles.isEmpty()) {
                return new Inspection(State.NOT_APPLICABLE);
            }

            // Falls back to the project root itself when no .git marker is found; then only one
            // scoped root is checked below.
            Path repositoryRoot = repositoryRoot(root);
            boolean evidenceIndeterminate = false;
            for (Path buildFile : buildFiles) {
                if (buildFile.getFileName().toString().equals("pom.xml")) {
                    MavenInspection inspection = inspectMaven(buildFile, repositoryRoot);
                    if (inspection.configured()) {
                        return new Inspection(State.CONFIGURED);
                    }
                    // The compound OR keeps the flag once any build file was indeterminate, so a
                    // later definite negative cannot clear it.
                    evidenceIndeterminate |= inspection.indeterminate();
                } else {
                    TextInspection inspection = inspectGradle(buildFile, repositoryRoot);
                    if (inspection.configured()) {
                        return new Inspection(State.CONFIGURED);
                    }
                    evidenceIndeterminate |= inspection.indeterminate();
                }
            }
            // Example: project /r/svc inside a repository marked by /r/.git gives the scoped roots
            // /r/svc and then /r, so config files and workflows at either level are considered.
            for (Path scopedRoot : repositoryRoots(root, repositoryRoot)) {
                for (Path semgrepConfig : SEMGREP_CONFIGS) {
                    FileInspection inspection = inspectDeclaredFile(repositoryRoot, scopedRoot.resolve(semgrepConfig));
                    if (inspection == FileInspection.PRESENT) {
                        return new Inspection(State.CONFIGURED);
                    }
                    evidenceIndeterminate |= inspection == FileInspection.INDETERMINATE;
                }
                FileInspection sonarProperties =
                        inspectDeclaredFile(repositoryRoot, scopedRoot.resolve("sonar-project.properties"));
                if (sonarProperties == FileInspection.PRESENT) {
                    return new Inspection(State.CONFIGURED);
                }
                evidenceIndeterminate |= sonarProperties == FileInspection.INDETERMINATE;
                for (String buildFileName : List.of("build.gradle", "build.gradle.kts")) {
                    Path buildFile = scopedRoot.resolve(buildFileName);
                    // The project root's own Gradle scripts were already inspected in the first
                    // loop, so this pass only adds the repository root's scripts. A missing script
                    // is simply skipped.
                    if (!Files.exists(buildFile, LinkOption.NOFOLLOW_LINKS) || root.equals(scopedRoot)) {
                        continue;
                    }
                    // An existing script that is a directory, special file or link is not read and
                    // counts as indeterminate evidence.
                    if (!Files.isRegularFile(buildFile, LinkOption.NOFOLLOW_LINKS)
                            || Files.isSymbolicLink(buildFile)) {
                        evidenceIndeterminate = true;
                        continue;
                    }
                    TextInspection inspection = inspectGradle(buildFile, repositoryRoot);
                    if (inspection.configured()) {
                        return new Inspection(State.CONFIGURED);
                    }
                    evidenceIndeterminate |= inspection.indeterminate();
                }

                WorkflowInspection workflowInspection =
                        inspectWorkflows(repositoryRoot, scopedRoot.resolve(".github/workflows"));
                if (workflowInspection.configured()) {
                    return new Inspection(State.CONFIGURED);
                }
                evidenceIndeterminate |= workflowInspection.indeterminate();
            }
            return new Inspection(evidenceIndeterminate ? State.INDETERMINATE : State.NOT_CONFIGURED);
        } catch (RuntimeException | LinkageError | FactoryConfigurationError ignored) {
            return new Inspection(State.INDETERMINATE);
        }
    }

    /**
     * Returns the root build files that exist, in the fixed order pom.xml, build.gradle,
     * build.gradle.kts, which is the order inspect checks them in. An empty list means the
     * directory is not a build project.
     */
    private static List<Path> buildFiles(Path projectRoot) {
        List<Path> result = new ArrayList<>();
        for (String name : List.of("pom.xml", "build.gradle", "build.gradle.kts")) {
            Path file = projectRoot.resolve(name);
            if (Files.exists(file, LinkOption.NOFOLLOW_LINKS)) {
                result.add(file);
            }
        }
        return result;
    }

    /**
     * Walks up from the project root looking for a .git entry, file or directory, that is not
     * itself a link. With /r/a/b/c and /r/.git it checks /r/a/b/c, /r/a/b and /r/a, then returns
     * /r at depth 3. The walk also stops when getParent reaches the file system root.
     */
    private static Path repositoryRoot(Path projectRoot) {
        Path candidate = projectRoot;
        for (int depth = 0; candidate != null && depth <= MAX_PARENT_POMS; depth++) {
            Path gitMarker = candidate.resolve(".git");
            boolean markerExists = Files.exists(gitMarker, LinkOption.NOFOLLOW_LINKS)
                    && !Files.isSymbolicLink(gitMarker);
            if (markerExists) {
                return candidate;
            }
            candidate = candidate.getParent();
        }
        return projectRoot;
    }

    /**
     * Lists the project root first and the repository root second, or just the project root when
     * the two are equal, so no directory is inspected twice.
     */
    private static List<Path> repositoryRoots(Path projectRoot, Path repositoryRoot) {
        return repositoryRoot.equals(projectRoot)
                ? List.of(projectRoot)
                : List.of(projectRoot, repositoryRoot);
    }

    /**
     * Follows the <parent> chain from the project POM and looks for an analyzer in each POM. A
     * parent file is accepted only if its own coordinates, with groupId and version inherited from
     * its parent, equal the child's <parent> declaration. Cycles, parse errors, unresolved
     * coordinates, link-containing paths and running out of depth return indeterminate. A POM
     * without a parent, an empty relativePath, a missing default parent file or a coordinate
     * mismatch end the walk as a definite negative.
     */
    private static MavenInspection inspectMaven(Path initialPom, Path repositoryRoot) {
        Path pom = initialPom;
        List<Path> visited = new ArrayList<>();
        MavenCoordinate expectedParent = null;
        for (int depth = 0; depth < MAX_PARENT_POMS; depth++) {
            // A POM seen before means the relative paths form a loop, for example A naming B and B
            // naming A, so the walk stops as indeterminate.
            if (visited.contains(pom)) {
                return new MavenInspection(false, true);
            }
            visited.add(pom);
            Document document;
            try {
                document = parsePom(pom);
            } catch (IOException | ParserConfigurationException | SAXException ignored) {
                return new MavenInspection(false, true);
            }
            // Skipped for the starting POM. For each parent, expectedParent holds the coordinates
            // declared by the child that led here.
            if (expectedParent != null) {
                MavenCoordinate projectCoordinate = mavenProjectCoordinate(document);
                // Empty parts or ${…} placeholders cannot be compared literally, so the match is
                // treated as unknown rather than as a mismatch.
                if (!projectCoordinate.concrete() || !expectedParent.concrete()) {
                    return new MavenInspection(false, true);
                }
                // The file at the relative path is a different project from the declared parent,
                // so its plugins are not taken as this project's, and the walk ends as a definite
                // negative.
                if (!expectedParent.equals(projectCoordinate)) {
                    return new MavenInspection(false, false);
                }
            }
            if (hasMavenAnalyzer(document)) {
                return new MavenInspection(true, false);
            }
            Element parent = directChild(document.getDocumentElement(), "parent");
            if (parent == null) {
                return new MavenInspection(false, false);
            }
            Element relativePathElement = directChild(parent, "relativePath");
            // Without a <relativePath> element the parent is looked up at ../pom.xml. A present
            // element's text is used after stripping.
            String relativePath = relativePathElement == null
                    ? "../pom.xml"
                    : relativePathElement.getTextContent().strip();
            // An explicitly empty <relativePath/> names no local parent file, so the walk stops as
            // a definite negative.
            if (relativePath.isEmpty()) {
                return new MavenInspection(false, false);
            }
            // Example: /r/svc/pom.xml with relativePath ../parent resolves to /r/parent. If that
            // is a directory, it later becomes /r/parent/pom.xml.
            Path parentPom = pom.getParent().resolve(relativePath).normalize();
            // A parent outside the repository root is not read. It counts as indeterminate when
            // the POM named it explicitly or the file exists there. It is a definite negative when
            // only the implicit default pointed outside and nothing is there.
            if (!parentPom.startsWith(repositoryRoot)) {
                return new MavenInspection(
                        false,
                        relativePathElement != null || Files.exists(parentPom, LinkOption.NOFOLLOW_LINKS));
            }
            // A missing implicit ../pom.xml is taken as no local parent, a definite negative. An
            // explicit relativePath to a missing file falls through instead and becomes
            // indeterminate at the regular-file check below.
            if (relativePathElement == null && !Files.exists(parentPom, LinkOption.NOFOLLOW_LINKS)) {
                return new MavenInspection(false, false);
            }
            // The <parent> block's own groupId, artifactId and version are kept for comparison
            // with the next POM. They must be complete and free of ${…} placeholders.
            expectedParent = mavenCoordinate(parent);
            if (!expectedParent.concrete()) {
                return new MavenInspection(false, true);
            }
            // A relativePath that names a directory refers to the pom.xml inside it.
            if (Files.isDirectory(parentPom, LinkOption.NOFOLLOW_LINKS)
                    && !Files.isSymbolicLink(parentPom)) {
                parentPom = parentPom.resolve("pom.xml");
            }
            // containsSymbolicLink tests every path element below the repository root, so a link
            // anywhere on the way, not only at the file, makes the result indeterminate.
            if (!Files.isRegularFile(parentPom, LinkOption.NOFOLLOW_LINKS)
                    || containsSymbolicLink(repositoryRoot, parentPom)) {
                return new MavenInspection(false, true);
            }
            pom = parentPom;
        }
        // After MAX_PARENT_POMS POMs without an answer, the ancestry beyond that point is
        // unchecked, so the result is indeterminate.
        return new MavenInspection(false, true);
    }

    /**
     * text turns a missing element into an empty string, which makes the coordinate non-concrete.
     */
    private static MavenCoordinate mavenCoordinate(Element element) {
        return new MavenCoordinate(
                text(directChild(element, "groupId")),
                text(directChild(element, "artifactId")),
                text(directChild(element, "version")));
    }

    /**
     * A POM that omits its own groupId or version takes it from its <parent> block, while
     * artifactId is never inherited. Example: a POM with only <artifactId>base</artifactId> and
     * parent g:root:v resolves to g:base:v.
     */
    private static MavenCoordinate mavenProjectCoordinate(Document document) {
        Element project = document.getDocumentElement();
        MavenCoordinate declared = mavenCoordinate(project);
        Element parent = directChild(project, "parent");
        String groupId = declared.groupId().isEmpty() && parent != null
                ? text(directChild(parent, "groupId"))
                : declared.groupId();
        String version = declared.version().isEmpty() && parent != null
                ? text(directChild(parent, "version"))
                : declared.version();
        return new MavenCoordinate(groupId, declared.artifactId(), version);
    }

    private static Document parsePom(Path pom)
            throws IOException, ParserConfigurationException, SAXException {
        // Reads at most MAX_FILE_BYTES before parsing. The DOM is built namespace-aware, so
        // localName works for POMs with or without a default namespace.
        byte[] bytes = readBounded(pom);
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        // DOCTYPE declarations are rejected and external general and parameter entities are turned
        // off, so a POM with a DOCTYPE fails with SAXException. A factory that does not support
        // one of these features throws ParserConfigurationException; both end up as indeterminate
        // in inspectMaven. An unsupported attribute throws IllegalArgumentException, which inspect
        // maps to INDETERMINATE.
        factory.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        factory.setAttribute("http://javax.xml.XMLConstants/property/accessExternalDTD", "");
        factory.setAttribute("http://javax.xml.XMLConstants/property/accessExternalSchema", "");
        DocumentBuilder builder = factory.newDocumentBuilder();
        return builder.parse(new ByteArrayInputStream(bytes));
    }

    /**
     * Counts a POM as configured when any <plugin> element, in any namespace and at any depth
     * (pluginManagement, reporting and profiles included), has a listed analyzer artifactId or a
     * dependency whose artifactId contains "findsecbugs". Failing that, any direct child of any
     * <properties> element named like a Sonar project property counts. Artifact IDs are compared
     * in lower case.
     */
    private static boolean hasMavenAnalyzer(Document document) {
        NodeList plugins = document.getElementsByTagNameNS("*", "plugin");
        for (int index = 0; index < plugins.getLength(); index++) {
            if (plugins.item(index) instanceof Element plugin) {
                String artifactId = text(directChild(plugin, "artifactId")).toLowerCase(Locale.ROOT);
                if (artifactId.equals("spotbugs-maven-plugin")
                        || artifactId.contains("findsecbugs")
                        || artifactId.equals("sonar-maven-plugin")) {
                    return true;
                }
                // getElementsByTagNameNS searches all descendants of the plugin, so dependencies
                // nested anywhere below it are included.
                NodeList dependencies = plugin.getElementsByTagNameNS("*", "dependency");
                for (int dependencyIndex = 0; dependencyIndex < dependencies.getLength(); dependencyIndex++) {
                    if (dependencies.item(dependencyIndex) instanceof Element dependency) {
                        String dependencyArtifact = text(directChild(dependency, "artifactId"))
                                .toLowerCase(Locale.ROOT);
                        if (dependencyArtifact.contains("findsecbugs")) {
                            return true;
                        }
                    }
                }
            }
        }
        // Only element children of <properties> are tested, by local name; their values are
        // ignored, so even an empty <sonar.projectKey/> counts.
        NodeList propertyElements = document.getElementsByTagNameNS("*", "properties");
        for (int index = 0; index < propertyElements.getLength(); index++) {
            if (propertyElements.item(index) instanceof Element properties) {
                for (Node child = properties.getFirstChild(); child != null; child = child.getNextSibling()) {
                    if (child instanceof Element property
                            && SonarProperties.SONAR_PROPERTIES.contains(localName(property))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Reads one Gradle script with comments removed and returns configured on a direct plugin ID
     * match. Otherwise `libs.plugins` aliases are resolved through the libs.versions.toml beside
     * the script and the one under the repository root. The result is indeterminate when the text
     * had an unclosed string or comment, when other build logic or catalogs are involved, or when
     * aliases exist but no catalog defines any of them.
     */
    private static TextInspection inspectGradle(Path buildFile, Path repositoryRoot) {
        if (containsSymbolicLink(repositoryRoot, buildFile)) {
            return new TextInspection(false, true);
        }
        GradleText gradleText;
        try {
            gradleText = stripGradleComments(readText(buildFile));
        } catch (IOException ignored) {
            return new TextInspection(false, true);
        }
        String text = gradleText.text();
        // A direct ID match returns before any indeterminate check, so one readable declaration
        // outweighs every other gap.
        if (KNOWN_GRADLE_PLUGIN.matcher(text).find()) {
            return new TextInspection(true, false);
        }

        boolean indeterminate = gradleText.indeterminate()
                || hasUninspectedGradleConfiguration(buildFile, repositoryRoot, text);
        Set<String> aliases = new LinkedHashSet<>();
        Matcher aliasMatcher = GRADLE_PLUGIN_ALIAS.matcher(text);
        while (aliasMatcher.find()) {
            // Normalization lets `libs.plugins.sonar.qube` match catalog keys such as
            // `sonar-qube`, `sonar_qube` or "sonar.qube", all of which become sonarqube.
            aliases.add(normalizeCatalogAlias(aliasMatcher.group(1)));
        }
        Matcher anyCatalogAliasMatcher = GRADLE_ANY_PLUGIN_ALIAS.matcher(text);
        while (anyCatalogAliasMatcher.find()) {
            // Every alias from a catalog other than libs marks the result indeterminate, while the
            // libs aliases are still checked below.
            indeterminate |= !anyCatalogAliasMatcher.group(1).equals("libs");
        }
        if (aliases.isEmpty()) {
            return new TextInspection(false, indeterminate);
        }

        // The LinkedHashSet keeps the script's own catalog first and drops the duplicate when the
        // script sits in the repository root.
        Set<Path> catalogs = new LinkedHashSet<>(List.of(
                buildFile.getParent().resolve("gradle/libs.versions.toml"),
                repositoryRoot.resolve("gradle/libs.versions.toml")));
        boolean catalogAliasFound = false;
        for (Path catalog : catalogs) {
            // A catalog that does not exist is skipped without effect. One that exists but is not
            // a regular file, or sits behind a link, is indeterminate.
            if (!Files.exists(catalog, LinkOption.NOFOLLOW_LINKS)) {
                continue;
            }
            if (!Files.isRegularFile(catalog, LinkOption.NOFOLLOW_LINKS)
                    || containsSymbolicLink(repositoryRoot, catalog)) {
                indeterminate = true;
                continue;
            }
            try {
                CatalogInspection inspection = inspectCatalogPlugins(readText(catalog), aliases);
                if (inspection.configured()) {
                    return new TextInspection(true, false);
                }
                catalogAliasFound |= inspection.aliasFound();
            } catch (IOException ignored) {
                indeterminate = true;
            }
        }
        // Example: `alias(libs.plugins.spotbugs)` with no catalog defining spotbugs leaves
        // catalogAliasFound false, so the negative is indeterminate. If a catalog defines it with
        // a non-analyzer ID, the negative is definite unless another flag was set.
        return new TextInspection(false, indeterminate || !catalogAliasFound);
    }

    /**
     * Reports whether something that can add plugins outside this script is present. That means
     * `apply from:` or `includeBuild(` in the script, a buildSrc or build-logic entry, or a
     * settings file that is unreadable, has an unclosed string or comment, uses either
     * integration, names an analyzer plugin, or aliases a catalog other than libs. The script's
     * directory and the repository root are both checked, once when they coincide.
     */
    private static boolean hasUninspectedGradleConfiguration(Path buildFile, Path repositoryRoot, String text) {
        if (GRADLE_UNINSPECTED_INTEGRATION.matcher(text).find()) {
            return true;
        }
        for (Path settingsRoot : new LinkedHashSet<>(List.of(buildFile.getParent(), repositoryRoot))) {
            for (String sourceDirectory : List.of("buildSrc", "build-logic")) {
                // Any entry with one of these names counts, whether directory, file or link,
                // because its contents are not inspected.
                if (Files.exists(settingsRoot.resolve(sourceDirectory), LinkOption.NOFOLLOW_LINKS)) {
                    return true;
                }
            }
            for (String settingsName : List.of("settings.gradle", "settings.gradle.kts")) {
                Path settings = settingsRoot.resolve(settingsName);
                if (!Files.exists(settings, LinkOption.NOFOLLOW_LINKS)) {
                    continue;
                }
                if (!Files.isRegularFile(settings, LinkOption.NOFOLLOW_LINKS)
                        || containsSymbolicLink(repositoryRoot, settings)) {
                    return true;
                }
                try {
                    GradleText settingsText = stripGradleComments(readText(settings));
                    // An analyzer ID found in a settings file counts only as uninspected
                    // configuration, never as configured.
                    if (settingsText.indeterminate()
                            || GRADLE_UNINSPECTED_INTEGRATION.matcher(settingsText.text()).find()
                            || KNOWN_GRADLE_PLUGIN.matcher(settingsText.text()).find()) {
                        return true;
                    }
                    Matcher aliases = GRADLE_ANY_PLUGIN_ALIAS.matcher(settingsText.text());
                    while (aliases.find()) {
                        if (!aliases.group(1).equals("libs")) {
                            return true;
                        }
                    }
                } catch (IOException ignored) {
                    return true;
                }
            }
        }
        return false;
    }

    private static GradleText stripGradleComments(String gradle) {
        StringBuilder output = new StringBuilder(gradle.length());
        int index = 0;
        boolean indeterminate = false;
        while (index < gradle.length()) {
            char current = gradle.charAt(index);
            if (current == '\'' || current == '"') {
                // Three equal quotes in a row open a triple-quoted string, which only the same
                // three quotes close. Backslash escapes are honored only in single-delimiter
                // strings.
                boolean triple = index + 2 < gradle.length()
                        && gradle.charAt(index + 1) == current
                        && gradle.charAt(index + 2) == current;
                int delimiterLength = triple ? 3 : 1;
                // String literals are masked unless they directly follow a plugin declaration.
                int recentStart = Math.max(0, output.length() - GRADLE_PLUGIN_CONTEXT_WINDOW);
                // Example: when the output ends in `id(`, the prefix matches, so the literal in
                // `id("org.sonarqube")` is copied verbatim and KNOWN_GRADLE_PLUGIN can see it.
                // After `description = ` it does not match, and the text becomes spaces.
                boolean pluginArgument = GRADLE_PLUGIN_STRING_PREFIX
                        .matcher(output)
                        .region(recentStart, output.length())
                        .useTransparentBounds(true)
                        .find();
                if (pluginArgument) {
                    output.append(gradle, index, index + delimiterLength);
                } else {
                    appendMasked(output, gradle, index, index + delimiterLength);
                }
                index += delimiterLength;
                boolean closed = false;
                while (index < gradle.length()) {
                    // A backslash and the character after it are copied or masked together, so an
                    // escaped quote such as \" does not close the string.
                    if (!triple && gradle.charAt(index) == '\\' && index + 1 < gradle.length()) {
                        if (pluginArgument) {
                            output.append(gradle, index, index + 2);
                        } else {
                            appendMasked(output, gradle, index, index + 2);
                        }
                        index += 2;
                        continue;
                    }
                    String delimiter = String.valueOf(current).repeat(delimiterLength);
                    if (gradle.startsWith(delimiter, index)) {
                        if (pluginArgument) {
                            output.append(gradle, index, index + delimiterLength);
                        } else {
                            appendMasked(output, gradle, index, index + delimiterLength);
                        }
                        index += delimiterLength;
                        closed = true;
                        break;
                    }
                    char value = gradle.charAt(index++);
                    if (pluginArgument) {
                        output.append(value);
                    } else {
                        output.append(value == '\n' ? '\n' : ' ');
                    }
                }
                // A literal still open at the end of the text leaves the rest of the script
                // unchecked, so the result is marked indeterminate.
                indeterminate |= !closed;
                continue;
            }
            if (current == '/' && index + 1 < gradle.length() && gradle.charAt(index + 1) == '/') {
                // The newline is not consumed here; the next iteration copies it through the
                // default branch.
                while (index < gradle.length() && gradle.charAt(index) != '\n') {
                    index++;
                }
                continue;
            }
            if (current == '/' && index + 1 < gradle.length() && gradle.charAt(index + 1) == '*') {
                index += 2;
                // Inside a block comment only newlines are emitted, so the rest of the output
                // keeps its line breaks.
                while (index + 1 < gradle.length()
                        && (gradle.charAt(index) != '*' || gradle.charAt(index + 1) != '/')) {
                    if (gradle.charAt(index) == '\n') {
                        output.append('\n');
                    }
                    index++;
                }
                if (index + 1 >= gradle.length()) {
                    indeterminate = true;
                    index = gradle.length();
                } else {
                    index += 2;
                }
                continue;
            }

            output.append(current);
            index++;
        }
        return new GradleText(output.toString(), indeterminate);
    }

    /**
     * Writes one space per source character, or a newline where the source has one, for the range
     * start to endExclusive.
     */
    private static void appendMasked(StringBuilder output, String source, int start, int endExclusive) {
        for (int index = start; index < endExclusive; index++) {
            output.append(source.charAt(index) == '\n' ? '\n' : ' ');
        }
    }

    /**
     * Scans a version catalog line by line and looks only at [plugins] entries whose normalized
     * key is one of the requested aliases. aliasFound records that at least one alias is defined,
     * so the caller can tell an undefined alias from a defined non-analyzer one. Configured is
     * returned as soon as such an entry's line names an analyzer ID. Each entry is judged from its
     * own line alone.
     */
    private static CatalogInspection inspectCatalogPlugins(String toml, Set<String> aliases) {
        boolean inPlugins = false;
        boolean aliasFound = false;
        for (String rawLine : toml.split("\\R")) {
            String line = stripTomlComment(rawLine).strip();
            if (line.startsWith("#") || line.isEmpty()) {
                continue;
            }
            if (line.startsWith("[") && line.endsWith("]")) {
                // Any other table header, such as [versions] or [libraries], ends the plugins
                // section; only the exact header [plugins] starts it.
                inPlugins = line.equals("[plugins]");
            } else if (inPlugins) {
                int equals = line.indexOf('=');
                if (equals >= 0) {
                    // The key is everything before the first '=', so `spotbugs = { id = "…" }`
                    // yields the key spotbugs.
                    String alias = normalizeCatalogAlias(line.substring(0, equals).strip());
                    if (aliases.contains(alias)) {
                        aliasFound = true;
                        if (KNOWN_CATALOG_PLUGIN.matcher(line).find()) {
                            return new CatalogInspection(true, true);
                        }
                    }
                }
            }
        }
        return new CatalogInspection(false, aliasFound);
    }

    /**
     * Cuts a TOML line at the first # outside a quoted string. Backslash escapes count only in
     * double quotes, since TOML literal strings in single quotes have none. Example: `a = "x#y" #
     * note` becomes `a = "x#y" `.
     */
    private static String stripTomlComment(String line) {
        char quote = 0;
        boolean escaped = false;
        for (int index = 0; index < line.length(); index++) {
            char value = line.charAt(index);
            if (quote != 0) {
                if (quote == '"' && value == '\\' && !escaped) {
                    escaped = true;
                    continue;
                }
                if (value == quote && !escaped) {
                    quote = 0;
                }
                escaped = false;
                continue;
            }
            if (value == '"' || value == '\'') {
                quote = value;
            } else if (value == '#') {
                return line.substring(0, index);
            }
        }
        return line;
    }

    /**
     * Strips one pair of matching quotes, then removes every '.', '_' and '-' and lower-cases the
     * rest. Example: `"Sonar-Qube"` and `sonar.qube` both become sonarqube.
     */
    private static String normalizeCatalogAlias(String value) {
        String unquoted = value.strip();
        if (unquoted.length() > 1
                && ((unquoted.startsWith("\"") && unquoted.endsWith("\""))
                        || (unquoted.startsWith("'") && unquoted.endsWith("'")))) {
            unquoted = unquoted.substring(1, unquoted.length() - 1);
        }
        return unquoted.replaceAll("[._-]", "").toLowerCase(Locale.ROOT);
    }

    /**
     * Walks workflow YAML by lines and recognizes `uses:` and `run:` keys with or without a
     * leading `- ` marker. Inline run values are unquoted and checked at once. A block scalar
     * (`|`, `>` or nothing after the colon) collects the following lines indented deeper than the
     * `run:` line. Literal blocks check each logical shell line, joining lines that end in an odd
     * number of backslashes, while folded blocks join the whole block. A block is checked when a
     * less-indented line ends it or at end of text.
     */
    private static boolean hasKnownWorkflowDeclaration(String contents) {
        boolean inRun = false;
        boolean folded = false;
        int runIndent = -1;
        StringBuilder pendingRun = new StringBuilder();
        for (String rawLine : contents.split("\\R")) {
            // Indentation is measured on the raw line, before any `- ` marker is removed, so a
            // block under `- run: |` must be indented deeper than the dash.
            int indent = rawLine.length() - rawLine.stripLeading().length();
            String trimmed = rawLine.strip();
            if (inRun) {
                // Blank lines inside a block scalar neither end it nor add to the command.
                if (trimmed.isEmpty()) {
                    continue;
                }
                if (indent > runIndent) {
                    if (folded) {
                        appendCommandLine(pendingRun, trimmed);
                    } else if (endsWithShellContinuation(trimmed)) {
                        appendCommandLine(pendingRun, removeShellContinuation(trimmed));
                    } else {
                        appendCommandLine(pendingRun, trimmed);
                        // Example: `./mvnw -B \` followed by `verify sonar:sonar` accumulates
                        // `./mvnw -B verify sonar:sonar`, which is checked once the second line
                        // completes it.
                        if (hasKnownWorkflowCommand(pendingRun.toString())) {
                            return true;
                        }
                        pendingRun.setLength(0);
                    }
                    continue;
                }
                // The dedented line is not skipped. After the pending block is checked it falls
                // through, so a `uses:` or `run:` on that line is still examined.
                inRun = false;
                if (hasKnownWorkflowCommand(pendingRun.toString())) {
                    return true;
                }
                pendingRun.setLength(0);
            }
            if (trimmed.startsWith("- ")) {
                trimmed = trimmed.substring(2).stripLeading();
            }
            if (trimmed.startsWith("uses:")) {
                String action = trimmed.substring("uses:".length()).strip();
                if (action.startsWith("\"") && action.endsWith("\"")
                        || action.startsWith("'") && action.endsWith("'")) {
                    action = action.substring(1, action.length() - 1);
                }
                if (KNOWN_WORKFLOW_ACTION.matcher(action).matches()) {
                    return true;
                }
            } else if (trimmed.startsWith("run:")) {
                String command = trimmed.substring("run:".length()).strip();
                // An empty value is handled as a block too, so a plain multi-line scalar on the
                // following lines is read like a literal block.
                if (command.isEmpty() || command.startsWith("|") || command.startsWith(">")) {
                    inRun = true;
                    folded = command.startsWith(">");
                    runIndent = indent;
                    pendingRun.setLength(0);
                } else {
                    String unquoted = unquoteWorkflowRunScalar(command);
                    if (hasKnownWorkflowCommand(unquoted)) {
                        return true;
                    }
                }
            }
        }
        // Checks a folded or continued block that ran to the end of the text. A literal block
        // whose last line completed a command was already checked and cleared.
        return !pendingRun.isEmpty() && hasKnownWorkflowCommand(pendingRun.toString());
    }

    /**
     * Removes one pair of surrounding quotes. In single quotes `''` becomes `'`; in double quotes
     * only `\"` and `\\` are unescaped, and other escapes stay as written.
     */
    private static String unquoteWorkflowRunScalar(String command) {
        if (command.length() < 2) {
            return command;
        }
        char quote = command.charAt(0);
        if ((quote != '\'' && quote != '"') || command.charAt(command.length() - 1) != quote) {
            return command;
        }
        String body = command.substring(1, command.length() - 1);
        return quote == '\''
                ? body.replace("''", "'")
                : body.replace("\\\"", "\"").replace("\\\\", "\\");
    }

    /**
     * Counts trailing backslashes; an odd count means the last one escapes the newline. Example:
     * `cmd \` has one and continues, while `cmd \\` has two and does not.
     */
    private static boolean endsWithShellContinuation(String command) {
        int backslashes = 0;
        for (int index = command.length() - 1; index >= 0 && command.charAt(index) == '\\'; index--) {
            backslashes++;
        }
        return (backslashes & 1) == 1;
    }

    /**
     * Drops the single continuation backslash and any spaces before it.
     */
    private static String removeShellContinuation(String command) {
        return command.substring(0, command.length() - 1).stripTrailing();
    }

    private static void appendCommandLine(StringBuilder command, String line) {
        if (!command.isEmpty()) {
            command.append(' ');
        }
        command.append(line);
    }

    /**
     * Splits the command into statements and, in each, skips leading wrapper words and NAME=value
     * assignments to find the executable. Only the part after the last '/' is compared, so
     * ./gradlew and /usr/bin/semgrep match. Example: `env CI=1 ./gradlew check sonar` skips env
     * and CI=1, finds gradlew, and hasGradleAnalyzerTask accepts `sonar`.
     */
    private static boolean hasKnownWorkflowCommand(String command) {
        for (String statement : splitShellCommands(command)) {
            List<String> tokens = shellTokens(statement);
            int index = 0;
            while (index < tokens.size()) {
                String token = tokens.get(index);
                if (token.equals("env") || token.equals("sudo") || token.equals("time")
                        || token.equals("command") || token.equals("exec")
                        || ENVIRONMENT_ASSIGNMENT.matcher(token).matches()) {
                    index++;
                } else {
                    break;
                }
            }
            // A statement made only of wrappers and assignments has no executable and is skipped.
            if (index >= tokens.size()) {
                continue;
            }
            String token = tokens.get(index);
            int separator = token.lastIndexOf('/');
            String executable = separator < 0 ? token : token.substring(separator + 1);
            List<String> arguments = tokens.subList(index + 1, tokens.size());
            boolean commandConfigured = (executable.equals("semgrep") && isSemgrepInvocation(arguments))
                    || (executable.equals("codeql") && startsWithAny(arguments, "database", "analyze"))
                    || executable.equals("sonar-scanner")
                    || (executable.equals("spotbugs") && !arguments.isEmpty())
                    || ((executable.equals("mvn") || executable.equals("mvnw"))
                            && hasMavenAnalyzerGoal(arguments))
                    || ((executable.equals("gradle") || executable.equals("gradlew"))
                            && hasGradleAnalyzerTask(arguments));
            if (commandConfigured) {
                return true;
            }
        }
        return false;
    }

    /**
     * Accepts `semgrep scan` or `semgrep ci`, or a non-empty config at any position: `--config=X`,
     * `--config X`, `-f X` or the joined `-fX`.
     */
    private static boolean isSemgrepInvocation(List<String> arguments) {
        if (startsWithAny(arguments, "scan", "ci")) {
            return true;
        }
        for (int index = 0; index < arguments.size(); index++) {
            String argument = arguments.get(index);
            if (argument.startsWith("--config=") && argument.length() > "--config=".length()) {
                return true;
            }
            if ((argument.equals("--config") || argument.equals("-f"))
                    && index + 1 < arguments.size()
                    && !arguments.get(index + 1).isBlank()) {
                return true;
            }
            if (argument.startsWith("-f") && argument.length() > 2) {
                return true;
            }
        }
        return false;
    }

    /**
     * Splits on ;, | and & outside quotes, consuming && and || as one separator, so each pipeline
     * stage is its own statement. An empty statement, such as one after a trailing ;, is kept and
     * later yields no tokens.
     */
    private static List<String> splitShellCommands(String command) {
        List<String> statements = new ArrayList<>();
        char quote = 0;
        boolean escaped = false;
        int start = 0;
        for (int index = 0; index < command.length(); index++) {
            char value = command.charAt(index);
            if (quote != 0) {
                // Backslash escapes apply only within double quotes; in single quotes a backslash
                // is an ordinary character.
                if (value == '\\' && quote == '"' && !escaped) {
                    escaped = true;
                    continue;
                }
                if (value == quote && !escaped) {
                    quote = 0;
                }
                escaped = false;
            } else if (value == '"' || value == '\'') {
                quote = value;
            } else if (value == ';' || value == '|' || value == '&') {
                statements.add(command.substring(start, index));
                if (index + 1 < command.length()
                        && ((value == '|' && command.charAt(index + 1) == '|')
                                || (value == '&' && command.charAt(index + 1) == '&'))) {
                    index++;
                }
                start = index + 1;
            }
        }
        statements.add(command.substring(start));
        return statements;
    }

    /**
     * Splits on whitespace outside quotes and drops the quote characters, so `"--config" r.yml`
     * and `--config r.yml` give the same tokens. Adjacent quoted and unquoted parts form one
     * token. Inside double quotes a backslash is dropped and the next character is kept literally.
     */
    private static List<String> shellTokens(String statement) {
        List<String> tokens = new ArrayList<>();
        StringBuilder token = new StringBuilder();
        char quote = 0;
        boolean escaped = false;
        for (int index = 0; index < statement.length(); index++) {
            char value = statement.charAt(index);
            if (quote != 0) {
                if (value == '\\' && quote == '"' && !escaped) {
                    escaped = true;
                } else if (value == quote && !escaped) {
                    quote = 0;
                    escaped = false;
                } else {
                    token.append(value);
                    escaped = false;
                }
            } else if (value == '"' || value == '\'') {
                quote = value;
            } else if (Character.isWhitespace(value)) {
                if (!token.isEmpty()) {
                    tokens.add(token.toString());
                    token.setLength(0);
                }
            } else {
                token.append(value);
            }
        }
        if (!token.isEmpty()) {
            tokens.add(token.toString());
        }
        return tokens;
    }

    /**
     * True only when the first argument is one of the given words; an empty list never matches.
     */
    private static boolean startsWithAny(List<String> tokens, String... expectedValues) {
        return !tokens.isEmpty() && List.of(expectedValues).contains(tokens.get(0));
    }

    /**
     * Accepts `sonar:sonar`, the fully qualified Sonar Maven goal with an optional version
     * segment, and the spotbugs check, spotbugs or verify goals in short or fully qualified form.
     * Each argument must match as a whole.
     */
    private static boolean hasMavenAnalyzerGoal(List<String> arguments) {
        return arguments.stream().anyMatch(argument -> argument.equals("sonar:sonar")
                || argument.matches("org\\.sonarsource\\.scanner\\.maven:sonar-maven-plugin(?::[^:]+)?:sonar")
                || argument.matches("com\\.github\\.spotbugs:spotbugs-maven-plugin(?::[^:]+)?:(?:check|spotbugs|verify)")
                || argument.matches("spotbugs:(?:check|spotbugs|verify)"));
    }

    /**
     * Looks for a task path ending in sonar, spotbugs, spotbugsMain, spotbugsTest or spotbugsAll,
     * case-insensitively, with optional project segments such as `:app:spotbugsMain`. A task given
     * to -x or --exclude-task is skipped, whether written separately or joined as `-xsonar` or
     * `--exclude-task=sonar`.
     */
    private static boolean hasGradleAnalyzerTask(List<String> arguments) {
        for (int index = 0; index < arguments.size(); index++) {
            String argument = arguments.get(index);
            if (argument.equals("-x") || argument.equals("--exclude-task")) {
                index++;
                continue;
            }
            if (argument.startsWith("--exclude-task=")
                    || argument.startsWith("-x") && argument.length() > 2) {
                continue;
            }
            if (argument.matches("(?i)(?:^|:)(?:[A-Za-z0-9_.-]+:)*(?:sonar|spotbugs(?:main|test|all)?)(?:$|:)")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Classifies one named config file. It is ABSENT when missing or blank and PRESENT when it has
     * any non-blank text. It is INDETERMINATE when a link lies on its path, it is not a regular
     * file, or it cannot be read within MAX_FILE_BYTES.
     */
    private static FileInspection inspectDeclaredFile(Path repositoryRoot, Path file) {
        if (containsSymbolicLink(repositoryRoot, file)) {
            return FileInspection.INDETERMINATE;
        }
        if (!Files.exists(file, LinkOption.NOFOLLOW_LINKS)) {
            return FileInspection.ABSENT;
        }
        if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) {
            return FileInspection.INDETERMINATE;
        }
        try {
            return readText(file).isBlank() ? FileInspection.ABSENT : FileInspection.PRESENT;
        } catch (IOException ignored) {
            return FileInspection.INDETERMINATE;
        }
    }

    /**
     * Lists the directory's direct entries and reads each .yml or .yaml file (extension matched
     * case-insensitively) with YAML comments removed. It returns configured at the first file that
     * declares a known analyzer. Unreadable or non-regular workflow files only set the
     * indeterminate flag, so the remaining files are still read.
     */
    private static WorkflowInspection inspectWorkflows(Path repositoryRoot, Path directory) {
        if (containsSymbolicLink(repositoryRoot, directory)) {
            return new WorkflowInspection(false, true);
        }
        if (!Files.exists(directory, LinkOption.NOFOLLOW_LINKS)) {
            return new WorkflowInspection(false, false);
        }
        if (!Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS)) {
            return new WorkflowInspection(false, true);
        }
        int count = 0;
        boolean indeterminate = false;
        // The listing stream holds an open directory handle, which try-with-resources closes on
        // every return path, early returns included.
        try (var paths = Files.list(directory)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                String name = path.getFileName().toString().toLowerCase(Locale.ROOT);
                if (!name.endsWith(".yml") && !name.endsWith(".yaml")) {
                    continue;
                }
                count++;
                // Files.list gives no order guarantee, so which files are read before the limit
                // ends the scan depends on the listing order.
                if (count > MAX_WORKFLOW_FILES) {
                    return new WorkflowInspection(false, true);
                }
                // A link or non-regular entry with a workflow extension is not read and only marks
                // the result indeterminate.
                if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS) || Files.isSymbolicLink(path)) {
                    indeterminate = true;
                    continue;
                }
                try {
                    if (hasKnownWorkflowDeclaration(stripYamlComments(readText(path)))) {
                        return new WorkflowInspection(true, false);
                    }
                } catch (IOException ignored) {
                    indeterminate = true;
                }
            }
        } catch (IOException ignored) {
            return new WorkflowInspection(false, true);
        }
        return new WorkflowInspection(false, indeterminate);
    }

    /**
     * Returns true when the candidate lies outside the root after normalization, or when any path
     * element from just below the root down to the candidate is a symbolic link. Example: root /r
     * and candidate /r/a/b test /r/a and then /r/a/b.
     */
    private static boolean containsSymbolicLink(Path trustedRoot, Path candidate) {
        Path root = trustedRoot.toAbsolutePath().normalize();
        Path target = candidate.toAbsolutePath().normalize();
        if (!target.startsWith(root)) {
            return true;
        }
        Path current = root;
        for (Path segment : root.relativize(target)) {
            current = current.resolve(segment);
            if (Files.isSymbolicLink(current)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Refuses anything but a regular, non-link file, and also opens it with NOFOLLOW_LINKS. Asking
     * for MAX_FILE_BYTES + 1 bytes detects an oversized file without reading all of it: getting
     * 1,048,577 bytes back means the file exceeds the limit and an IOException is thrown.
     */
    private static byte[] readBounded(Path file) throws IOException {
        if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS) || Files.isSymbolicLink(file)) {
            throw new IOException("Build file is not a regular local file.");
        }
        try (InputStream input = Files.newInputStream(file, LinkOption.NOFOLLOW_LINKS)) {
            byte[] bytes = input.readNBytes(MAX_FILE_BYTES + 1);
            if (bytes.length > MAX_FILE_BYTES) {
                throw new IOException("Build file size is outside the inspection limit.");
            }
            return bytes;
        }
    }

    /**
     * Decodes as UTF-8. The String constructor replaces malformed byte sequences instead of
     * failing, so decoding itself never throws.
     */
    private static String readText(Path file) throws IOException {
        return new String(readBounded(file), StandardCharsets.UTF_8);
    }

    /**
     * `#` starts a comment only at the start of the text or after whitespace, so `a#b` is kept.
     * Quoted `#` is also kept; a quote opens only where a value starts, so `don't` opens none.
     * `''` inside single quotes and `\` inside double quotes do not end the quote.
     */
    private static String stripYamlComments(String contents) {
        // Quoted text is copied as is, quotes included, so hasKnownWorkflowDeclaration can still
        // unquote `uses:` and `run:` values itself.
        StringBuilder output = new StringBuilder(contents.length());
        char quote = 0;
        boolean escaped = false;
        for (int index = 0; index < contents.length(); index++) {
            char value = contents.charAt(index);
            if (quote != 0) {
                output.append(value);
                if (quote == '"' && value == '\\' && !escaped) {
                    escaped = true;
                    continue;
                }
                if (value == quote && !escaped) {
                    if (quote == '\'' && index + 1 < contents.length()
                            && contents.charAt(index + 1) == '\'') {
                        output.append(contents.charAt(++index));
                    } else {
                        quote = 0;
                    }
                    escaped = false;
                    continue;
                }
                escaped = false;
                continue;
            }
            // Opening positions also include the spot after '[', '{' or ',', so quoted items in
            // YAML flow collections are recognized.
            if ((value == '"' || value == '\'')
                    && (index == 0 || Character.isWhitespace(contents.charAt(index - 1))
                            || "[{,".indexOf(contents.charAt(index - 1)) >= 0)) {
                quote = value;
                output.append(value);
                continue;
            }
            if (value == '#' && (index == 0 || Character.isWhitespace(contents.charAt(index - 1)))) {
                while (index < contents.length() && contents.charAt(index) != '\n') {
                    index++;
                }
                // The comment text is dropped but its newline is kept, so line splitting and
                // indentation in the later workflow walk stay unchanged. A comment on the last
                // line adds no newline.
                if (index < contents.length()) {
                    output.append('\n');
                }
            } else {
                output.append(value);
            }
        }
        return output.toString();
    }

    /**
     * Returns the first direct child element with the given local name, never a deeper descendant,
     * or null for a null parent or no match. Chained calls therefore tolerate missing elements.
     */
    private static Element directChild(Element parent, String name) {
        if (parent == null) {
            return null;
        }
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element element && name.equals(localName(element))) {
                return element;
            }
        }
        return null;
    }

    /**
     * Falls back to the tag name when a node has no local name, as happens for nodes built without
     * namespace awareness.
     */
    private static String localName(Element element) {
        String name = element.getLocalName();
        return name == null ? element.getTagName() : name;
    }

    /**
     * A missing element reads as an empty string, which MavenCoordinate.concrete treats as
     * unresolved.
     */
    private static String text(Element element) {
        return element == null ? "" : element.getTextContent().strip();
    }

    /**
     * ABSENT and PRESENT are definite; INDETERMINATE feeds the overall indeterminate flag in
     * inspect.
     */
    private enum FileInspection {
        ABSENT,
        PRESENT,
        INDETERMINATE
    }

    /**
     * inspectMaven never returns both flags true. Configured is set only with indeterminate false.
     */
    private record MavenInspection(boolean configured, boolean indeterminate) {}

    /**
     * Compared by value through record equality when a parent POM is matched against the child's
     * <parent> declaration.
     */
    private record MavenCoordinate(String groupId, String artifactId, String version) {
        /**
         * Concrete means every part is non-empty and none holds a ${…} property reference; only
         * concrete coordinates are compared.
         */
        private boolean concrete() {
            return !groupId.isEmpty()
                    && !artifactId.isEmpty()
                    && !version.isEmpty()
                    && !groupId.contains("${")
                    && !artifactId.contains("${")
                    && !version.contains("${");
        }
    }

    private record TextInspection(boolean configured, boolean indeterminate) {}

    /**
     * aliasFound is true when a requested alias appears in [plugins] at all, even with a
     * non-analyzer ID. inspectGradle uses it to tell a definite negative from an unresolved alias.
     */
    private record CatalogInspection(boolean configured, boolean aliasFound) {}

    /**
     * Comment-stripped Gradle text plus whether a string or block comment was left unclosed.
     */
    private record GradleText(String text, boolean indeterminate) {}

    private record WorkflowInspection(boolean configured, boolean indeterminate) {}

    /**
     * Property names whose presence as a direct child of <properties> in a POM counts as Sonar
     * configuration.
     */
    private static final class SonarProperties {
        private static final Set<String> SONAR_PROPERTIES =
                Set.of("sonar.projectKey", "sonar.host.url",
                        "sonar.organization", "sonar.sources");
    }
}
