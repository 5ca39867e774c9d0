/*
 * Builds thread factories for BootUI's own threads and holds the engine's class loader to give
 * them.
 */
package io.github.bratevio.bootui.engine.support;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/// Threads that BootUI itself starts. Their names begin with `bootui-`, which is how a thread
/// capture tells them from the application's.
public final class BootUiThreads {

    /// The engine's own class loader, for threads that must not pin a caller's loader.
    public static final ClassLoader ENGINE_LOADER = BootUiThreads.class.getClassLoader();

    private BootUiThreads() {}

    /// Daemon threads named `prefix` and a counter from 1, with `loader` as context class loader.
    public static ThreadFactory daemonFactory(String prefix, ClassLoader loader) {
        // The counter belongs to one factory, so each factory numbers from 1. The prefix is used
        // as given, so "bootui-sql-" yields "bootui-sql-1", and ThreadDumpService marks a thread
        // as BootUI's own only if its prefix starts with bootui-. Daemon threads do not keep the
        // JVM alive.
        AtomicInteger counter = new AtomicInteger();
        return runnable -> {
            Thread thread = new Thread(runnable, prefix + counter.incrementAndGet());
            thread.setDaemon(true);
            thread.setContextClassLoader(loader);
            return thread;
        };
    }
}
