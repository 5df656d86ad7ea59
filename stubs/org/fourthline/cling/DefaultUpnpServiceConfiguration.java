// Stand-in for cling's org.fourthline.cling.DefaultUpnpServiceConfiguration (not served by any
// registry): one executor for all protocols, as cling's default has.
package org.fourthline.cling;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class DefaultUpnpServiceConfiguration implements UpnpServiceConfiguration {
    private ExecutorService defaultExecutorService;

    public DefaultUpnpServiceConfiguration() {
    }

    /**
     * Makes the pool on the first call, where cling's configuration makes it in its constructor;
     * later calls return that same pool.
     */
    protected synchronized ExecutorService getDefaultExecutorService() {
        if (defaultExecutorService == null) {
            defaultExecutorService = createDefaultExecutorService();
        }
        return defaultExecutorService;
    }

    protected ExecutorService createDefaultExecutorService() {
        AtomicInteger count = new AtomicInteger();
        return Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "cling-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
    }

    @Override
    public ExecutorService getSyncProtocolExecutorService() {
        return getDefaultExecutorService();
    }

    @Override
    public Executor getAsyncProtocolExecutor() {
        return getDefaultExecutorService();
    }

    @Override
    public void shutdown() {
        getDefaultExecutorService().shutdownNow();
    }
}
