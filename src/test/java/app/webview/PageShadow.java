/*
 * Lets Robolectric tests see what the app sends to its page by recording every script passed to
 * evaluateJavascript. messages parses those scripts back into JSON, step and await move the main
 * looper's clock while real threads get time to run, and the remaining helpers supply a local HTTP
 * server and ready-made page requests.
 */
package app.webview;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.valbeno.player.MainActivity;

import java.io.IOException;
import java.net.InetSocketAddress;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * For the tests and the launcher: a WebView shadow that keeps every script that reaches the page,
 * with helpers to read the page's messages, drive the main looper and make page requests.
 */
@Implements(WebView.class)
public class PageShadow extends ShadowWebView
{
   /**
    * Synchronized, and copied before reading, so it can be read while scripts are still being
    * added.
    */
   public final List<String> scripts = Collections.synchronizedList(new ArrayList<>());

   @Implementation
   @Override
   protected void evaluateJavascript(String script, ValueCallback<String> callback)
   {
      scripts.add(script);
      super.evaluateJavascript(script, callback);
   }

   /** The messages that MainTask handed to window.JSPNativeEvent, in order. */
   public static List<JSONObject> messages(MainActivity activity) throws Exception
   {
      List<JSONObject> messages = new ArrayList<>();
      // Iterates a copy, so scripts added meanwhile do not disturb the loop.
      for(String script : new ArrayList<>(((PageShadow)shadowOf(activity.web)).scripts))
      {
         // Every stored script must contain a JSPNativeEvent( call: 15 skips the name and its
         // parenthesis, and dropping the last character, which ends the call, leaves a JSON string
         // literal that the tokenizer unquotes before it is parsed as an object.
         String quoted = script.substring(script.lastIndexOf("JSPNativeEvent(") + 15, script.length() - 1);
         messages.add(new JSONObject((String)new JSONTokener(quoted).nextValue()));
      }
      return messages;
   }

   /** Runs the main looper in 10 ms steps until a message passes the test or the time is up. */
   public static JSONObject await(MainActivity activity, Predicate<JSONObject> until, long maxMs) throws Exception
   {
      // Earlier messages count too, so callers clear the scripts first to wait for a new one;
      // 20000 ms allows 2000 rounds, and null means the time ran out.
      for(long ms = 0; ms < maxMs; ms += 10)
      {
         for(JSONObject message : messages(activity))
         {
            if(until.test(message))
               return message;
         }
         step();
      }
      return null;
   }

   /** Advances the main looper's clock by 10 ms and gives the loader threads a moment. */
   public static void step() throws InterruptedException
   {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
      // The 2 ms of real sleep lets the player's loader threads progress between looper steps.
      Thread.sleep(2);
   }

   /** A server on 127.0.0.1 for the tests; stop it with stop(0). */
   public static HttpServer server() throws IOException
   {
      // Port 0 lets the system choose a free port, which url reads back.
      HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      server.start();
      return server;
   }

   public static String url(HttpServer server, String path)
   {
      return "http://127.0.0.1:" + server.getAddress().getPort() + path;
   }

   public static void respond(HttpExchange exchange, int status, String type, byte[] body) throws IOException
   {
      exchange.getResponseHeaders().add("Content-Type", type);
      // The length is the exact body size; for an empty body HttpServer reads 0 as a chunked reply
      // of any length.
      exchange.sendResponseHeaders(status, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
   }

   public static WebResourceRequest request(String url)
   {
      return new WebResourceRequest()
      {
         public Uri getUrl() { return Uri.parse(url); }
         // Fixed main-frame GET without gesture, redirect or headers; only the url varies.
         public boolean isForMainFrame() { return true; }
         public boolean isRedirect() { return false; }
         public boolean hasGesture() { return false; }
         public String getMethod() { return "GET"; }
         public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
      };
   }
}
