package com.sytedor.tbg.wjapp.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartMessenger;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import standin.DlnaRenderer;

/**
 * The start: launches the app under Robolectric as a phone does (XhtApplication from the manifest,
 * LauncherActivity, the MainActivity it starts, its engine configured by the Flutter stand-in), then
 * plays the Dart side from a script (the file named by -Dstart.script, else standard input), one
 * command a line:
 *
 * <pre>
 * call CHANNEL METHOD [JSON]        a method call from Dart; the reply is printed
 * listen CHANNEL [JSON] / cancel CHANNEL
 * answer METHOD JSON | answer METHOD error CODE [MESSAGE] | answer METHOD none
 *                                   how Dart answers the app's invokeMethod(METHOD) from now on
 * broadcast ACTION [JSON extras]    sendBroadcast
 * service CLASS [ACTION] [JSON extras]   a service start
 * launch CLASS [JSON extras]        an activity launch
 * lifecycle pause|resume|stop|start|destroy|config [CLASS]   on the newest (or CLASS's) activity
 * pip on|off                        a picture-in-picture change of the newest activity
 * trim LEVEL / lowmemory            memory trims through the activity and the application
 * sleep MS                          lets MS milliseconds pass
 * serve DIR                         a static HTTP server of DIR on 127.0.0.1; later lines may use ${BASE}
 * renderer                          the stand-in DLNA renderer on this machine
 * # ...                             a comment
 * </pre>
 *
 * Everything the app sends to Dart is printed as it happens. Services and activities that the app
 * starts are run as a phone would run them. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
  private static final PrintStream out = System.out;
  private final Map<String, Object> answers = new HashMap<>();
  private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
  private final Map<ComponentName, ServiceController<? extends Service>> services = new HashMap<>();
  private final Map<String, String> vars = new HashMap<>();
  private final List<AutoCloseable> closing = new ArrayList<>();
  private Application app;

  @Test
  public void start() throws Exception {
    app = RuntimeEnvironment.getApplication();
    DartMessenger.dartSide = new Dart();
    out.println("app: " + app.getClass().getName());
    launch(new Intent(app, Class.forName("com.sytedor.tbg.wjapp.LauncherActivity")));
    settle(200);
    String script = System.getProperty("start.script", "");
    BufferedReader in =
        script.isEmpty()
            ? new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))
            : Files.newBufferedReader(new File(script).toPath(), StandardCharsets.UTF_8);
    try {
      for (String line; (line = in.readLine()) != null; ) {
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) continue;
        for (Map.Entry<String, String> v : vars.entrySet()) {
          line = line.replace("${" + v.getKey() + "}", v.getValue());
        }
        out.println("> " + line);
        try {
          run(line);
        } catch (Exception e) {
          out.println("! " + e);
        }
        settle(50);
      }
    } finally {
      for (AutoCloseable c : closing) c.close();
      DartMessenger.dartSide = null;
    }
  }

  private void run(String line) throws Exception {
    String[] w = line.split("\\s+", 4);
    switch (w[0]) {
      case "call": {
        DartMessenger.Reply reply = messenger().callFromDart(w[1], w[2], json(w, 3));
        await(reply, 15000);
        out.println("< " + w[1] + "." + w[2] + " " + show(reply));
        break;
      }
      case "listen":
        out.println("< listen " + w[1] + " " + show(messenger().listenFromDart(w[1], json(w, 2))));
        break;
      case "cancel":
        out.println("< cancel " + w[1] + " " + show(messenger().cancelFromDart(w[1], null)));
        break;
      case "answer": {
        String[] a = line.split("\\s+", 5);
        if (a.length > 2 && a[2].equals("error")) {
          answers.put(a[1], new String[] {a[3], a.length > 4 ? a[4] : null});
        } else if (a.length > 2 && a[2].equals("none")) {
          answers.remove(a[1]);
        } else {
          answers.put(a[1], json(line.split("\\s+", 3), 2));
        }
        break;
      }
      case "broadcast": {
        Intent intent = new Intent(w[1]).setPackage(app.getPackageName());
        putExtras(intent, json(w, 2));
        app.sendBroadcast(intent);
        break;
      }
      case "service": {
        String action = w.length > 2 && !w[2].startsWith("{") ? w[2] : null;
        Intent intent = new Intent(action).setClassName(app, w[1]);
        putExtras(intent, json(line.split("\\s+", action == null ? 3 : 4), action == null ? 2 : 3));
        startService(intent);
        break;
      }
      case "launch": {
        Intent intent = new Intent().setClassName(app, w[1]);
        putExtras(intent, json(w, 2));
        launch(intent);
        break;
      }
      case "lifecycle":
        lifecycle(w[1], w.length > 2 ? w[2] : null);
        break;
      case "pip": {
        Activity activity = newest(null).get();
        boolean on = w[1].equals("on");
        org.robolectric.util.ReflectionHelpers.setField(shadowOf(activity), "isInPictureInPictureMode", on);
        activity.onPictureInPictureModeChanged(on, app.getResources().getConfiguration());
        break;
      }
      case "trim": {
        int level = Integer.parseInt(w[1]);
        if (!activities.isEmpty()) newest(null).get().onTrimMemory(level);
        app.onTrimMemory(level);
        break;
      }
      case "lowmemory":
        if (!activities.isEmpty()) newest(null).get().onLowMemory();
        app.onLowMemory();
        break;
      case "sleep":
        settle(Long.parseLong(w[1]));
        break;
      case "serve": {
        StaticServer server = new StaticServer(new File(w[1]));
        closing.add(server);
        vars.put("BASE", server.base());
        out.println("< serving " + w[1] + " at " + server.base());
        break;
      }
      case "renderer": {
        DlnaRenderer renderer = DlnaRenderer.start();
        closing.add(renderer);
        out.println("< renderer " + renderer.friendlyName + " at " + renderer.descriptionLocation());
        break;
      }
      default:
        out.println("! unknown command " + w[0]);
    }
  }

  /** The engine of the newest FlutterActivity. */
  private DartMessenger messenger() {
    for (int i = activities.size() - 1; i >= 0; i--) {
      Activity a = activities.get(i).get();
      if (a instanceof FlutterActivity && ((FlutterActivity) a).getFlutterEngine() != null) {
        FlutterEngine engine = ((FlutterActivity) a).getFlutterEngine();
        return DartMessenger.of(engine);
      }
    }
    throw new IllegalStateException("no Flutter activity is running");
  }

  private void launch(Intent intent) throws Exception {
    @SuppressWarnings("unchecked")
    Class<? extends Activity> type =
        (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
    activities.add(controller);
    out.println("< activity " + type.getSimpleName() + " " + extras(intent));
    controller.setup();
  }

  private void startService(Intent intent) throws Exception {
    ComponentName name = intent.getComponent();
    ServiceController<? extends Service> controller = services.get(name);
    if (controller == null) {
      @SuppressWarnings("unchecked")
      Class<? extends Service> type = (Class<? extends Service>) Class.forName(name.getClassName());
      controller = Robolectric.buildService(type, intent).create();
      services.put(name, controller);
    }
    out.println("< service " + name.getShortClassName() + " " + intent.getAction() + " " + extras(intent));
    controller.withIntent(intent).startCommand(0, 1);
  }

  private void lifecycle(String step, String className) {
    ActivityController<? extends Activity> c = newest(className);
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

  private ActivityController<? extends Activity> newest(String className) {
    for (int i = activities.size() - 1; i >= 0; i--) {
      ActivityController<? extends Activity> c = activities.get(i);
      if (className == null || c.get().getClass().getName().equals(className)) return c;
    }
    throw new IllegalStateException("no such activity: " + className);
  }

  /**
   * Lets ms pass: the main looper runs what is due while background threads work in real time; the
   * activities, services and bindings that the app starts are run as they come.
   */
  private void settle(long ms) throws Exception {
    long end = System.currentTimeMillis() + ms;
    do {
      ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.MILLISECONDS);
      Intent next;
      while ((next = shadowOf(app).getNextStartedService()) != null) {
        if (next.getComponent() != null) startService(next);
      }
      while ((next = shadowOf(app).getNextStartedActivity()) != null) {
        if (next.getComponent() != null) launch(next);
      }
      Intent stopped;
      while ((stopped = shadowOf(app).getNextStoppedService()) != null) {
        ServiceController<? extends Service> c = services.remove(stopped.getComponent());
        if (c != null) {
          out.println("< service stopped " + stopped.getComponent().getShortClassName());
          c.destroy();
        }
      }
      for (ServiceController<? extends Service> c : new ArrayList<>(services.values())) {
        if (shadowOf(c.get()).isStoppedBySelf()) {
          services.values().remove(c);
          out.println("< service stopped itself " + c.get().getClass().getSimpleName());
          c.destroy();
        }
      }
      Thread.sleep(10);
    } while (System.currentTimeMillis() < end);
    ShadowLooper.idleMainLooper();
  }

  private void await(DartMessenger.Reply reply, long ms) throws Exception {
    long end = System.currentTimeMillis() + ms;
    while (!reply.replied && System.currentTimeMillis() < end) settle(20);
  }

  private static void putExtras(Intent intent, Object extras) {
    if (!(extras instanceof Map)) return;
    for (Map.Entry<?, ?> e : ((Map<?, ?>) extras).entrySet()) {
      String k = (String) e.getKey();
      Object v = e.getValue();
      if (v instanceof Integer) intent.putExtra(k, (Integer) v);
      else if (v instanceof Long) intent.putExtra(k, (Long) v);
      else if (v instanceof Double) intent.putExtra(k, ((Double) v).floatValue());
      else if (v instanceof Boolean) intent.putExtra(k, (Boolean) v);
      else if (v != null) intent.putExtra(k, v.toString());
    }
  }

  private static String extras(Intent intent) {
    Bundle b = intent.getExtras();
    if (b == null) return "{}";
    Map<String, Object> m = new LinkedHashMap<>();
    for (String k : b.keySet()) m.put(k, b.get(k));
    return show(m);
  }

  /** The JSON value of w[i], as a channel carries it (maps, lists, Integer/Long, Double). */
  private static Object json(String[] w, int i) throws Exception {
    if (w.length <= i || w[i].isEmpty()) return null;
    return plain(new JSONTokener(w[i]).nextValue());
  }

  private static Object plain(Object v) throws Exception {
    if (v == JSONObject.NULL) return null;
    if (v instanceof JSONObject) {
      Map<String, Object> m = new HashMap<>();
      JSONObject o = (JSONObject) v;
      for (Iterator<String> k = o.keys(); k.hasNext(); ) {
        String key = k.next();
        m.put(key, plain(o.get(key)));
      }
      return m;
    }
    if (v instanceof JSONArray) {
      List<Object> l = new ArrayList<>();
      JSONArray a = (JSONArray) v;
      for (int i = 0; i < a.length(); i++) l.add(plain(a.get(i)));
      return l;
    }
    if (v instanceof Long && (Long) v == ((Long) v).intValue()) return ((Long) v).intValue();
    return v;
  }

  private static String show(DartMessenger.Reply reply) {
    if (!reply.replied) return "(no reply)";
    if (reply.notImplemented) return "notImplemented";
    if (reply.isError()) {
      return "error " + reply.errorCode + " " + reply.errorMessage + " " + show(reply.errorDetails);
    }
    return show(reply.result);
  }

  private static String show(Object v) {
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

  /** Dart as the script plays it: prints what the app sends and answers as told. */
  private final class Dart implements DartMessenger.DartSide {
    @Override
    public void onMethodCall(
        DartMessenger m, String channel, MethodCall call, MethodChannel.Result result) {
      out.println("dart <- " + channel + "." + call.method + " " + show(call.arguments));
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
      out.println("dart <- event " + channel + " " + show(event));
    }

    @Override
    public void onEventError(
        DartMessenger m, String channel, String code, String message, Object details) {
      out.println("dart <- event error " + channel + " " + code + " " + message);
    }

    @Override
    public void onEndOfStream(DartMessenger m, String channel) {
      out.println("dart <- end of stream " + channel);
    }

    @Override
    public void onMessage(
        DartMessenger m, String channel, Object message, BasicMessageChannel.Reply<Object> reply) {
      out.println("dart <- message " + channel + " " + show(message));
    }
  }
}
