package app.foreground;

import java.util.concurrent.Executor;

import org.fourthline.cling.android.AndroidUpnpServiceConfiguration;

/**
 * The UPnP configuration of XhtDlnaBrowserService. Each asynchronous protocol task runs inside
 * DispatchTask2 kind 1, which drops the router lock timeout and the cancel-while-connecting race
 * instead of letting them escape the executor.
 */
public final class DlnaSettings extends AndroidUpnpServiceConfiguration {

    @Override
    public Executor getAsyncProtocolExecutor() {
        Executor executor = super.getAsyncProtocolExecutor();
        return runnable -> executor.execute(new DispatchTask2(1, runnable));
    }
}
