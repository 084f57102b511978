/*
 * Holds an immutable pair of a time and a byte offset, compared by value.
 */
package mpeg;

/**
 * A seek point: a time in microseconds and the byte position to read from for it.
 */
public final class SeekPoint
{
   public final long timeUs;
   public final long position;

   public SeekPoint(long timeUs, long position)
   {
      this.timeUs = timeUs;
      this.position = position;
   }

   @Override
   public final boolean equals(Object other)
   {
      if(this == other)
         return true;
      else if(other == null || SeekPoint.class != other.getClass())
         return false;

      SeekPoint that = (SeekPoint)other;

      return timeUs == that.timeUs && position == that.position;
   }

   @Override
   public final int hashCode()
   {
      // Mixes both fields so that swapped values hash differently: (1, 2) gives 33 and (2, 1)
      // gives 63.
      return 31 * Long.hashCode(timeUs) + Long.hashCode(position);
   }

   @Override
   public final String toString()
   {
      return "[timeUs=" + timeUs + ", position=" + position + "]";
   }
}
