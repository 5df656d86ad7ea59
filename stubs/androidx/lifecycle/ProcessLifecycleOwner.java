/*
 * Stand-in for androidx.lifecycle.ProcessLifecycleOwner (lifecycle-process, an AAR that Maven Central
 * does not serve as a jar), written for this project: only the members the app's code reaches. The
 * app's code holds the body of its delayed pause runnable, so the counters, flags and registry,
 * private in the library, are public here.
 */
package androidx.lifecycle;

public final class ProcessLifecycleOwner {
  public int startedCounter;
  public int resumedCounter;
  public boolean pauseSent = true;
  public boolean stopSent = true;
  public final LifecycleRegistry registry = new LifecycleRegistry();
}
