/*
 * Runs three independent jobs once and prints each result: a static security scan of a project
 * folder, one capture of this JVM's threads, and two properties passed through the secret masker.
 * When a second argument is given, it also prints the row-limit analysis of that SQL. The thread
 * service runs under ReadingPolicy, which allows full values and every panel, and is closed as
 * soon as its rows are printed.
 */
package io.github.bratevio.bootui.example;

import io.github.bratevio.bootui.core.SecretMasker;
import io.github.bratevio.bootui.core.ValueExposure;
import io.github.bratevio.bootui.core.dto.CapturedThreadDto;
import io.github.bratevio.bootui.core.dto.SecurityReport;
import io.github.bratevio.bootui.core.dto.SecurityRuleResultDto;
import io.github.bratevio.bootui.core.dto.ThreadCaptureSummary;
import io.github.bratevio.bootui.engine.correlation.RequestIds;
import io.github.bratevio.bootui.engine.correlation.RunIdentity;
import io.github.bratevio.bootui.engine.sqltrace.SqlRowLimits;
import io.github.bratevio.bootui.engine.staticsecurity.StaticSecurityAdvisorService;
import io.github.bratevio.bootui.engine.threads.ThreadAnalysisService;
import io.github.bratevio.bootui.engine.threads.ThreadCaptureSettings;
import io.github.bratevio.bootui.engine.threads.ThreadDumpService;
import io.github.bratevio.bootui.spi.ExposurePolicy;
import io.github.bratevio.bootui.spi.McpPanelPolicy;

import java.nio.file.Path;
import java.time.Clock;

/// Runs the engine's jobs once: `BootUiExample [project-folder] [sql]`. Prints the static security
/// report of the folder (default: the current directory), a capture of this JVM's threads, two
/// property values through the secret masker and, when given, the row-limit analysis of the SQL.
public final class BootUiExample {

    private BootUiExample() {}

    public static void main(String[] args) {
        // With no argument the current directory is scanned; the path is made absolute and
        // normalized before use.
        Path project = Path.of(args.length > 0 ? args[0] : ".").toAbsolutePath().normalize();

        // The scanner gets the folder through a supplier and takes its time from the UTC system
        // clock.
        SecurityReport report = new StaticSecurityAdvisorService(() -> project, Clock.systemUTC()).scan();
        System.out.println("== Static security report of " + project);
        System.out.println("status: " + report.scan().status());
        System.out.println("message: " + report.scan().message());
        for (SecurityRuleResultDto finding : report.results()) {
            // Violations are joined with spaces, so a rule without violations prints nothing after
            // its colon.
            System.out.println("finding " + finding.id() + " " + finding.severity() + ": "
                    + String.join(" ", finding.violations()));
        }

        ExposurePolicy exposure = new ReadingPolicy();
        ThreadCaptureSettings settings = ThreadCaptureSettings.defaults();
        // try-with-resources closes the service after printing, after which it refuses further
        // captures; a separate ReadingPolicy instance serves as the panel policy, and the run gets
        // its id from RequestIds.next().
        try (ThreadAnalysisService threads = new ThreadAnalysisService(new ThreadDumpService(settings, exposure),
                settings, new RunIdentity(RequestIds.next(), System.currentTimeMillis()), exposure,
                new ReadingPolicy(), () -> false)) {
            ThreadCaptureSummary summary = threads.capture();
            System.out.println("== Threads of this JVM");
            System.out.println("capture " + summary.id() + ": quality " + summary.quality() + ", "
                    + summary.durationMillis() + " ms, states " + summary.stateCounts() + ", deadlock "
                    + (summary.deadlockDetected() ? summary.deadlockedThreadIds() : "none"));
            // All filters, sorting and paging are null, so the service's defaults decide which
            // threads are printed and in what order.
            for (CapturedThreadDto row : threads.threads(summary.id(), null, null, null, null, null, null).threads()) {
                System.out.println("  " + row.thread().id() + " " + row.thread().name() + " " + row.thread().state()
                        + " " + row.activity());
            }
        }

        SecretMasker masker = new SecretMasker();
        System.out.println("== Secret masking");
        // Each pair is a name and a value: the password value is replaced by the masker, and the
        // port is printed unchanged.
        for (String[] property : new String[][] {{"spring.datasource.password", "s3cret"}, {"server.port", "8080"}}) {
            String name = property[0];
            System.out.println(name + " = " + (masker.shouldMask(name, property[1]) ? masker.mask(name, property[1])
                    : property[1]));
        }

        // The SQL must come as a single argument, so a statement with spaces has to be quoted on
        // the command line.
        if (args.length > 1) {
            System.out.println("== SQL row limits of: " + args[1]);
            System.out.println(SqlRowLimits.analyze(args[1]));
        }
    }

    /// Reveals values in full and lets every panel be read and acted on, as a host would allow.
    private static final class ReadingPolicy implements ExposurePolicy, McpPanelPolicy {

        @Override
        public ValueExposure valueExposure() {
            return ValueExposure.FULL;
        }

        @Override
        public boolean maskSecrets() {
            // Unlike the test's policy, this one asks for secrets to be masked.
            return true;
        }

        @Override
        public boolean isEnabled(String panelId) {
            return true;
        }

        @Override
        public String disabledReason(String panelId) {
            // No reason is given because isEnabled is always true, so the panel is never disabled.
            return null;
        }

        @Override
        public boolean isReadOnly(String panelId) {
            return false;
        }

        @Override
        public String readOnlyReason(String panelId) {
            return null;
        }
    }
}
