/*
 * Checks MainActivity under Robolectric through its WebView shadow and the JSNative bridge: the
 * page it loads and restores, which requests its client serves or keeps, how remote keys become
 * page messages, the bridge's answers and started activities, the orientation modes, and the
 * player across pause, stop and destroy. Page messages are read back through PageShadow.messages.
 */
package app.webview;

import static app.webview.PageShadow.messages;
import static app.webview.PageShadow.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import com.valbeno.player.MainActivity;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageShadow.class)
public class MainActivityTest
{
   /**
    * setup runs the activity through create, start and resume; JUnit builds a new test instance,
    * and so a fresh activity, for each test.
    */
   private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
   private final MainActivity activity = controller.get();
   private final JsBridge bridge = (JsBridge)shadowOf(activity.web).getJavascriptInterface("JSNative");

   private void play()
   {
      // Nothing needs to load: the tests here only look at the player object and its play flag.
      bridge.player("{\"cmd\":\"play\",\"url\":\"http://127.0.0.1:9/none.mp3\"}");
      // Idling the main looper runs work the call queued there before the test inspects the
      // player.
      shadowOf(Looper.getMainLooper()).idle();
   }

   @Test
   public void startLoadsThePageAndRecreationRestoresIt()
   {
      ShadowWebView web = shadowOf(activity.web);
      assertEquals("https://appassets.androidplatform.net/app/index.html", web.getLastLoadedUrl());
      assertTrue(activity.web.getSettings().getJavaScriptEnabled());
      assertTrue(web.getWebViewClient() instanceof AssetWebViewClient);
      assertTrue(bridge != null);

      // Pushing a fragment url into history and recreating checks that the last url, not the start
      // page, is loaded again.
      web.pushEntryToHistory("https://appassets.androidplatform.net/app/index.html#film");
      MainActivity recreated = controller.recreate().get();
      assertEquals("https://appassets.androidplatform.net/app/index.html#film", shadowOf(recreated.web).getLastLoadedUrl());
   }

   @Test
   public void bundledFilesAreServedFromTheAppHostOnly() throws Exception
   {
      WebViewClient client = shadowOf(activity.web).getWebViewClient();
      WebResourceResponse page = client.shouldInterceptRequest(activity.web, request("https://appassets.androidplatform.net/app/index.html"));
      assertEquals("text/html", page.getMimeType());
      assertTrue(new String(page.getData().readAllBytes(), StandardCharsets.UTF_8).contains("JSNative.ready()"));

      // A missing file under the app host still gets a response, only with no data.
      assertNull(client.shouldInterceptRequest(activity.web, request("https://appassets.androidplatform.net/app/missing.js")).getData());
      // Plain http to the same host and any other host return null, which leaves the request to
      // the WebView itself.
      assertNull(client.shouldInterceptRequest(activity.web, request("http://appassets.androidplatform.net/app/index.html")));
      assertNull(client.shouldInterceptRequest(activity.web, request("https://example.org/app/index.html")));
      // A foreign url is kept out of the WebView, while the app's page loads in it.
      assertTrue(client.shouldOverrideUrlLoading(activity.web, request("https://example.org/")));
      assertFalse(client.shouldOverrideUrlLoading(activity.web, request("https://appassets.androidplatform.net/app/index.html")));
   }

   @Test
   public void remoteKeysReachThePage() throws Exception
   {
      KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
      KeyEvent forward = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
      // Media play is consumed on both down and up, yet the expected list holds one play message.
      assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY)));
      assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY)));
      activity.dispatchKeyEvent(back);
      activity.dispatchKeyEvent(KeyEvent.changeTimeRepeat(back, 0, 1));
      activity.dispatchKeyEvent(forward);
      activity.dispatchKeyEvent(KeyEvent.changeTimeRepeat(forward, 0, 1));
      assertFalse(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));

      // Seven events give four messages: the repeated back adds nothing, while the repeated fast
      // forward is sent again.
      assertEquals("[{\"type\":\"key\",\"action\":\"play\"}, {\"type\":\"back\"}, {\"type\":\"key\",\"action\":\"ff\"}, {\"type\":\"key\",\"action\":\"ff\"}]",
            messages(activity).toString());
   }

   @Test
   public void bridgeAnswersAndStartsApps() throws Exception
   {
      Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
      assertEquals("a1b2", bridge.installId());
      assertEquals("android", bridge.platform());
      // Setting the leanback feature changes the answer, and adding the second feature changes it
      // again, even with leanback still set.
      shadowOf(activity.getPackageManager()).setSystemFeature("android.software.leanback", true);
      assertEquals("androidtv", bridge.platform());
      shadowOf(activity.getPackageManager()).setSystemFeature("amazon.hardware.fire_tv", true);
      assertEquals("firetv", bridge.platform());

      bridge.openUrl("https://example.org/help");
      Intent view = shadowOf(activity).getNextStartedActivity();
      assertEquals(Intent.ACTION_VIEW, view.getAction());
      assertEquals("https://example.org/help", view.getDataString());
      // With activity checking on, a view intent that nothing resolves fails to start, and the
      // bridge answers the page with a toast instead.
      shadowOf(activity.getApplication()).checkActivities(true);
      bridge.openUrl("https://example.org/help");
      assertEquals("toast", messages(activity).get(0).getString("type"));
      shadowOf(activity.getApplication()).checkActivities(false);

      play();
      assertTrue(bridge.openExternal("http://127.0.0.1:9/film.mp4", "Film"));
      assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
      assertFalse(activity.player.exoPlayer.getPlayWhenReady());

      bridge.exit();
      assertTrue(activity.isFinishing());
   }

   @Test
   public void setOrientationMapsTheModes()
   {
      bridge.setOrientation("landscape");
      assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
      bridge.setOrientation("portrait");
      assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
      // Any other mode name, such as auto, clears the request to unspecified.
      bridge.setOrientation("auto");
      assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
   }

   @Test
   public void stopPausesAndDestroyReleasesThePlayer()
   {
      play();
      androidx.media3.exoplayer.ExoPlayer exoPlayer = activity.player.exoPlayer;
      assertTrue(exoPlayer.getPlayWhenReady());
      // Pausing and stopping the activity only clears the play flag; the player stays the same
      // object until destroy releases it and the field becomes null.
      controller.pause().stop();
      assertFalse(exoPlayer.getPlayWhenReady());
      controller.destroy();
      assertTrue(exoPlayer.isReleased());
      assertNull(activity.player.exoPlayer);
   }
}
