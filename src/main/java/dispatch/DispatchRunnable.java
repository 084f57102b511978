/*
 * Performs one deferred action, chosen by kind, when run: setting the requested orientation,
 * passing a command to the player, or starting an activity.
 */
package dispatch;

import android.content.Intent;
import android.content.pm.ActivityInfo;

import app.webview.JsBridge;

import com.valbeno.player.MainActivity;

import org.json.JSONObject;

public final class DispatchRunnable implements Runnable
{
   public final Object owner;
   public final int kind;
   public final Object arg;

   public DispatchRunnable(Object owner, int kind, Object arg)
   {
      super();
      this.owner = owner;
      this.kind = kind;
      this.arg = arg;
   }

   @Override
   public final void run()
   {
      // Kind 14 sets the orientation named by arg, 15 hands the command arg to the player, and 16
      // starts the intent arg. The owner of 14 and 15 is a JsBridge, that of 16 the activity.
      switch(kind)
      {
         case 14:
         {
            int orientation;

            // Any name but landscape or portrait, such as auto or null, releases the orientation
            // to unspecified.
            if("landscape".equals(arg))
            {
               orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
            }
            else if("portrait".equals(arg))
            {
               orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
            }
            else
            {
               orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
            }

            ((JsBridge)owner).activity.setRequestedOrientation(orientation);
            return;
         }
         case 15:
         {
            ((JsBridge)owner).activity.player.command((JSONObject)arg);
            return;
         }
         // Every kind other than 14 and 15 lands here, so its owner must be the activity and arg
         // an Intent, or the casts throw.
         default:
         {
            ((MainActivity)owner).startActivity((Intent)arg);
            return;
         }
      }
   }
}
