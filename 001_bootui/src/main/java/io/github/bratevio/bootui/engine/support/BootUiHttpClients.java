package io.github.bratevio.bootui.engine.support;

import java.net.http.HttpClient;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/// Process-local HTTP client factory whose clients share one cached daemon executor.
public final class BootUiHttpClients {

    public static final String THREAD_PREFIX = "bootui-http-";

    /**
     * Built once when the class loads and shared by every client created through newBuilder().
     */
    private static final ExecutorService EXECUTOR = executor();

    private BootUiHttpClients() {}

    /// Returns a builder with the BootUI-owned daemon executor already attached.
    public static HttpClient.Builder newBuilder() {
        return HttpClient.newBuilder().executor(EXECUTOR);
    }

    private static ExecutorService executor() {
        ThreadFactory factory = BootUiThreads.daemonFactory(THREAD_PREFIX, BootUiThreads.ENGINE_LOADER);
        // With a core size of 0 and a SynchronousQueue nothing is queued. A task that finds no
        // idle thread gets a new thread, with no upper bound, and idle threads exit after 60
        // seconds. Threads are daemons, so they never keep the JVM alive.
        return new ThreadPoolExecutor(
                0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue<>(), factory);
    }
}
