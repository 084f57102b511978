/*
 * Exercises playback end to end under Robolectric: a local HttpServer serves a short generated
 * MP3, a file of zeros and an update archive, commands go in through the JSNative bridge, and the
 * page messages that PageShadow records are awaited and checked. It covers a full play-to-stop
 * run, the codes of failed streams, the listener's mapping of errors and track lists, and the
 * update's signature check.
 */
package app.webview;

import static app.webview.PageShadow.await;
import static app.webview.PageShadow.messages;
import static app.webview.PageShadow.respond;
import static app.webview.PageShadow.url;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.View;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.Tracks;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.HttpDataSource.InvalidResponseCodeException;
import androidx.media3.exoplayer.ExoPlayer;

import com.google.common.collect.ImmutableList;
import com.sun.net.httpserver.HttpServer;
import com.valbeno.player.MainActivity;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageShadow.class)
public class PlaybackTest
{
   private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
   private final JsBridge bridge = (JsBridge)shadowOf(activity.web).getJavascriptInterface("JSNative");
   /**
    * Each test instance gets its own server on a free port, stopped after the test.
    */
   private final HttpServer server = PageShadow.server();

   public PlaybackTest() throws Exception
   {
      // 40 MPEG-1 Layer III frames, 128 kbit/s at 44.1 kHz: about one second
      ByteBuffer mp3 = ByteBuffer.allocate(40 * 417);
      // 417 bytes per frame is 144 × 128000 / 44100 rounded down; only each frame's four header
      // bytes are written, the rest stays zero, and 40 frames of 1152 samples last about 1.04 s.
      for(int i = 0; i < 40; i++)
         mp3.putInt(i * 417, 0xFFFB9064);
      server.createContext("/song.mp3", exchange -> respond(exchange, 200, "audio/mpeg", mp3.array()));
      // 20000 zero bytes hold no frame header, so the player fails with a format error.
      server.createContext("/noise.mp3", exchange -> respond(exchange, 200, "audio/mpeg", new byte[20000]));
      server.createContext("/update.apk", exchange -> respond(exchange, 200, "application/octet-stream", "apk".getBytes(UTF_8)));
   }

   @After
   public void stop()
   {
      server.stop(0);
   }

   /**
    * await also matches messages from before a command, so this is cleared before a second stream,
    * or the first stream's error would satisfy the next wait at once.
    */
   private void clearPage()
   {
      ((PageShadow)shadowOf(activity.web)).scripts.clear();
   }

   private void command(String json)
   {
      bridge.player(json);
      // Idling runs what the bridge queued on the main looper, so the asserts after a command see
      // its effect.
      shadowOf(Looper.getMainLooper()).idle();
   }

   private JSONObject awaitType(String type) throws Exception
   {
      // 20000 ms of looper time, 2000 steps, before giving up with null.
      return await(activity, message -> message.optString("type").equals(type), 20000);
   }

   private JSONObject awaitState(String state) throws Exception
   {
      return await(activity, message -> message.optString("state").equals(state), 20000);
   }

   @Test
   public void playsAStreamAndFollowsTheCommands() throws Exception
   {
      command("{\"cmd\":\"play\",\"url\":\"" + url(server, "/song.mp3") + "\",\"live\":false}");
      // Kept in a local because stop nulls the field but the released player is still checked.
      ExoPlayer exoPlayer = activity.player.exoPlayer;
      assertEquals(View.VISIBLE, activity.player.surface.getVisibility());
      assertNotNull(awaitState("loading"));
      JSONObject tracks = awaitType("tracks").getJSONObject("tracks");
      // The lone audio group is labelled Audio 1 and the clip has no text groups.
      assertEquals("Audio 1", tracks.getJSONArray("audio").getJSONObject(0).getString("label"));
      assertEquals(0, tracks.getJSONArray("text").length());
      assertNotNull(awaitType("time"));

      command("{\"cmd\":\"pause\"}");
      assertFalse(exoPlayer.getPlayWhenReady());
      command("{\"cmd\":\"resume\"}");
      assertTrue(exoPlayer.getPlayWhenReady());
      command("{\"cmd\":\"seek\",\"pos\":500}");
      // The position reads back as 500 as soon as the seek is issued.
      assertEquals(500, exoPlayer.getCurrentPosition());
      assertNotNull(awaitState("ended"));
      // Track commands are checked after the end, and an override is still recorded.
      command("{\"cmd\":\"audio\",\"i\":0}");
      assertEquals(1, exoPlayer.getTrackSelectionParameters().overrides.size());
      command("{\"cmd\":\"text\",\"i\":-1}");
      // Text -1 disables the text type instead of adding an override.
      assertTrue(exoPlayer.getTrackSelectionParameters().disabledTrackTypes.contains(C.TRACK_TYPE_TEXT));

      command("{\"cmd\":\"stop\"}");
      assertEquals("idle", activity.player.status);
      assertNull(activity.player.exoPlayer);
      assertTrue(exoPlayer.isReleased());
      assertEquals(View.GONE, activity.player.surface.getVisibility());
      assertEquals("{\"type\":\"state\",\"state\":\"idle\"}", messages(activity).get(messages(activity).size() - 1).toString());
   }

   @Test
   public void failedStreamsReportTheirError() throws Exception
   {
      command("{\"cmd\":\"play\",\"url\":\"" + url(server, "/missing.mp3") + "\"}");
      // HttpServer answers the path it has no context for with 404, which becomes code http404
      // with the error code's name as msg.
      assertEquals("{\"type\":\"error\",\"code\":\"http404\",\"msg\":\"ERROR_CODE_IO_BAD_HTTP_STATUS\"}", awaitType("error").toString());
      assertEquals("error", activity.player.status);
      clearPage();
      command("{\"cmd\":\"play\",\"url\":\"http://127.0.0.1:9/song.mp3\"}");
      // A connection that fails before any HTTP reply reports network.
      assertEquals("network", awaitType("error").getString("code"));
      clearPage();
      command("{\"cmd\":\"play\",\"url\":\"" + url(server, "/noise.mp3") + "\"}");
      assertEquals("format", awaitType("error").getString("code"));
   }

   private static PlaybackException httpError(int status)
   {
      // Wraps a bad HTTP status in the form ExoPlayer reports it: an InvalidResponseCodeException
      // cause and ERROR_CODE_IO_BAD_HTTP_STATUS.
      return new PlaybackException("", new InvalidResponseCodeException(status, "", null, Collections.emptyMap(), new DataSpec(android.net.Uri.EMPTY), new byte[0]),
            PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS);
   }

   private String errorCode(PlaybackListener listener, PlaybackException error) throws Exception
   {
      clearPage();
      // Called directly on the test's main thread, where runOnUiThread runs at once, so the
      // message is there without idling.
      listener.onPlayerError(error);
      for(JSONObject message : messages(activity))
      {
         if(message.getString("type").equals("error"))
            return message.getString("code");
      }
      return null;
   }

   @Test
   public void listenerRulesForErrorsAndTracks() throws Exception
   {
      // A live play leaves a player with recoverBehindWindow true; waiting for its connection
      // error keeps that from mixing into the checks below.
      command("{\"cmd\":\"play\",\"url\":\"http://127.0.0.1:9/live.mp3\",\"live\":true}");
      awaitType("error");
      PlaybackListener listener = new PlaybackListener(activity.player);
      // 401 is folded into http403, 410 into http404, and other statuses such as 500 into network.
      assertEquals("http403", errorCode(listener, httpError(401)));
      assertEquals("http404", errorCode(listener, httpError(410)));
      assertEquals("network", errorCode(listener, httpError(500)));
      assertEquals("network", errorCode(listener, new PlaybackException("", null, 2001)));
      assertEquals("format", errorCode(listener, new PlaybackException("", null, 3003)));
      assertEquals("decode", errorCode(listener, new PlaybackException("", null, 4003)));
      assertEquals("other", errorCode(listener, new PlaybackException("", null, 6000)));

      // behind the live window: prepared again without an error, unless it is not live
      assertNull(errorCode(listener, new PlaybackException("", null, 1002)));
      // No error message; instead the player is prepared again and buffers.
      assertEquals(Player.STATE_BUFFERING, activity.player.exoPlayer.getPlaybackState());
      activity.player.recoverBehindWindow = false;
      assertEquals("other", errorCode(listener, new PlaybackException("", null, 1002)));

      clearPage();
      Format german = new Format.Builder().setSampleMimeType("audio/mp4a-latm").setLanguage("de").build();
      Format director = new Format.Builder().setSampleMimeType("audio/ac3").setLabel("Regie").setChannelCount(6).build();
      Format video = new Format.Builder().setSampleMimeType("video/avc").build();
      Format subtitles = new Format.Builder().setSampleMimeType("text/vtt").setLanguage("und").build();
      // Four groups: the video group is skipped, and audio and text are numbered separately from
      // 0, matching how selectTrack counts them.
      listener.onTracksChanged(new Tracks(ImmutableList.of(group(german, false), group(video, true), group(director, true), group(subtitles, false))));
      JSONObject tracks = messages(activity).get(0).getJSONObject("tracks");
      // German comes from the language code; Regie 5.1 joins the label and the six channels as
      // 5.1, and a format without language gives an empty lang.
      assertEquals("[{\"i\":0,\"label\":\"German\",\"lang\":\"de\"},{\"i\":1,\"label\":\"Regie 5.1\",\"lang\":\"\"}]", tracks.getJSONArray("audio").toString());
      assertEquals("[{\"i\":0,\"label\":\"Untertitel 1\",\"lang\":\"und\"}]", tracks.getJSONArray("text").toString());
      // selAudio is the index of the selected audio group, here Regie; with no text group
      // selected, selText is -1.
      assertEquals(1, tracks.getInt("selAudio"));
      assertEquals(-1, tracks.getInt("selText"));
   }

   private static Tracks.Group group(Format format, boolean selected)
   {
      return new Tracks.Group(new TrackGroup(format), false, new int[] {C.FORMAT_HANDLED}, new boolean[] {selected});
   }

   @Test
   public void installUpdateChecksTheArchiveBeforeTheInstaller() throws Exception
   {
      // With no signatures set up yet, the first request neither starts the installer nor sends a
      // message.
      bridge.installUpdate(url(server, "/update.apk"));
      shadowOf(Looper.getMainLooper()).idle();
      assertTrue(messages(activity).isEmpty());

      Signature[] ours = {new Signature("0a0b")};
      // The installed app and the downloaded archive get the same signature, so the archive at
      // cache/update.apk passes the check.
      shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signatures = ours;
      File apk = new File(activity.getCacheDir(), "update.apk");
      PackageInfo archive = new PackageInfo();
      archive.packageName = activity.getPackageName();
      archive.signatures = ours;
      shadowOf(activity.getPackageManager()).setPackageArchiveInfo(apk.getPath(), archive);
      // Running kind 1 of MainTask directly downloads the url; idling then delivers what it
      // posted.
      new MainTask(activity, url(server, "/update.apk"), 1).run();
      shadowOf(Looper.getMainLooper()).idle();
      Intent install = shadowOf(activity).getNextStartedActivity();
      assertEquals(Intent.ACTION_VIEW, install.getAction());
      assertEquals("application/vnd.android.package-archive", install.getType());
      // The installer gets the file through a content uri with read permission granted, and the
      // file holds the served bytes.
      assertTrue(install.getDataString().startsWith("content://com.valbeno.player.files/"));
      assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
      assertEquals("apk", new String(java.nio.file.Files.readAllBytes(apk.toPath()), UTF_8));

      // A different archive signature and then a missing download must start nothing.
      archive.signatures = new Signature[] {new Signature("0c0d")};
      new MainTask(activity, url(server, "/update.apk"), 1).run();
      new MainTask(activity, url(server, "/missing.apk"), 1).run();
      shadowOf(Looper.getMainLooper()).idle();
      assertNull(shadowOf(activity).getNextStartedActivity());
      List<JSONObject> messages = messages(activity);
      assertEquals(2, messages.size());
      // The two failed runs leave two messages; the second is the failure toast with bad set.
      assertEquals("{\"type\":\"toast\",\"msg\":\"Update fehlgeschlagen\",\"bad\":true}", messages.get(1).toString());
   }
}
