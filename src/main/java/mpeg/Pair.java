/*
 * Immutable holder for two SeekPoint values, with equality and hashing computed over both, in
 * order.
 */
package mpeg;

public final class Pair
{
   public final SeekPoint first;
   public final SeekPoint second;

   public Pair(SeekPoint first, SeekPoint second)
   {
      this.first = first;
      this.second = second;
   }

   @Override
   public final boolean equals(Object other)
   {
      if(this == other)
         return true;
      else if(other == null || Pair.class != other.getClass())
         return false;

      Pair that = (Pair)other;

      return first.equals(that.first) && second.equals(that.second);
   }

   @Override
   public final int hashCode()
   {
      int result = first.hashCode();
      return 31 * result + second.hashCode();
   }

   @Override
   public final String toString()
   {
      // Equal points print once, as "[p]" rather than "[p, p]".
      return "[" + first + (first.equals(second) ? "" : ", " + second) + "]";
   }
}
