// Stand-in for cling's org.fourthline.cling.UpnpServiceConfiguration (not served by any registry):
// only the members the app and the other stand-ins call.
package org.fourthline.cling;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

public interface UpnpServiceConfiguration {
    ExecutorService getSyncProtocolExecutorService();

    Executor getAsyncProtocolExecutor();

    void shutdown();
}
