/*
 * Supplies a helper that appends a number to a prefix.
 */
package util;

public final class Strings
{
   private Strings()
   {
   }

   /**
    * Returns the prefix followed by the number, so (3, "Audio ") gives "Audio 3".
    */
   public static String withNumber(int n, String prefix)
   {
      return prefix + n;
   }
}
