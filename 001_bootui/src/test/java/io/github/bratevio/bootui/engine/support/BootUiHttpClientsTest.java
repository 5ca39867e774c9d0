package io.github.bratevio.bootui.engine.support;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class BootUiHttpClientsTest {

    @Test
    void clientsShareOneDaemonExecutor() throws Exception {
        Executor executor = BootUiHttpClients.newBuilder().build().executor().orElseThrow();
        assertSame(executor, BootUiHttpClients.newBuilder().build().executor().orElseThrow());
        Thread thread = CompletableFuture.supplyAsync(Thread::currentThread, executor).get(10, TimeUnit.SECONDS);
        assertTrue(thread.isDaemon());
        assertTrue(thread.getName().matches("bootui-http-\\d+"), thread.getName());
        assertSame(BootUiThreads.ENGINE_LOADER, thread.getContextClassLoader());
    }
}
