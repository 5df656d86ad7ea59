/*
 * Receives a whole batch of ProbeEvent samples in one call.
 */
package app.fetch;

import java.util.List;

public interface ResultCallback {
  void onResults(List<ProbeEvent> results);
}
