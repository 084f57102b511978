/*
 * Runs MainActivity under Robolectric as a command-line program, printing the page the client
 * serves and, when asked, the messages a played stream sends.
 */
package app.webview;

import static app.webview.PageShadow.messages;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;

import com.valbeno.player.MainActivity;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start (README). Robolectric stands in for the Android device: this does the host's part. It
 * starts MainActivity, feeds the url that the WebView was told to load through the activity's own
 * WebViewClient and prints what came back; with -Dstream=URL it plays the stream as the page's play
 * button does and prints every message that reaches the page until the stream ends or fails, or
 * a minute of player time has passed. It asserts nothing, and its name keeps it out of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageShadow.class)
public class Launcher
{
   public static void main(String[] args)
   {
      // Runs the start test through JUnit, printing each failure's trace, and exits 1 if any
      // failed, 0 otherwise.
      Result result = JUnitCore.runClasses(Launcher.class);
      for(Failure failure : result.getFailures())
         System.err.println(failure.getTrace());
      System.exit(result.wasSuccessful() ? 0 : 1);
   }

   @Test
   public void start() throws Exception
   {
      MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
      String url = shadowOf(activity.web).getLastLoadedUrl();
      // PageShadow builds the request as a main-frame GET with no headers.
      WebResourceResponse page = shadowOf(activity.web).getWebViewClient().shouldInterceptRequest(activity.web, PageShadow.request(url));
      byte[] body = page.getData().readAllBytes();
      // A status of 0 means the response left it unset, which the line reports as the WebView's
      // 200.
      System.out.println(url + ": status " + (page.getStatusCode() == 0 ? "unset (WebView serves 200)" : page.getStatusCode()) + ", " + page.getMimeType() + ", " + body.length + " bytes");
      // At most the first 300 bytes are decoded, so a multi-byte character cut at the edge may
      // print garbled.
      System.out.println(new String(body, 0, Math.min(body.length, 300), UTF_8));

      String stream = System.getProperty("stream", "");
      // Without the stream property only the page is printed.
      if(stream.isEmpty())
         return;
      JsBridge bridge = (JsBridge)shadowOf(activity.web).getJavascriptInterface("JSNative");
      bridge.player(new JSONObject().put("cmd", "play").put("url", stream).put("live", false).toString());
      // 6000 steps of 10 ms make the minute of looper time; seen keeps its value across steps so
      // each message prints once.
      for(int step = 0, seen = 0; step < 6000; step++)
      {
         List<JSONObject> messages = messages(activity);
         for(; seen < messages.size(); seen++)
         {
            JSONObject message = messages.get(seen);
            System.out.println(message);
            // An error message or an ended state stops the run early.
            if(message.optString("type").equals("error") || message.optString("state").equals("ended"))
               return;
         }
         PageShadow.step();
      }
   }
}
