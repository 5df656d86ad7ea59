package gate;

import app.fetch.ResultCallback;

import com.sytedor.tbg.wjapp.player.PlayerEventsForwarder;

import java.util.List;

import policy.ForwardingPolicy;

/**
 * Passes the node-probe results of one media source on to its forwarder while the gate is open;
 * the backend closes it when the source is dropped, so late results of an old source go nowhere.
 */
public final class RequestGate implements ResultCallback {
    public final PlayerEventsForwarder forwarder;
    public final ForwardingPolicy policy;
    public boolean open = true;

    public RequestGate(PlayerEventsForwarder forwarder, ForwardingPolicy policy) {
        this.forwarder = forwarder;
        this.policy = policy;
    }

    @Override
    public void onResults(List results) {
        synchronized (this) {
            if (!open) {
                return;
            }
        }
        forwarder.onResults(results);
    }
}
