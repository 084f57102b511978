/*
 * Checks that FrameHeader.parseHeader decodes 32-bit MPEG audio header words into its public
 * fields, and that a rejected word returns false and keeps the previous values. It also checks how
 * Pair prints two SeekPoints.
 */
package mpeg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FrameHeaderTest
{
   @Test
   public void decodesLayerThreeAndLayerOneHeaders()
   {
      FrameHeader header = new FrameHeader();
      // MPEG-1 Layer III at 128000 bit/s and 44100 Hz gives 144 × 128000 / 44100 = 417.9,
      // truncated to 417.
      assertTrue(header.parseHeader(0xFFFB9064));
      assertEquals("III", header.layerName);
      assertEquals(3, header.version);
      assertEquals(128000, header.bitrate);
      assertEquals(44100, header.sampleRate);
      assertEquals(1152, header.samplesPerFrame);
      assertEquals(417, header.frameSize);
      assertEquals(2, header.channelCount);
      // The padding bit adds one byte (418), and channel mode 3 gives mono.
      assertTrue(header.parseHeader(0xFFFB92C4));
      assertEquals(418, header.frameSize);
      assertEquals(1, header.channelCount);

      assertTrue(header.parseHeader(0xFFFF4064));
      assertEquals("I", header.layerName);
      assertEquals(384, header.samplesPerFrame);
      assertEquals(136, header.frameSize);
      assertTrue(header.parseHeader(0xFFFF4264));
      assertEquals(140, header.frameSize);

      // MPEG-2 halves the rate, and its Layer III frame holds 576 samples
      assertTrue(header.parseHeader(0xFFF39064));
      assertEquals(22050, header.sampleRate);
      assertEquals(80000, header.bitrate);
      assertEquals(576, header.samplesPerFrame);
      // 72 × 80000 / 22050 = 261.2, truncated to 261.
      assertEquals(261, header.frameSize);
   }

   @Test
   public void rejectedHeaderLeavesTheFields()
   {
      FrameHeader header = new FrameHeader();
      header.parseHeader(0xFFFB9064);
      // These words hold a reserved sample-rate index, a bitrate index of 15, and a broken sync
      // bit.
      assertFalse(header.parseHeader(0xFFFB9C64));
      assertFalse(header.parseHeader(0xFFFBF064));
      assertFalse(header.parseHeader(0x7FFB9064));
      assertEquals(44100, header.sampleRate);
      assertEquals(417, header.frameSize);
   }

   @Test
   public void pairPrintsEqualPointsOnce()
   {
      SeekPoint start = new SeekPoint(0, 0);
      // Equal points print once, and different points print both, separated by a comma.
      assertEquals("[" + start + "]", new Pair(start, new SeekPoint(0, 0)).toString());
      assertEquals("[" + start + ", " + new SeekPoint(26000, 417) + "]", new Pair(start, new SeekPoint(26000, 417)).toString());
   }
}
