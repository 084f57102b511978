/*
 * Decodes a 32-bit MPEG audio frame header into public fields such as rates, channel count,
 * samples per frame and frame size in bytes. parseHeader checks the sync bits and each field
 * index, looks values up in MpegAudioTables, then derives the frame size from bitrate, sample rate
 * and padding. A false return means the int is no usable header; the object can be reused across
 * calls.
 */
package mpeg;

public final class FrameHeader
{
   public int version;

   public int frameSize;

   public int sampleRate;

   public int channelCount;

   public int bitrate;

   public int samplesPerFrame;

   public String layerName;

   /**
    * Takes the header's four bytes as one int, first byte most significant; fields are written
    * only after every check passes, so on false they keep earlier values.
    */
   public boolean parseHeader(int header)
   {
      // the 11 frame sync bits must all be set
      if((header & -2097152) == -2097152)
      {
         int versionIdx = header >>> 19 & 3;

         // Version code 1 is rejected; later code treats 3 as the full-rate version and halves or
         // quarters the rate for 2 and 0.
         if(versionIdx != 1)
         {
            int layerIdx = header >>> 17 & 3;

            if(layerIdx != 0)
            {
               int bitrateIdx = header >>> 12 & 15;

               // Indexes 0 and 15 are rejected, so bitrateIdx - 1 below stays within 0 to 13.
               if(bitrateIdx != 0 && bitrateIdx != 15)
               {
                  int sampleRateIdx = header >>> 10 & 3;

                  if(sampleRateIdx != 3)
                  {
                     version = versionIdx;
                     // Layer codes 3, 2 and 1 map to name indexes 0, 1 and 2.
                     this.layerName = MpegAudioTables.LAYER_NAMES[3 - layerIdx];
                     sampleRate = MpegAudioTables.SAMPLE_RATES[sampleRateIdx];

                     if(versionIdx == 2)
                     {
                        sampleRate /= 2;
                     }
                     else if(versionIdx == 0)
                     {
                        sampleRate /= 4;
                     }

                     final int padding = header >>> 9 & 1;

                     samplesPerFrame = 1152;

                     if(layerIdx != 1)
                     {
                        if(layerIdx == 2)
                           ;
                        else if(layerIdx == 3)
                           samplesPerFrame = 384;
                        else
                           throw new IllegalArgumentException();
                     }
                     else if(versionIdx != 3)
                        samplesPerFrame = 576;

                     if(layerIdx == 3)
                     {
                        bitrate = (versionIdx == 3 ? MpegAudioTables.BITRATES_V1_L1 : MpegAudioTables.BITRATES_V2_L1)[bitrateIdx - 1];
                        // Example: a table bitrate of 32000 at a sampleRate of 32000 gives (12 +
                        // padding) * 4, which is 48 or 52 bytes.
                        frameSize = ((12 * bitrate) / sampleRate + padding) * 4;
                     }
                     else
                     {
                        if(versionIdx == 3)
                        {
                           if(layerIdx == 2)
                           {
                              bitrate = MpegAudioTables.BITRATES_V1_L2[bitrateIdx - 1];
                           }
                           else
                           {
                              bitrate = MpegAudioTables.BITRATES_V1_L3[bitrateIdx - 1];
                           }

                           // The two shifts add 128 and 16 times bitrate, that is 144 * bitrate;
                           // 128000 at 44100 gives 417 plus padding.
                           frameSize = (((bitrate << 7) + (bitrate << 4)) / sampleRate) + padding;
                        }
                        else
                        {
                           bitrate = MpegAudioTables.BITRATES_V2_L2_L3[bitrateIdx - 1];
                           // Layer code 1 uses 72, half of 144, matching its 576 samples per frame
                           // against 1152 elsewhere.
                           frameSize = (((bitrate * (layerIdx == 1 ? 72 : 144)) / sampleRate)) + padding;
                        }
                     }

                     // channel mode 3 is mono
                     channelCount = (header >> 6 & 3) == 3 ? 1 : 2;
                     return true;
                  }
               }
            }
         }
      }

      return false;
   }
}
