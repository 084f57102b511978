/*
 * Turns ExoPlayer events into JSON messages for the web page: the audio and text track lists,
 * playback states and errors. Track lists and errors are built here and posted to the host
 * activity through runOnUiThread as a MainTask of kind 0, while state changes go through
 * PlaybackHost.sendState. The listener reads the shared PlaybackHost for the player, the activity
 * and the recoverBehindWindow flag, and writes its status on errors it does not recover from.
 * onIsPlayingChanged and onPlaybackStateChanged split the state reporting between them, and both
 * return early when host.exoPlayer is null. Only onTracksChanged, onIsPlayingChanged,
 * onPlaybackStateChanged and onPlayerError do anything; the other overrides are empty.
 */
package app.webview;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.CueGroup;
import androidx.media3.datasource.HttpDataSource.InvalidResponseCodeException;
import androidx.media3.exoplayer.ExoPlayer;

import com.google.common.collect.UnmodifiableListIterator;

import com.valbeno.player.MainActivity;

import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import util.Strings;

public  final class PlaybackListener implements Player.Listener
{
   /**
    * State shared with the rest of the app: exoPlayer may be null, activity receives every message
    * built here, recoverBehindWindow steers error handling and status records a failure.
    */
   public final PlaybackHost host;

   public PlaybackListener(PlaybackHost host)
   {
      super();
      this.host = host;
   }

   /**
    * Device volume changes produce no message for the page.
    */
   @Override
   public final void onDeviceVolumeChanged(int volume, boolean muted)
   {
   }

   /**
    * Sends the whole track list on each change, never a difference from the previous list, so the
    * page always gets a complete picture of what is available and selected.
    */
   @Override
   public final void onTracksChanged(Tracks tracks)
   {
      // JSONObject.put declares the checked JSONException; the try hands it, and anything else
      // thrown, to sneakyThrow so this override keeps the listener's signature.
      try
      {
         PlaybackHost host = this.host;
         JSONArray audioTracks = new JSONArray();
         JSONArray textTracks = new JSONArray();
         // Groups are walked in player order, with separate zero-based counters for audio and
         // text, so each "i" is the position within its own list. Example: groups video, audio,
         // text, audio give audio entries 0 and 1 and text entry 0.
         UnmodifiableListIterator<Tracks.Group> iterator = tracks.getGroups().listIterator(0);
         int selectedAudio = -1;
         int selectedText = -1;
         // The counters only advance for groups that pass the type filter, so skipped video groups
         // leave no gaps in the numbering.
         int textIndex = 0;
         int audioIndex = 0;

         while(iterator.hasNext())
         {
            Tracks.Group groupState = iterator.next();
            TrackGroup group = groupState.getMediaTrackGroup();
            int type = group.type;

            // only audio (1) and text (3) groups are reported
            if(type != C.TRACK_TYPE_AUDIO && type != C.TRACK_TYPE_TEXT)
            {
               continue;
            }

            // Only the group's first format supplies language, label and channel count; further
            // formats in the same group are never looked at.
            Format format = group.getFormat(0);
            String language = format.language;

            // A null language becomes empty so the checks below and the "lang" field never see
            // null.
            if(language == null)
            {
               language = "";
            }

            String displayLanguage;

            // Empty and "und" (undetermined) languages get no display name and fall through to the
            // numbered fallback further down.
            if(language.length() > 0 && !language.equals("und"))
            {
               // Locale names the language in the device's default locale, for example "de" reads
               // "German" on an English device and "Deutsch" on a German one.
               displayLanguage = (new Locale(language)).getDisplayLanguage(Locale.getDefault());
            }
            else
            {
               displayLanguage = "";
            }

            String label = format.label;

            if(type == C.TRACK_TYPE_AUDIO)
            {
               // A label carried by the format wins outright; the language name is used only when
               // that label is null.
               if(label == null)
               {
                  // Only when both the label and the language name are missing is a fallback
                  // built, from the 1-based position audioIndex + 1 and the "Audio " prefix passed
                  // to Strings.withNumber.
                  if(displayLanguage.length() == 0)
                  {
                     displayLanguage = Strings.withNumber(audioIndex + 1, "Audio ");
                  }

                  label = displayLanguage;
               }

               // Groups with six or more channels get " 5.1" appended to the label, a format's own
               // label included, so "English" on a 6-channel or 8-channel group becomes "English
               // 5.1"; "lang" keeps the raw code, possibly empty.
               audioTracks.put(new JSONObject().put("i", audioIndex).put("label", label + (format.channelCount >= 6 ? " 5.1" : "")).put("lang", language));

               // If several audio groups report selected, the last one wins; when none does,
               // selectedAudio stays -1.
               if(groupState.isSelected())
                  selectedAudio = audioIndex;

               audioIndex++;
            }
            else
            {
               // Text tracks use the same label rules as audio, with the "Untertitel " prefix for
               // the numbered fallback and no channel suffix.
               if(label == null)
               {
                  if(displayLanguage.length() == 0)
                  {
                     displayLanguage = Strings.withNumber(textIndex + 1, "Untertitel ");
                  }

                  label = displayLanguage;
               }

               textTracks.put(new JSONObject().put("i", textIndex).put("label", label).put("lang", language));

               // As with audio, the last selected text group wins and -1 means none is selected.
               if(groupState.isSelected())
                  selectedText = textIndex;

               textIndex++;
            }
         }

         // selAudio and selText hold the "i" of the selected entry in each list, or -1, so the
         // page can mark the current choice directly.
         JSONObject trackInfo = new JSONObject().put("audio", audioTracks).put("text", textTracks).put("selAudio", selectedAudio)
               .put("selText", selectedText);
         // Resulting message:
         // {"type":"tracks","tracks":{"audio":[{"i","label","lang"}...],"text":[...],"selAudio":n,"selText":n}}.
         String payload = new JSONObject().put("type", "tracks").put("tracks", trackInfo).toString();
         MainActivity activity = host.activity;
         // runOnUiThread runs the MainTask on the main thread whichever thread delivered this
         // callback.
         activity.runOnUiThread(new MainTask(activity, payload, 0));
      }
      catch(Throwable thrown)
      {
         throw sneakyThrow(thrown);
      }
   }

   /**
    * Metadata changes produce no message; track labels come only from Format fields in
    * onTracksChanged.
    */
   @Override
   public final void onMediaMetadataChanged(MediaMetadata mediaMetadata)
   {
   }

   @Override
   public final void onIsPlayingChanged(boolean isPlaying)
   {
      PlaybackHost host = this.host;
      ExoPlayer exoPlayer = host.exoPlayer;

      // Events that arrive after the host's player is cleared are dropped without a message.
      if(exoPlayer == null)
      {
         return;
      }
      else
      {
         // A false isPlaying is reported as paused only when the player is ready and not asked to
         // play; stops caused by buffering or reaching the end are left to onPlaybackStateChanged,
         // which sends "loading" or "ended" for them.
         if(isPlaying)
         {
            PlaybackHost.sendState(host, "playing");
         }
         else if(exoPlayer.getPlaybackState() == Player.STATE_READY && !exoPlayer.getPlayWhenReady())
         {
            PlaybackHost.sendState(host, "paused");
         }

      }
   }

   @Override
   public final void onRepeatModeChanged(int repeatMode)
   {
   }

   /**
    * Seeks and position jumps send nothing; the page learns of their effects only through the
    * state messages below.
    */
   @Override
   public final void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason)
   {
   }

   @Override
   public final void onPlaybackStateChanged(int playbackState)
   {
      PlaybackHost host = this.host;
      ExoPlayer exoPlayer = host.exoPlayer;

      // Same guard as in onIsPlayingChanged: no player on the host means no state message.
      if(exoPlayer == null)
      {
         return;
      }
      else
      {
         // STATE_IDLE, and any other value, falls to the default branch and sends nothing.
         switch(playbackState)
         {
            case Player.STATE_BUFFERING:
            {
               String state = "loading";
               PlaybackHost.sendState(host, state);
               return;
            }
            case Player.STATE_READY:
            {
               String state;
               // READY does not by itself mean playing: with playWhenReady true but isPlaying
               // false, for example while playback is suppressed, the page is told "loading"
               // rather than "paused".
               if(exoPlayer.isPlaying())
               {
                  state = "playing";
               }
               else if(exoPlayer.getPlayWhenReady())
               {
                  state = "loading";
               }
               else
               {
                  state = "paused";
               }

               PlaybackHost.sendState(host, state);
               return;
            }
            case Player.STATE_ENDED:
            {
               String state = "ended";
               PlaybackHost.sendState(host, state);
               return;
            }
            default:
               return;
         }
      }
   }

   /**
    * Either retries a live stream that fell behind its window or reports the failure to the page
    * as a JSON error message with a coarse code and the constant name of errorCode.
    */
   @Override
   public final void onPlayerError(PlaybackException error)
   {
      try
      {
         PlaybackHost host = this.host;
         ExoPlayer exoPlayer = host.exoPlayer;
         // recoverBehindWindow is a host setting; when it is false, even a behind-live-window
         // error is reported to the page like any other.
         boolean recover = host.recoverBehindWindow;
         int errorCode = error.errorCode;
         // Recovery needs all three: the flag, a player on the host and errorCode 1002; in that
         // case no error message is sent and status is left unchanged.
         if(recover && exoPlayer != null && errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW)
         {
            // fell behind the live window: seek to the default position and prepare again
            exoPlayer.seekTo(exoPlayer.getCurrentMediaItemIndex(), C.TIME_UNSET);
            // prepare is needed because a player error leaves the player idle; the seek alone
            // would not start loading again.
            exoPlayer.prepare();
         }
         else
         {
            // status stays "error" after this; nothing in this listener sets it back.
            host.status = "error";
            String code;

            Throwable cause = error.getCause();

            // Walks the cause chain to the first InvalidResponseCodeException. Only that exception decides
            // the code, and any deeper causes are not examined.
            while(true)
            {
               // code is reset to "network" at the start of every pass, so its value when the loop
               // breaks depends only on the final pass.
               code = "network";

               if(cause == null)
               {
                  // No response-code exception was found, so the category comes from errorCode
                  // ranges: 2000-2999 keeps "network", 3000-3999 gives "format", 4000-4999 gives
                  // "decode", and anything else, including 1xxx, 6xxx and negative codes, gives
                  // "other". For example errorCode 4003 yields "decode".
                  if(2000 > errorCode || errorCode >= 3000)
                  {
                     code = 3000 <= errorCode && errorCode < 4000 ? "format" : 4000 <= errorCode && errorCode < 5000 ? "decode" : "other";
                  }

                  break;
               }

               if(!(cause instanceof InvalidResponseCodeException))
               {
                  cause = cause.getCause();
                  continue;
               }

               int responseCode = ((InvalidResponseCodeException)cause).responseCode;
               // 401 and 403 both map to "http403", 404 and 410 to "http404"; any other status,
               // such as 500, keeps "network" even when errorCode lies outside the 2xxx range.
               if(responseCode == 401 || responseCode == 403)
               {
                  code = "http403";
               }
               else if(responseCode == 404 || responseCode == 410)
               {
                  code = "http404";
               }

               break;
            }

            // put returns the same object, so errorJson and withCode are one JSONObject, later
            // completed with "msg".
            JSONObject errorJson = (new JSONObject()).put("type", "error");
            JSONObject withCode = errorJson.put("code", code);
            String errorName;
            // Maps the numeric errorCode to the name of the matching PlaybackException constant
            // for the "msg" field; negative codes are listed first, then one nested switch per
            // thousand range.
            switch(errorCode)
            {
               case -110:
               {
                  errorName = "ERROR_CODE_CONTENT_ALREADY_PLAYING";
                  break;
               }
               case -109:
               {
                  errorName = "ERROR_CODE_END_OF_PLAYLIST";
                  break;
               }
               case -108:
               {
                  errorName = "ERROR_CODE_SETUP_REQUIRED";
                  break;
               }
               case -107:
               {
                  errorName = "ERROR_CODE_SKIP_LIMIT_REACHED";
                  break;
               }
               case -106:
               {
                  errorName = "ERROR_CODE_NOT_AVAILABLE_IN_REGION";
                  break;
               }
               case -105:
               {
                  errorName = "ERROR_CODE_PARENTAL_CONTROL_RESTRICTED";
                  break;
               }
               case -104:
               {
                  errorName = "ERROR_CODE_CONCURRENT_STREAM_LIMIT";
                  break;
               }
               case -103:
               {
                  errorName = "ERROR_CODE_PREMIUM_ACCOUNT_REQUIRED";
                  break;
               }
               case -102:
               {
                  errorName = "ERROR_CODE_AUTHENTICATION_EXPIRED";
                  break;
               }
               case -100:
               {
                  errorName = "ERROR_CODE_DISCONNECTED";
                  break;
               }
               case -6:
               {
                  errorName = "ERROR_CODE_NOT_SUPPORTED";
                  break;
               }
               case -4:
               {
                  errorName = "ERROR_CODE_PERMISSION_DENIED";
                  break;
               }
               case -3:
               {
                  errorName = "ERROR_CODE_BAD_VALUE";
                  break;
               }
               case -2:
               {
                  errorName = "ERROR_CODE_INVALID_STATE";
                  break;
               }
               // Positive codes other than 7000 and 7001 go through the nested switches, each
               // passing unmatched codes on through its default branch.
               default:
               {
                  switch(errorCode)
                  {
                     case 1000:
                     {
                        errorName = "ERROR_CODE_UNSPECIFIED";
                        break;
                     }
                     case 1001:
                     {
                        errorName = "ERROR_CODE_REMOTE_ERROR";
                        break;
                     }
                     case 1002:
                     {
                        errorName = "ERROR_CODE_BEHIND_LIVE_WINDOW";
                        break;
                     }
                     case 1003:
                     {
                        errorName = "ERROR_CODE_TIMEOUT";
                        break;
                     }
                     case 1004:
                     {
                        errorName = "ERROR_CODE_FAILED_RUNTIME_CHECK";
                        break;
                     }
                     default:
                     {
                        switch(errorCode)
                        {
                           case 2000:
                           {
                              errorName = "ERROR_CODE_IO_UNSPECIFIED";
                              break;
                           }
                           case 2001:
                           {
                              errorName = "ERROR_CODE_IO_NETWORK_CONNECTION_FAILED";
                              break;
                           }
                           case 2002:
                           {
                              errorName = "ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT";
                              break;
                           }
                           case 2003:
                           {
                              errorName = "ERROR_CODE_IO_INVALID_HTTP_CONTENT_TYPE";
                              break;
                           }
                           case 2004:
                           {
                              errorName = "ERROR_CODE_IO_BAD_HTTP_STATUS";
                              break;
                           }
                           case 2005:
                           {
                              errorName = "ERROR_CODE_IO_FILE_NOT_FOUND";
                              break;
                           }
                           case 2006:
                           {
                              errorName = "ERROR_CODE_IO_NO_PERMISSION";
                              break;
                           }
                           case 2007:
                           {
                              errorName = "ERROR_CODE_IO_CLEARTEXT_NOT_PERMITTED";
                              break;
                           }
                           case 2008:
                           {
                              errorName = "ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE";
                              break;
                           }
                           default:
                           {
                              switch(errorCode)
                              {
                                 case 3001:
                                 {
                                    errorName = "ERROR_CODE_PARSING_CONTAINER_MALFORMED";
                                    break;
                                 }
                                 case 3002:
                                 {
                                    errorName = "ERROR_CODE_PARSING_MANIFEST_MALFORMED";
                                    break;
                                 }
                                 case 3003:
                                 {
                                    errorName = "ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED";
                                    break;
                                 }
                                 case 3004:
                                 {
                                    errorName = "ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED";
                                    break;
                                 }
                                 default:
                                 {
                                    switch(errorCode)
                                    {
                                       case 4001:
                                       {
                                          errorName = "ERROR_CODE_DECODER_INIT_FAILED";
                                          break;
                                       }
                                       case 4002:
                                       {
                                          errorName = "ERROR_CODE_DECODER_QUERY_FAILED";
                                          break;
                                       }
                                       case 4003:
                                       {
                                          errorName = "ERROR_CODE_DECODING_FAILED";
                                          break;
                                       }
                                       case 4004:
                                       {
                                          errorName = "ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES";
                                          break;
                                       }
                                       case 4005:
                                       {
                                          errorName = "ERROR_CODE_DECODING_FORMAT_UNSUPPORTED";
                                          break;
                                       }
                                       case 4006:
                                       {
                                          errorName = "ERROR_CODE_DECODING_RESOURCES_RECLAIMED";
                                          break;
                                       }
                                       default:
                                       {
                                          switch(errorCode)
                                          {
                                             case 5001:
                                             {
                                                errorName = "ERROR_CODE_AUDIO_TRACK_INIT_FAILED";
                                                break;
                                             }
                                             case 5002:
                                             {
                                                errorName = "ERROR_CODE_AUDIO_TRACK_WRITE_FAILED";
                                                break;
                                             }
                                             case 5003:
                                             {
                                                errorName = "ERROR_CODE_AUDIO_TRACK_OFFLOAD_WRITE_FAILED";
                                                break;
                                             }
                                             case 5004:
                                             {
                                                errorName = "ERROR_CODE_AUDIO_TRACK_OFFLOAD_INIT_FAILED";
                                                break;
                                             }
                                             default:
                                             {
                                                switch(errorCode)
                                                {
                                                   case 6000:
                                                   {
                                                      errorName = "ERROR_CODE_DRM_UNSPECIFIED";
                                                      break;
                                                   }
                                                   case 6001:
                                                   {
                                                      errorName = "ERROR_CODE_DRM_SCHEME_UNSUPPORTED";
                                                      break;
                                                   }
                                                   case 6002:
                                                   {
                                                      errorName = "ERROR_CODE_DRM_PROVISIONING_FAILED";
                                                      break;
                                                   }
                                                   case 6003:
                                                   {
                                                      errorName = "ERROR_CODE_DRM_CONTENT_ERROR";
                                                      break;
                                                   }
                                                   case 6004:
                                                   {
                                                      errorName = "ERROR_CODE_DRM_LICENSE_ACQUISITION_FAILED";
                                                      break;
                                                   }
                                                   case 6005:
                                                   {
                                                      errorName = "ERROR_CODE_DRM_DISALLOWED_OPERATION";
                                                      break;
                                                   }
                                                   case 6006:
                                                   {
                                                      errorName = "ERROR_CODE_DRM_SYSTEM_ERROR";
                                                      break;
                                                   }
                                                   case 6007:
                                                   {
                                                      errorName = "ERROR_CODE_DRM_DEVICE_REVOKED";
                                                      break;
                                                   }
                                                   case 6008:
                                                   {
                                                      errorName = "ERROR_CODE_DRM_LICENSE_EXPIRED";
                                                      break;
                                                   }
                                                   default:
                                                   {
                                                      byte isCustom;
                                                      // A code found in no list is named by size alone:
                                                      // 1000000 and above gives "custom error code",
                                                      // everything else, such as 2009, 3000 or -1, gives
                                                      // "invalid error code".
                                                      if(errorCode >= 1000000)
                                                      {
                                                         isCustom = 1;
                                                      }
                                                      else
                                                      {
                                                         isCustom = 0;
                                                      }

                                                      if(isCustom != 0)
                                                      {
                                                         errorName = "custom error code";
                                                      }
                                                      else
                                                      {
                                                         errorName = "invalid error code";
                                                      }
                                                      break;
                                                   }
                                                }
                                                // These trailing breaks leave each enclosing switch
                                                // once errorName is set, so control reaches the
                                                // payload code with exactly one name chosen.
                                                break;
                                             }
                                          }
                                          break;
                                       }
                                    }
                                    break;
                                 }
                              }
                              break;
                           }
                        }
                        break;
                     }
                  }
                  break;
               }
               // Checked in the outer switch, so 7000 and 7001 never enter the nested default
               // chain.
               case 7000:
               {
                  errorName = "ERROR_CODE_VIDEO_FRAME_PROCESSOR_INIT_FAILED";
                  break;
               }
               case 7001:
               {
                  errorName = "ERROR_CODE_VIDEO_FRAME_PROCESSING_FAILED";
               }
            }

            // Example message for a 404 response with errorCode 2004:
            // {"type":"error","code":"http404","msg":"ERROR_CODE_IO_BAD_HTTP_STATUS"}.
            String payload = withCode.put("msg", errorName).toString();
            MainActivity activity = host.activity;
            // Posted the same way as the track list, as a MainTask of kind 0 on the activity's
            // main thread.
            activity.runOnUiThread(new MainTask(activity, payload, 0));
         }
      }
      catch(Throwable thrown)
      {
         throw sneakyThrow(thrown);
      }
   }

   @Override
   public final void onPlaybackSuppressionReasonChanged(int reason)
   {
   }

   @Override
   public final void onVideoSizeChanged(VideoSize videoSize)
   {
   }

   @Override
   public final void onMediaItemTransition(MediaItem mediaItem, int reason)
   {
   }

   @Override
   public final void onLoadingChanged(boolean isLoading)
   {
   }

   @Override
   public final void onSurfaceSizeChanged(int width, int height)
   {
   }

   @Override
   public final void onAudioSessionIdChanged(int audioSessionId)
   {
   }

   @Override
   public final void onPlaybackParametersChanged(PlaybackParameters playbackParameters)
   {
   }

   @Override
   public final void onTrackSelectionParametersChanged(TrackSelectionParameters parameters)
   {
   }

   @Override
   public final void onShuffleModeEnabledChanged(boolean shuffleModeEnabled)
   {
   }

   @Override
   public final void onRenderedFirstFrame()
   {
   }

   @Override
   public final void onSkipSilenceEnabledChanged(boolean skipSilenceEnabled)
   {
   }

   @Override
   public final void onTimelineChanged(Timeline timeline, int reason)
   {
   }

   @Override
   public final void onEvents(Player player, Player.Events events)
   {
   }

   @Override
   public final void onCues(CueGroup cues)
   {
   }

   @Override
   public final void onCues(List cues)
   {
   }

   @Override
   public final void onAvailableCommandsChanged(Player.Commands availableCommands)
   {
   }

   /**
    * Errors are reported from onPlayerError alone; this callback sends nothing.
    */
   @Override
   public final void onPlayerErrorChanged(PlaybackException error)
   {
   }

   @Override
   public final void onPlayWhenReadyChanged(boolean playWhenReady, int reason)
   {
   }

   // Rethrows checked exceptions such as JSONException without declaring them.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
   {
      // The cast to T is erased, so the original throwable propagates unchanged; the
      // RuntimeException return type only lets callers write "throw sneakyThrow(...)" to end a
      // branch.
      throw (T) thrown;
   }
}
