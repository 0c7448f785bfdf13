package com.torvevia.datafederator.server.legacycore;

// $codepro.audit.disable
/**
 * Some helper methods to make arithmetics with doubles easier. Functions in
 * this class assume that double precision is the same as in JAVA, not 80 bits
 * as LLVM or 64 bits as Microsoft VC++.
 */
public class DoubleHelper {

   /**
    * To truncate a double to a number of decimal digits.
    *
    * @param theOldValue original double
    * @param theDecNb number of decimal digits to keep
    * @return the truncated value
    */
   public static double trunc(final double theOldValue, final int theDecNb)
      throws LeSelectException {
      // There could be overflow / underflow in the result, so make sure not to
      // do anything if that is the case.
      final long extendedOldValue = (long) (theOldValue * Math.pow(10, theDecNb));
      // A value times 10^theDecNb that is too large for a long saturates at Long.MAX_VALUE or
      // MIN_VALUE when cast. In that case the input is returned unchanged.
      double result;
      if ((extendedOldValue != Long.MAX_VALUE)
         && (extendedOldValue != Long.MIN_VALUE)) {
         // The cast truncates toward zero: trunc(-2.567, 2) scales to -256.7, truncates to -256,
         // and gives -2.56. A NaN input casts to 0, so the result is 0.0.
         result = extendedOldValue / Math.pow(10, theDecNb);
         if (Double.isNaN(result)) {
            result = 0.0;
         }
      }
      else
      {
         result = theOldValue;
      }

      return result;
   }

   public static double round(final double theOldValue, final int theDecNb)
      throws LeSelectException {
      // There could be overflow / underflow in the result, so make sure not to
      // do anything if that is the case.
      final long extendedOldValue;
      // Rounds the absolute value and then restores the sign, so halves round away from zero:
      // round(-2.5, 0) gives -3, not -2 as Math.round alone would.
      if (theOldValue >= 0) {
         extendedOldValue = Math.round(theOldValue * Math.pow(10, theDecNb));
      }
      else
      {
         extendedOldValue =
            -Math.round(-theOldValue * Math.pow(10, theDecNb));
      }

      double result;
      // A saturated positive value reaches Long.MAX_VALUE, and after the negation -Long.MAX_VALUE.
      // In either case the input is returned unchanged.
      if ((extendedOldValue != Long.MAX_VALUE) && (extendedOldValue != -Long.MAX_VALUE)) {
         result = extendedOldValue / Math.pow(10, theDecNb);
         if (Double.isNaN(result)) {
            result = 0.0;
         }
      }
      else
      {
         result = theOldValue;
      }

      return result;
   }
}
// $codepro.audit.enable
