/*
 * Contract reporting seekability, duration and the seek-point Pair for a time.
 */
package mpeg;

public interface SeekMap
{
   boolean isSeekable();

   Pair getSeekPoints(long timeUs);

   long getDurationUs();
}
