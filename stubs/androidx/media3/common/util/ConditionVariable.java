/*
 * Stand-in for media3's androidx.media3.common.util.ConditionVariable, written for this project:
 * only the members the app's code calls (media3 is not served here).
 */
package androidx.media3.common.util;

public class ConditionVariable {
  private boolean isOpen;

  /** Opens the condition and releases the threads that wait on it; false if it was open already. */
  public synchronized boolean open() {
    if (isOpen) {
      return false;
    }
    isOpen = true;
    notifyAll();
    return true;
  }
}
