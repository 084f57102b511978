/*
 * Carries out the page's player commands on a single ExoPlayer that is created on the first play
 * and released on stop, and shows its video in a full-size SurfaceView that stays hidden while
 * idle. Every command but play first checks the shared exoPlayer field. Messages to the page go
 * out as JSON through MainTask on the UI thread: state changes from sendState, and a time report
 * each second from updateTask, which play starts and stop cancels.
 */
package app.webview;

import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.ExoPlayer;

import com.valbeno.player.MainActivity;

import org.json.JSONObject;

/**
 * Runs the page's player commands on one ExoPlayer, which renders to a SurfaceView over the page,
 * and reports the state and the position to the page.
 */
public final class PlaybackHost
{
   public final MainActivity activity;
   public final SurfaceView surface;
   /**
    * Bound to the main looper, so updateTask always runs on the main thread.
    */
   public final Handler handler = new Handler(Looper.getMainLooper());
   /**
    * Null before the first play and after stop; every command but play returns early while it is
    * null.
    */
   public ExoPlayer exoPlayer;
   /**
    * Taken from the play command's live flag, false when absent; the tests show the listener
    * prepares again after a behind-the-live-window error only while it is true.
    */
   public boolean recoverBehindWindow;
   public String status = "idle";

   /**
    * While a player exists, sends the position and the duration (0 while unknown) in ms, and runs
    * again one second later.
    */
   public final Runnable updateTask = new Runnable()
   {
      @Override
      public final void run()
      {
         ExoPlayer exoPlayer = PlaybackHost.this.exoPlayer;

         if(exoPlayer == null)
         {
            return;
         }

         long duration = exoPlayer.getDuration();
         // C.TIME_UNSET is sent as 0; for a 1.5 s clip at 0.5 s the page gets pos 500 and dur
         // 1500.
         send(activity, "{\"type\":\"time\",\"pos\":" + exoPlayer.getCurrentPosition() + ",\"dur\":" + (duration == C.TIME_UNSET ? 0 : duration) + "}");
         // Reposts itself, so the loop ends only when stop removes it or a run finds no player.
         handler.postDelayed(this, 1000);
      }
   };

   public PlaybackHost(MainActivity activity, FrameLayout root)
   {
      super();
      this.activity = activity;
      // The video is hidden until a stream plays. It is not focusable, so the page keeps the keys.
      surface = new SurfaceView(activity);
      surface.setVisibility(View.GONE);
      // -1 for both sizes is MATCH_PARENT, so the surface covers the whole root.
      root.addView(surface, new FrameLayout.LayoutParams(-1, -1));
   }

   public static void sendState(PlaybackHost host, String state)
   {
      host.status = state;
      send(host.activity, "{\"type\":\"state\",\"state\":" + JSONObject.quote(state) + "}");
   }

   private static void send(MainActivity activity, String payload)
   {
      activity.runOnUiThread(new MainTask(activity, payload, 0));
   }

   /**
    * Runs one command of the page: play, pause, resume, seek, audio, text or stop. Apart from play,
    * commands need a player, and an unknown command does nothing.
    */
   public final void command(JSONObject command)
   {
      String cmd = command.optString("cmd");

      if(cmd.equals("play"))
      {
         if(exoPlayer == null)
         {
            // The player, its listener and its surface are set up once and kept for later plays,
            // which only swap the media item.
            exoPlayer = new ExoPlayer.Builder(activity).build();
            exoPlayer.addListener(new PlaybackListener(this));
            exoPlayer.setVideoSurfaceView(surface);
         }

         recoverBehindWindow = command.optBoolean("live");
         exoPlayer.setMediaItem(MediaItem.fromUri(command.optString("url")));
         exoPlayer.prepare();
         exoPlayer.setPlayWhenReady(true);
         surface.setVisibility(View.VISIBLE);
         // Moves the surface to the end of root's children so it draws above the page.
         surface.bringToFront();
         // Removing before posting keeps a single update loop when play comes while one is already
         // running.
         handler.removeCallbacks(updateTask);
         handler.post(updateTask);
         return;
      }

      ExoPlayer exoPlayer = this.exoPlayer;

      if(exoPlayer == null)
      {
         return;
      }

      switch(cmd)
      {
         case "pause":
         {
            exoPlayer.setPlayWhenReady(false);
            return;
         }
         case "resume":
         {
            exoPlayer.setPlayWhenReady(true);
            return;
         }
         case "seek":
         {
            exoPlayer.seekTo(command.optLong("pos"));
            return;
         }
         case "audio":
         {
            selectTrack(exoPlayer, C.TRACK_TYPE_AUDIO, command.optInt("i", -1));
            return;
         }
         case "text":
         {
            selectTrack(exoPlayer, C.TRACK_TYPE_TEXT, command.optInt("i", -1));
            return;
         }
         case "stop":
         {
            handler.removeCallbacks(updateTask);
            exoPlayer.release();
            this.exoPlayer = null;
            surface.setVisibility(View.GONE);
            sendState(this, "idle");
            return;
         }
         default:
            return;
      }
   }

   /**
    * Selects the index-th group of the type, counted as PlaybackListener numbers its lists. Text
    * with -1 turns subtitles off.
    */
   private static void selectTrack(ExoPlayer exoPlayer, int type, int index)
   {
      TrackSelectionParameters.Builder parameters = exoPlayer.getTrackSelectionParameters().buildUpon();

      // An audio index of -1 skips this and matches no group below, so it changes nothing.
      if(type == C.TRACK_TYPE_TEXT && index == -1)
      {
         exoPlayer.setTrackSelectionParameters(parameters.setTrackTypeDisabled(type, true).build());
         return;
      }

      int count = 0;

      for(Tracks.Group group : exoPlayer.getCurrentTracks().getGroups())
      {
         // count rises only on groups of the type, because && skips the increment otherwise; with
         // groups audio, video, audio, index 1 picks the third group. An index past the last group
         // selects nothing.
         if(group.getType() == type && count++ == index)
         {
            // Re-enables the type, undoing an earlier text -1, and overrides it with the group's
            // first track.
            exoPlayer.setTrackSelectionParameters(parameters.setTrackTypeDisabled(type, false)
                  .setOverrideForType(new TrackSelectionOverride(group.getMediaTrackGroup(), 0)).build());
            return;
         }
      }
   }
}
