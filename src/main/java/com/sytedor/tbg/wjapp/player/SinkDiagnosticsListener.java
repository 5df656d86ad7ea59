package com.sytedor.tbg.wjapp.player;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Receives the codec selector's decoder ordering (one line per query) and writes it to the
 * backend's diagnostics log, tagged with the backend's ids.
 */
public final class SinkDiagnosticsListener implements Function1 {
    public final ExoPlayerBackend backend;

    public SinkDiagnosticsListener(ExoPlayerBackend backend) {
        this.backend = backend;
    }

    @Override
    public Object invoke(Object line) {
        ExoPlayerBackend backend = this.backend;
        backend.diagnostics.logRedacted("coreId=" + backend.coreId + " playerInstanceId=" + backend.playerInstanceId
                + " backendInstanceId=" + backend.backendInstanceId + " " + line);
        return Unit.INSTANCE;
    }
}
