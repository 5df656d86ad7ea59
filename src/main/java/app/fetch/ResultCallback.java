package app.fetch;

import java.util.List;

/**
 * Receives a whole batch of ProbeEvent results in one call.
 */
public interface ResultCallback {
  void onResults(List<ProbeEvent> results);
}
