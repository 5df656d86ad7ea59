/*
 * Stand-in for androidx.lifecycle.LifecycleRegistry (lifecycle-runtime, an AAR that Maven Central does
 * not serve as a jar), written for this project: only the member the app's code calls. It keeps the
 * state that each handled event leads to; it has no observers.
 */
package androidx.lifecycle;

public class LifecycleRegistry {
  private Lifecycle.State state = Lifecycle.State.INITIALIZED;

  public void handleLifecycleEvent(Lifecycle.Event event) {
    state = event.getTargetState();
  }
}
