package com.sytedor.tbg.wjapp.start;

import android.content.Intent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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
 * broadcast ACTION [JSON extras]    sendBroadcast (to this app's package)
 * service CLASS [ACTION] [JSON extras]   a service start
 * launch CLASS [JSON extras]        an activity launch
 * lifecycle pause|resume|stop|start|destroy|config [CLASS]   on the newest (or CLASS's) activity
 * view TYPE ID / unview ID         Dart shows (its surface becomes available, 640x360) or disposes a
 *                                   platform view
 * pip on|off                        a picture-in-picture change of the newest activity
 * trim LEVEL / lowmemory            a memory trim through the newest activity and the application
 * sleep MS                          lets MS milliseconds pass
 * serve DIR                         a static HTTP server of DIR on 127.0.0.1, which prints each request;
 *                                   later lines may use ${BASE}
 * renderer / renderer state        starts the stand-in DLNA renderer on this machine / prints its state
 * # ...                             a comment
 * </pre>
 *
 * The scalar values of each reply can be used on later lines as ${key} (${outer.inner} inside
 * nested maps, ${0.key} inside lists), as ${BASE} can after serve.
 *
 * Everything the app sends to Dart is printed as it happens ("dart <- ..."); each reply is printed
 * after "<". Activities and services that the app starts are run as a phone runs them.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
  private static final PrintStream out = System.out;
  private final Map<String, String> vars = new HashMap<>();
  private final List<AutoCloseable> closing = new ArrayList<>();
  private Phone phone;
  private DlnaRenderer renderer;

  @Test
  public void start() throws Exception {
    phone = Phone.start(out);
    out.println("app: " + phone.app.getClass().getName());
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
        phone.settle(50);
      }
    } finally {
      for (AutoCloseable c : closing) c.close();
    }
  }

  private void run(String line) throws Exception {
    String[] w = line.split("\\s+", 4);
    switch (w[0]) {
      case "call": {
        io.flutter.embedding.engine.dart.DartMessenger.Reply reply = phone.call(w[1], w[2], json(w, 3));
        out.println("< " + w[1] + "." + w[2] + " " + Phone.show(reply));
        remember("", reply.result);
        break;
      }
      case "listen":
        out.println("< listen " + w[1] + " " + Phone.show(phone.dart().listenFromDart(w[1], json(w, 2))));
        break;
      case "cancel":
        out.println("< cancel " + w[1] + " " + Phone.show(phone.dart().cancelFromDart(w[1], null)));
        break;
      case "answer": {
        String[] a = line.split("\\s+", 5);
        if (a.length > 3 && a[2].equals("error")) {
          phone.answers.put(a[1], new String[] {a[3], a.length > 4 ? a[4] : null});
        } else if (a.length > 2 && a[2].equals("none")) {
          phone.answers.remove(a[1]);
        } else {
          phone.answers.put(a[1], json(line.split("\\s+", 3), 2));
        }
        break;
      }
      case "broadcast": {
        Intent intent = new Intent(w[1]).setPackage(phone.app.getPackageName());
        putExtras(intent, json(w, 2));
        phone.app.sendBroadcast(intent);
        break;
      }
      case "service": {
        boolean hasAction = w.length > 2 && !w[2].startsWith("{");
        Intent intent = new Intent(hasAction ? w[2] : null).setClassName(phone.app, w[1]);
        putExtras(intent, json(line.split("\\s+", hasAction ? 4 : 3), hasAction ? 3 : 2));
        phone.startService(intent);
        break;
      }
      case "launch": {
        Intent intent = new Intent().setClassName(phone.app, w[1]);
        putExtras(intent, json(line.split("\\s+", 3), 2));
        phone.launch(intent);
        break;
      }
      case "lifecycle":
        phone.lifecycle(w[1], w.length > 2 ? w[2] : null);
        break;
      case "view":
        phone.view(w[1], Integer.parseInt(w[2]), 640, 360);
        break;
      case "unview":
        phone.disposeView(Integer.parseInt(w[1]));
        break;
      case "pip":
        phone.pip(w[1].equals("on"));
        break;
      case "trim":
        phone.trim(Integer.parseInt(w[1]));
        break;
      case "lowmemory":
        phone.lowMemory();
        break;
      case "sleep":
        phone.settle(Long.parseLong(w[1]));
        break;
      case "serve": {
        StaticServer server = new StaticServer(new File(w[1]), out);
        closing.add(server);
        vars.put("BASE", server.base());
        out.println("< serving " + w[1] + " at " + server.base());
        break;
      }
      case "renderer": {
        if (w.length > 1 && renderer != null) {
          out.println("< renderer " + renderer.transportState() + " " + renderer.currentUri()
              + " position " + renderer.positionMs() + " volume " + renderer.volume() + " " + renderer.actions());
          break;
        }
        renderer = DlnaRenderer.start();
        closing.add(renderer);
        out.println("< renderer " + renderer.friendlyName + " at " + renderer.descriptionLocation());
        break;
      }
      default:
        out.println("! unknown command " + w[0]);
    }
  }

  /** The scalar values of a reply become ${key}, ${outer.inner}, ${0.key} (in lists) for later lines. */
  private void remember(String prefix, Object value) {
    if (value instanceof List) {
      List<?> list = (List<?>) value;
      for (int i = 0; i < list.size(); i++) remember(prefix + i + ".", list.get(i));
    } else if (value instanceof Map) {
      for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
        if (e.getValue() instanceof Map || e.getValue() instanceof List) {
          remember(prefix + e.getKey() + ".", e.getValue());
        } else if (e.getValue() != null) {
          vars.put(prefix + e.getKey(), String.valueOf(e.getValue()));
        }
      }
    }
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

  /** The JSON value of w[i], as a channel carries it (maps, lists, Integer/Long, Double). */
  static Object json(String[] w, int i) throws Exception {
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
}
