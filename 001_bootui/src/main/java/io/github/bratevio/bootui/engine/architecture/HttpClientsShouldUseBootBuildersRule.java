/*
 * Builds an ArchUnit rule that reports handwritten classes which call, or pass as method
 * references, the static builder or create factories of RestClient or WebClient on the Spring
 * platform. Which of the two owners is watched depends on whether the matching Boot customizer
 * class can be loaded through the classPresent predicate; with neither loadable, or on another
 * platform, rule returns null. The condition sends every method call and then every method
 * reference of a class through one report method. Those steps share one set of consumed configure
 * calls, so a RestClientBuilderConfigurer.configure call on the same source line exempts exactly
 * one no-argument RestClient.builder() call.
 */
package io.github.bratevio.bootui.engine.architecture;

import com.tngtech.archunit.base.DescribedPredicate;
import com.tngtech.archunit.core.domain.AccessTarget;
import com.tngtech.archunit.core.domain.JavaClass;
import com.tngtech.archunit.core.domain.JavaClasses;
import com.tngtech.archunit.core.domain.JavaCodeUnit;
import com.tngtech.archunit.core.domain.JavaCodeUnitAccess;
import com.tngtech.archunit.core.domain.JavaMethodCall;
import com.tngtech.archunit.core.domain.JavaMethodReference;
import com.tngtech.archunit.lang.ArchCondition;
import com.tngtech.archunit.lang.ArchRule;
import com.tngtech.archunit.lang.ConditionEvents;
import com.tngtech.archunit.lang.SimpleConditionEvent;
import com.tngtech.archunit.lang.syntax.ArchRuleDefinition;

import io.github.bratevio.bootui.engine.archunit.KotlinBytecode;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;

/** Flags HTTP clients hand-built from the static {@code RestClient}/{@code WebClient} factories when Boot's builder is available. */
final class HttpClientsShouldUseBootBuildersRule extends AbstractArchitectureRule {

    /**
     * Owner names are compared with call targets, while the marker names are only probed with
     * classPresent; each marker that loads enables its owner.
     */
    static final String REST_CLIENT = "org.springframework.web.client.RestClient";
    static final String WEB_CLIENT = "org.springframework.web.reactive.function.client.WebClient";
    static final String REST_CLIENT_MODULE_MARKER = "org.springframework.boot.restclient.RestClientCustomizer";
    static final String WEB_CLIENT_MODULE_MARKER = "org.springframework.boot.webclient.WebClientCustomizer";

    /**
     * Any overload with these names on a watched owner is flagged, whatever its parameters; only
     * the no-argument builder can be exempted.
     */
    private static final Set<String> FACTORY_METHODS = Set.of("builder", "create");
    /**
     * Exact configurer names; isRestClientConfigurerConfigureTarget also accepts any owner whose
     * name ends in RestClientBuilderConfigurer after a dot or a dollar sign.
     */
    private static final Set<String> REST_CLIENT_BUILDER_CONFIGURERS = Set.of(
            "org.springframework.boot.restclient.autoconfigure.RestClientBuilderConfigurer",
            "org.springframework.boot.autoconfigure.web.client.RestClientBuilderConfigurer");

    /**
     * Tested once per marker on every rule call, so the watched owners are decided when the rule
     * is built, not per class.
     */
    private final Predicate<String> classPresent;

    HttpClientsShouldUseBootBuildersRule() {
        // Defaults to real class loading through isClassPresent.
        this(HttpClientsShouldUseBootBuildersRule::isClassPresent);
    }

    /**
     * Takes the presence check as a parameter, so the watched owners can be fixed without
     * depending on the runtime classpath.
     */
    HttpClientsShouldUseBootBuildersRule(Predicate<String> classPresent) {
        super(new ArchitectureRuleDefinition(
                "ARCH-SPRING-025",
                "HTTP clients should be built from Spring Boot's auto-configured builder",
                ArchitectureCategory.SPRING_STEREOTYPES,
                "LOW",
                "Detects calls to RestClient.builder(..), RestClient.create(..), WebClient.builder(), or "
                        + "WebClient.create(..) when Spring Boot's matching builder is available. Clients built this way "
                        + "skip the context's message converters, the ObservationRegistry (http.client.requests metrics "
                        + "and trace propagation), and every RestClientCustomizer or WebClientCustomizer, so their calls "
                        + "are invisible to metrics, traces, and BootUI.",
                "Inject Spring Boot's RestClient.Builder or WebClient.Builder and build from it. The builder bean is a "
                        + "prototype; call clone() before building several clients from one instance. To start from Boot's "
                        + "defaults on a fresh builder, use RestClientBuilderConfigurer.",
                "https://docs.spring.io/spring-boot/reference/io/rest-client.html"));
        this.classPresent = classPresent;
    }

    @Override
    ArchRule rule(ArchitectureContext context) {
        // A null result means no rule applies; the same null comes back below when no marker class
        // is present.
        if (context.platform() != ArchitecturePlatform.SPRING) {
            return null;
        }
        // Example: with only the RestClient customizer loadable, owners is {RestClient}, so
        // WebClient.create() calls are never reported.
        Set<String> owners = new HashSet<>();
        if (classPresent.test(REST_CLIENT_MODULE_MARKER)) {
            owners.add(REST_CLIENT);
        }
        if (classPresent.test(WEB_CLIENT_MODULE_MARKER)) {
            owners.add(WEB_CLIENT);
        }
        if (owners.isEmpty()) {
            return null;
        }
        // Whether a class counts as handwritten is decided only by its name being in
        // codingClasses.
        JavaClasses handwritten = context.codingClasses();
        DescribedPredicate<JavaClass> notGenerated = new DescribedPredicate<>("are not positively identified as generated") {
            @Override
            public boolean test(JavaClass type) {
                return handwritten.contain(type.getName());
            }
        };
        return ArchRuleDefinition.classes()
                .that(ArchitectureRuleSupport.observed(notGenerated, context))
                .should(new ArchCondition<>("not build HTTP clients from static factories") {
                    @Override
                    public void check(JavaClass javaClass, ConditionEvents events) {
                        // A RestClient.builder() handed to a RestClientBuilderConfigurer on the same line is
                        // exempt; each configure(..) call can exempt only one builder call.
                        Set<JavaMethodCall> consumedConfigurers = new HashSet<>();
                        // consumedConfigurers is created fresh for each class and shared by both
                        // loops, so a configure call used up by one builder call cannot exempt
                        // another in the same class.
                        for (JavaMethodCall call : javaClass.getMethodCallsFromSelf()) {
                            report(call, call.getTarget(), consumedConfigurers, events);
                        }
                        // `WebClient::builder` passed as a Supplier is a method reference, not a method call.
                        for (JavaMethodReference reference : javaClass.getMethodReferencesFromSelf()) {
                            report(reference, reference.getTarget(), consumedConfigurers, events);
                        }
                    }

                    private void report(JavaCodeUnitAccess<?> access, AccessTarget.CodeUnitAccessTarget target,
                                        Set<JavaMethodCall> consumedConfigurers, ConditionEvents events) {
                        String name = target.getOwner().getName();
                        // Both owner and method name must match; calls to, say,
                        // RestClient.Builder.build() fall out here.
                        if (!owners.contains(name) || !FACTORY_METHODS.contains(target.getName())) {
                            return;
                        }
                        // The exemption needs a real call rather than a method reference, owner
                        // RestClient, name builder, no parameters, and an unconsumed configure
                        // call on the same line.
                        if (access instanceof JavaMethodCall call
                                && REST_CLIENT.equals(name)
                                && target.getName().equals("builder")
                                && target.getRawParameterTypes().isEmpty()
                                && isConfiguredByRestClientBuilderConfigurer(call, consumedConfigurers)) {
                            return;
                        }
                        // The origin goes through unwrapSuspendImplOrigin before its full name is
                        // written into the message.
                        JavaCodeUnit unit = KotlinBytecode.unwrapSuspendImplOrigin(access.getOrigin());
                        // The simple name is the text after the last dot, so RestClient's full
                        // name gives RestClient and the message reads "RestClient.builder(..)".
                        String simpleName = name.substring(name.lastIndexOf('.') + 1);
                        events.add(SimpleConditionEvent.violated(access, unit.getFullName()
                                + " builds a " + simpleName + " with " + simpleName + "." + target.getName()
                                + "(..) instead of Spring Boot's auto-configured " + simpleName + ".Builder "
                                + access.getSourceCodeLocation()));
                    }
                })
                .as("HTTP clients should be built from Spring Boot's auto-configured builder");
    }

    private static boolean isConfiguredByRestClientBuilderConfigurer(JavaMethodCall builderCall,
                                                                     Set<JavaMethodCall> consumedConfigurers) {
        // Same-line position is the only link between the builder call and the configure call, so
        // a non-positive line number, meaning no line information, turns the exemption off.
        int lineNumber = builderCall.getLineNumber();
        if (lineNumber <= 0) {
            return false;
        }
        // Scans every call in the same code unit; with two builder() calls and one configure call
        // on one line, the first consumes it and the second is reported.
        for (JavaMethodCall call : builderCall.getOrigin().getMethodCallsFromSelf()) {
            if (call.getLineNumber() != lineNumber) {
                continue;
            }
            AccessTarget.CodeUnitAccessTarget target = call.getTarget();
            // The add runs only for a matching configure target, and returns false when that call
            // is already in the set, which skips it.
            if (!isRestClientConfigurerConfigureTarget(target) || !consumedConfigurers.add(call)) {
                continue;
            }
            return true;
        }
        return false;
    }

    private static boolean isRestClientConfigurerConfigureTarget(AccessTarget.CodeUnitAccessTarget target) {
        if (!target.getName().equals("configure")) {
            return false;
        }
        String name = target.getOwner().getName();
        return REST_CLIENT_BUILDER_CONFIGURERS.contains(name)
                || name.endsWith(".RestClientBuilderConfigurer")
                || name.endsWith("$RestClientBuilderConfigurer");
    }

    /**
     * Tries this class's own loader and then the thread context loader, skipping null ones;
     * passing false to Class.forName loads without running static initializers.
     */
    private static boolean isClassPresent(String name) {
        for (ClassLoader loader : new ClassLoader[] {
                HttpClientsShouldUseBootBuildersRule.class.getClassLoader(),
                Thread.currentThread().getContextClassLoader()
        }) {
            if (loader == null) {
                continue;
            }
            // A class that is found but fails to link is treated like a missing one, and the next
            // loader is tried.
            try {
                Class.forName(name, false, loader);
                return true;
            } catch (ClassNotFoundException | LinkageError ignored) {
                // Keep checking other class loaders, then treat the module as absent.
            }
        }
        return false;
    }
}
