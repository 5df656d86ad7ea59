/*
 * Holds one lock value chosen by kind: kind 1 gets a fresh Object, any other kind a Kotlin lazy
 * value built from ServiceFactory(6) on first access. handleEvent checks the payload and returns
 * the shared EventResult.INSTANCE.
 */
package app.foreground;

import event.EventRequest;
import event.EventResult;
import flow.FlowOperator;
import input.InputEvent;
import model.RequestSpec;
import kotlin.LazyKt;

import java.util.HashMap;

public final class SharedLock {
    public final Object lock;

    public SharedLock(int kind) {
        switch (kind) {
            case 1:
                this.lock = new Object();
                break;
            default:
                this.lock = LazyKt.lazy(new ServiceFactory(6));
                break;
        }
    }

    public static EventRequest createRequest(RequestSpec spec) {
        new FlowOperator(14);
        spec.getClass();
        new HashMap<>();
        throw null;
    }

    public EventResult handleEvent(InputEvent event) {
        // getClass() throws NullPointerException on a null payload, so a result is returned only
        // for non-null payloads.
        event.payload.getClass();
        event.payload.getClass();
        return EventResult.INSTANCE;
    }
}
