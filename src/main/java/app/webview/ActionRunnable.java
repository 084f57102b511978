/*
 * Performs one of two actions on the activity reached through the JsBridge owner, chosen by the
 * kind passed at construction.
 */
package app.webview;

import androidx.media3.exoplayer.ExoPlayer;

public final class ActionRunnable implements Runnable
{
   public final int kind;
   public final JsBridge owner;

   public ActionRunnable(JsBridge owner, int kind)
   {
      super();
      this.kind = kind;
      this.owner = owner;
   }

   @Override
   public final void run()
   {
      // Kind 0 pauses the player without releasing it; any other value finishes the activity and
      // removes its task.
      switch(kind)
      {
         case 0:
         {
            PlaybackHost host = owner.activity.player;

            ExoPlayer exoPlayer = host.exoPlayer;

            if(exoPlayer != null)
            {
               exoPlayer.setPlayWhenReady(false);
            }

            return;
         }
         default:
         {
            owner.activity.finishAndRemoveTask();
            return;
         }
      }
   }
}
