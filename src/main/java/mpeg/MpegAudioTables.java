/*
 * Holds constant MPEG audio lookup tables for sample rates, bitrates and layer names, with no
 * instances.
 */
package mpeg;

/**
 * The MPEG audio tables that FrameHeader indexes. Bitrates are in bit/s for the bitrate indices 1
 * to 14.
 */
final class MpegAudioTables
{
   /** Layers I, II and III, indexed by 3 minus the layer index of the header. */
   static final String[] LAYER_NAMES = {"I", "II", "III"};

   /** MPEG-1 rates; MPEG-2 halves them and MPEG-2.5 quarters them. */
   static final int[] SAMPLE_RATES = {44100, 48000, 32000};

   /**
    * Fourteen entries in order of bitrate index, so index 1 gives 32000 and index 14 gives 448000.
    */
   static final int[] BITRATES_V1_L1 = {32000, 64000, 96000, 128000, 160000, 192000, 224000, 256000, 288000, 320000, 352000, 384000, 416000, 448000};

   static final int[] BITRATES_V2_L1 = {32000, 48000, 56000, 64000, 80000, 96000, 112000, 128000, 144000, 160000, 176000, 192000, 224000, 256000};

   static final int[] BITRATES_V1_L2 = {32000, 48000, 56000, 64000, 80000, 96000, 112000, 128000, 160000, 192000, 224000, 256000, 320000, 384000};

   /**
    * Index 9 gives 128000, the ninth entry.
    */
   static final int[] BITRATES_V1_L3 = {32000, 40000, 48000, 56000, 64000, 80000, 96000, 112000, 128000, 160000, 192000, 224000, 256000, 320000};

   /**
    * One table serves both layers II and III.
    */
   static final int[] BITRATES_V2_L2_L3 = {8000, 16000, 24000, 32000, 40000, 48000, 56000, 64000, 80000, 96000, 112000, 128000, 144000, 160000};

   private MpegAudioTables()
   {
   }
}
