package com.sytedor.tbg.wjapp.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.view.TextureView;
import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartMessenger;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewRegistryImpl;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app on a phone, for the start and the tests: launches it as Android does (the Application from
 * the manifest, LauncherActivity, the activities and services the app starts), plays the Dart side
 * through the Flutter stand-in's messenger, and records what the app sends to Dart.
 */
public final class Phone {
  /** Everything the app sent to Dart, as "channel.method args" or "event channel payload". */
  public final List<String> sent = Collections.synchronizedList(new ArrayList<>());
  /** How Dart answers the app's invokeMethod, by method: a value, or a String[] {code, message}. */
  public final Map<String, Object> answers = new HashMap<>();
  public final Application app = RuntimeEnvironment.getApplication();
  public final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
  public final Map<ComponentName, ServiceController<? extends Service>> services = new HashMap<>();
  private final Map<Integer, PlatformView> views = new HashMap<>();
  private final PrintStream out;

  /** A phone (4 GiB of memory, picture-in-picture) that prints what happens to out (null: silent). */
  public Phone(PrintStream out) {
    this.out = out;
    DartMessenger.dartSide = new Dart();
    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
    ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
    memory.totalMem = 4L << 30;
    memory.availMem = 2L << 30;
    memory.threshold = 256L << 20;
    shadowOf((ActivityManager) app.getSystemService(Application.ACTIVITY_SERVICE)).setMemoryInfo(memory);
  }

  /** Launches the app from its launcher activity. */
  public static Phone start(PrintStream out) throws Exception {
    Phone phone = new Phone(out);
    phone.bindable("com.sytedor.tbg.wjapp.XhtDlnaBrowserService");
    phone.launch(new Intent().setClassName(phone.app, "com.sytedor.tbg.wjapp.LauncherActivity"));
    phone.settle(200);
    return phone;
  }

  private void print(String line) {
    if (out != null) out.println(line);
  }

  /** The messenger of the newest Flutter activity's engine. */
  public DartMessenger dart() {
    for (int i = activities.size() - 1; i >= 0; i--) {
      Activity a = activities.get(i).get();
      if (a instanceof FlutterActivity && ((FlutterActivity) a).getFlutterEngine() != null) {
        FlutterEngine engine = ((FlutterActivity) a).getFlutterEngine();
        return DartMessenger.of(engine);
      }
    }
    throw new IllegalStateException("no Flutter activity is running");
  }

  /** A call from Dart, answered within ms (the main looper and the started components run). */
  public DartMessenger.Reply call(String channel, String method, Object args, long ms)
      throws Exception {
    DartMessenger.Reply reply = dart().callFromDart(channel, method, args);
    long end = System.currentTimeMillis() + ms;
    while (!reply.replied && System.currentTimeMillis() < end) settle(20);
    return reply;
  }

  public DartMessenger.Reply call(String channel, String method, Object args) throws Exception {
    return call(channel, method, args, 15000);
  }

  public void launch(Intent intent) throws Exception {
    @SuppressWarnings("unchecked")
    Class<? extends Activity> type =
        (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
    activities.add(controller);
    print("< activity " + type.getSimpleName() + " " + extras(intent));
    controller.setup();
  }

  /**
   * A service that the app binds: the phone creates it, so that a bind gets its binder. (Robolectric
   * hands a bind only a binder registered in advance.)
   */
  public void bindable(String className) throws Exception {
    Intent intent = new Intent().setClassName(app, className);
    @SuppressWarnings("unchecked")
    Class<? extends Service> type = (Class<? extends Service>) Class.forName(className);
    ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create();
    services.put(intent.getComponent(), controller);
    shadowOf(app).setComponentNameAndServiceForBindService(
        intent.getComponent(), controller.get().onBind(intent));
  }

  public void startService(Intent intent) throws Exception {
    ComponentName name = intent.getComponent();
    ServiceController<? extends Service> controller = services.get(name);
    if (controller == null) {
      @SuppressWarnings("unchecked")
      Class<? extends Service> type = (Class<? extends Service>) Class.forName(name.getClassName());
      controller = Robolectric.buildService(type, intent).create();
      services.put(name, controller);
    }
    print("< service " + name.getShortClassName() + " " + intent.getAction() + " " + extras(intent));
    controller.withIntent(intent).startCommand(0, 1);
  }

  /** The newest activity, or the newest of the given class name. */
  public ActivityController<? extends Activity> activity(String className) {
    for (int i = activities.size() - 1; i >= 0; i--) {
      ActivityController<? extends Activity> c = activities.get(i);
      if (className == null || c.get().getClass().getName().equals(className)) return c;
    }
    throw new IllegalStateException("no such activity: " + className);
  }

  public void lifecycle(String step, String className) {
    ActivityController<? extends Activity> c = activity(className);
    switch (step) {
      case "pause": c.pause(); break;
      case "resume": c.resume(); break;
      case "stop": c.stop(); break;
      case "start": c.restart(); break;
      case "destroy": c.pause().stop().destroy(); activities.remove(c); break;
      case "config": {
        Configuration config = new Configuration(app.getResources().getConfiguration());
        config.orientation =
            config.orientation == Configuration.ORIENTATION_LANDSCAPE
                ? Configuration.ORIENTATION_PORTRAIT
                : Configuration.ORIENTATION_LANDSCAPE;
        c.configurationChange(config);
        break;
      }
      default: throw new IllegalArgumentException(step);
    }
  }

  /**
   * Dart shows a platform view of type with id: the factory that the app registered creates it and
   * the display makes its surface available at width x height.
   */
  public PlatformView view(String type, int id, int width, int height) {
    FlutterActivity host = null;
    for (int i = activities.size() - 1; i >= 0 && host == null; i--) {
      if (activities.get(i).get() instanceof FlutterActivity) host = (FlutterActivity) activities.get(i).get();
    }
    PlatformViewRegistryImpl registry =
        (PlatformViewRegistryImpl) host.getFlutterEngine().getPlatformViewsController().getRegistry();
    PlatformView view = registry.getFactory(type).create(host, id, null);
    views.put(id, view);
    if (view.getView() instanceof TextureView) {
      TextureView texture = (TextureView) view.getView();
      texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(id), width, height);
    }
    print("< view " + type + " " + id + " " + width + "x" + height);
    return view;
  }

  /** Dart disposes the platform view with id. */
  public void disposeView(int id) {
    PlatformView view = views.remove(id);
    if (view != null) view.dispose();
  }

  /** The system moves the newest activity into or out of picture-in-picture. */
  public void pip(boolean on) {
    Activity activity = activity(null).get();
    ReflectionHelpers.setField(shadowOf(activity), "isInPictureInPictureMode", on);
    activity.onPictureInPictureModeChanged(on, app.getResources().getConfiguration());
  }

  public void trim(int level) {
    if (!activities.isEmpty()) activity(null).get().onTrimMemory(level);
    app.onTrimMemory(level);
  }

  public void lowMemory() {
    if (!activities.isEmpty()) activity(null).get().onLowMemory();
    app.onLowMemory();
  }

  /**
   * Lets ms pass: the main looper runs what is due while background threads work in real time; the
   * activities and services that the app starts, finishes or stops are run as they come.
   */
  public void settle(long ms) throws Exception {
    long last = System.currentTimeMillis();
    long end = last + ms;
    do {
      // The main looper's clock keeps pace with the real time that passes.
      long now = System.currentTimeMillis();
      ShadowLooper.idleMainLooper(Math.max(1, now - last), TimeUnit.MILLISECONDS);
      last = now;
      Intent next;
      while ((next = shadowOf(app).getNextStartedService()) != null) {
        if (next.getComponent() != null) startService(next);
      }
      while ((next = shadowOf(app).getNextStartedActivity()) != null) {
        if (next.getComponent() != null) launch(next);
      }
      while ((next = shadowOf(app).getNextStoppedService()) != null) {
        ServiceController<? extends Service> c = services.remove(next.getComponent());
        if (c != null) {
          print("< service stopped " + next.getComponent().getShortClassName());
          c.destroy();
        }
      }
      for (ActivityController<? extends Activity> c : new ArrayList<>(activities)) {
        if (c.get().isFinishing() && !c.get().isDestroyed()) {
          print("< activity finished " + c.get().getClass().getSimpleName());
          activities.remove(c);
          c.pause().stop().destroy();
        }
      }
      for (ServiceController<? extends Service> c : new ArrayList<>(services.values())) {
        if (shadowOf(c.get()).isStoppedBySelf()) {
          services.values().remove(c);
          print("< service stopped itself " + c.get().getClass().getSimpleName());
          c.destroy();
        }
      }
      Thread.sleep(10);
    } while (System.currentTimeMillis() < end);
    ShadowLooper.idleMainLooper();
  }

  public static String extras(Intent intent) {
    Bundle b = intent.getExtras();
    if (b == null) return "{}";
    Map<String, Object> m = new LinkedHashMap<>();
    for (String k : b.keySet()) m.put(k, b.get(k));
    return show(m);
  }

  public static String show(DartMessenger.Reply reply) {
    if (!reply.replied) return "(no reply)";
    if (reply.notImplemented) return "notImplemented";
    if (reply.isError()) {
      return "error " + reply.errorCode + " " + reply.errorMessage + " " + show(reply.errorDetails);
    }
    return show(reply.result);
  }

  public static String show(Object v) {
    if (v instanceof byte[]) return "<" + ((byte[]) v).length + " bytes>";
    if (v instanceof Map) {
      StringBuilder sb = new StringBuilder("{");
      for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
        if (sb.length() > 1) sb.append(", ");
        sb.append(e.getKey()).append('=').append(show(e.getValue()));
      }
      return sb.append('}').toString();
    }
    if (v instanceof List) {
      StringBuilder sb = new StringBuilder("[");
      for (Object o : (List<?>) v) {
        if (sb.length() > 1) sb.append(", ");
        sb.append(show(o));
      }
      return sb.append(']').toString();
    }
    return String.valueOf(v);
  }

  /** Dart as the phone plays it: records what the app sends and answers as told. */
  private final class Dart implements DartMessenger.DartSide {
    private void record(String line) {
      sent.add(line);
      print("dart <- " + line);
    }

    @Override
    public void onMethodCall(
        DartMessenger m, String channel, MethodCall call, MethodChannel.Result result) {
      record(channel + "." + call.method + " " + show(call.arguments));
      if (!answers.containsKey(call.method)) return;
      Object answer = answers.get(call.method);
      if (answer instanceof String[]) {
        result.error(((String[]) answer)[0], ((String[]) answer)[1], null);
      } else {
        result.success(answer);
      }
    }

    @Override
    public void onEvent(DartMessenger m, String channel, Object event) {
      record("event " + channel + " " + show(event));
    }

    @Override
    public void onEventError(
        DartMessenger m, String channel, String code, String message, Object details) {
      record("event error " + channel + " " + code + " " + message);
    }

    @Override
    public void onEndOfStream(DartMessenger m, String channel) {
      record("end of stream " + channel);
    }

    @Override
    public void onMessage(
        DartMessenger m, String channel, Object message, BasicMessageChannel.Reply<Object> reply) {
      record("message " + channel + " " + show(message));
    }
  }
}
