/*
 * Stand-in for the webview_flutter_android plugin's pigeon-generated
 * io.flutter.plugins.webviewflutter.AndroidWebkitLibraryPigeonInstanceManager, written for this
 * project with only the members that the app's code uses: containsInstance, and the state that its
 * cleanup runnable (releaseAllFinalizedInstances, merged into an app class) reads and writes
 * (private fields in the plugin).
 */
package io.flutter.plugins.webviewflutter;

import android.os.Handler;
import android.os.Looper;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.WeakHashMap;

public class AndroidWebkitLibraryPigeonInstanceManager {
  /** Told when a weakly held instance was finalized. */
  public interface PigeonFinalizationListener {
    void onFinalize(long identifier);
  }

  public final PigeonFinalizationListener finalizationListener;
  public final WeakHashMap<Object, Long> identifiers = new WeakHashMap<>();
  public final HashMap<Long, WeakReference<Object>> weakInstances = new HashMap<>();
  public final HashMap<Long, Object> strongInstances = new HashMap<>();
  public final ReferenceQueue<Object> referenceQueue = new ReferenceQueue<>();
  public final HashMap<WeakReference<Object>, Long> weakReferencesToIdentifiers = new HashMap<>();
  public final Handler handler = new Handler(Looper.getMainLooper());
  public Runnable releaseAllFinalizedInstancesRunnable;
  public boolean hasFinalizationListenerStopped;
  public long clearFinalizedWeakReferencesInterval = 3000;

  public AndroidWebkitLibraryPigeonInstanceManager(PigeonFinalizationListener finalizationListener) {
    this.finalizationListener = finalizationListener;
  }

  public boolean containsInstance(Object instance) {
    return identifiers.containsKey(instance);
  }
}
