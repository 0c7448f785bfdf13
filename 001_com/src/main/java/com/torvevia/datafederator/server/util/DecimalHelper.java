package com.torvevia.datafederator.server.util;

import java.math.BigDecimal;
import java.text.DecimalFormatSymbols;

/**
 * Decimal helper
 *
 */
public class DecimalHelper {

  /**
   * trunc
   *
   * <p>
   * Truncate BigDecimal <b>oldDecimal</b> to <b>decimalPlaces</b>
   * </p>
   *
   * @param oldDecimal
   *          initial BigDecimal
   * @param decimalPlaces
   *          number of decimal places
   * @return new BigDecimal
   */
   public static BigDecimal trunc (BigDecimal oldDecimal , int decimalPlaces ) {
     // Truncates toward zero, so both signs lose magnitude. With 2 places, 12.789 gives 12.78 and
     // -12.789 gives -12.78. oldDecimal must not be null.
     BigDecimal decimal = null;
    if (decimalPlaces >= 0) {
      decimal = oldDecimal.setScale(decimalPlaces, BigDecimal.ROUND_DOWN);
    }
    else {
      // A negative count truncates to the left of the point. With -2, 1987.5 moves to 19.875, is
      // cut to 19, then moves back to 1900.
      int scaling = Math.abs(decimalPlaces);
      decimal = oldDecimal.movePointLeft(scaling);
      decimal = decimal.setScale(0, BigDecimal.ROUND_DOWN);
      decimal = decimal.movePointRight(scaling);
    }
    return decimal;
  }

  /**
   * round
   *
   * <p>
   * Round oldDecimal to decimalPlaces
   * </p>
   *
   * @param oldDecimal
   *          initial BigDecimal
   * @param decimalPlaces
   *          number of decimal places
   * @return new rounded BigDecimal
   */
  public static BigDecimal round (BigDecimal oldDecimal , int decimalPlaces) {
    BigDecimal decimal = null;
    if (decimalPlaces >= 0) {
      // HALF_UP sends ties away from zero. With 2 places, 2.345 gives 2.35 and -2.345 gives -2.35.
      decimal = oldDecimal.setScale(decimalPlaces,
                                    BigDecimal.ROUND_HALF_UP);
    }
    else {
      // Same shift as trunc but rounded. With -2, 1950 becomes 19.50, rounds to 20 and comes back
      // as 2000, while 1949 gives 1900.
      int scaling = Math.abs(decimalPlaces);
      decimal = oldDecimal.movePointLeft(scaling);
      decimal = decimal.setScale(0, BigDecimal.ROUND_HALF_UP);
      decimal = decimal.movePointRight(scaling);
    }
    return decimal;
  }

  /**
   * parse
   *
   * <p>
   * Parses the given <b>decimal</b> string assumed to respect the format
   * indicated by the decimal format symbols <b>symbols</b> and
   * returns a string suitable to be used to create a new BigDecimal object
   * using its constructor with a string as parameter.
   * </p>
   * <p>
   * The syntax of a valid string returned by this function is: [-]digits[.digits|E[+|-]digits]
   * or [+]digits[.digits|E[+|-]digits]
   * i.e. a decimal signed value possibly followed by an exponent.
   * </p>
   * The only exception is when the <b>decimal</b> string parameter
   * is null, which then returns null.
   * <p>
   * The method for parsing is tolerant with respect to possibly invalid characters (to be ignored again
   * with respect to the decimal format symbols <b>symbols</b> given in input. Therefore, every character
   * which is <= ' ' (space char) is ignored. In addition, all the grouping separators are ignored.
   * This tolerance is useful for poorly written mathematical expressions like "2. 0 3 E - 8 9"
   * which will be returned as the valid string "2.03e-89".
   * </p>
   * <p>
   * As soon as the parsing finds an invalid character with respect to the format specified by <b>symbols</b>,
   * the parsing is stopped to prevent the return of false string mathematical expressions. For instance
   * "12a25" will be returned as "12" since the parse stops at the 'a' character.
   * </p>
   * <p>
   * Parsing is also unable to find two consecutive exponents such as in "1e+-10"
   * though this syntax is sometimes accepted by default by decimal parsers
   * when the exponent is negative.
   * </p>
   * <p>
   * Parsing is also unable to find two consecutive leading signs such as in "-+1E+2" though this syntax is
   * sometimes accepted by default by decimal parsers.
   * </p>
   * @param decimal the string decimal containing a decimal number, with possibly an exponent part
   * @param symbols the symbols used to specify the decimal format of the input decimal string
   * represented by <b>decimal</b>.
   */
  public static String parse(String decimal, DecimalFormatSymbols symbols) {
    // Null input gives null. Without symbols the input comes back as it is, not normalised.
    if (decimal == null) return null;
    if (symbols == null) return decimal;
    
    // Get the decimal separator and the grouping separator for the current locale
    char groupingSeparator = symbols.getGroupingSeparator();
    char decimalSeparator = symbols.getDecimalSeparator();
    boolean hasExponent = false;
    boolean hasDecimal = false;
    
    // Collects only characters BigDecimal(String) understands: digits, '.', 'e' and signs.
    StringBuffer sb = new StringBuffer();
    
    int stringLen = decimal.length();
    char c;
    loopStringDecimal:
    for (int i = 0; i < stringLen; i++) {
      c = decimal.charAt(i);
      if (Character.isDigit(c)) {
        sb.append(c);
      } else if (c == decimalSeparator) {
        // A second decimal separator ends parsing, so "1.2.3" yields "1.2".
        if (hasDecimal) break loopStringDecimal;
        sb.append(".");// do NOT use the decimal separator sign to append, use the default decimal separator used by the Bigdecimal constructor
        hasDecimal = true;
      } else if ((c == groupingSeparator) || (c<=' ')) {
        // ignored characters
      } else if ((c == 'e') || (c == 'E')) {
        // A second exponent ends parsing and the first one is kept.
        if (hasExponent) break loopStringDecimal;
        else {
          // Skips blanks after the exponent letter. If the input ends here, c still holds the 'e',
          // so the exponent is dropped: "1e" yields "1".
          i += 1;// next character
          // must find a pure number (no additional invalid character) after the exponent
          loopGetNextDigit:
          for (;i < stringLen; i++) {
            c = decimal.charAt(i);
            if (c<=' ') continue loopGetNextDigit;
            break loopGetNextDigit;
          }
          // Only the first exponent digit is added here. The following digits come through the
          // main loop's digit branch.
          if (Character.isDigit(c)) {
            // first character is a digit = add it
            sb.append("e");// replace the exponent prefix (lower, upper case always e for bigdecimal) 
            sb.append(c);// then add the first digit
            hasExponent = true;
          } else if ((c == '-') || (c == '+')) {
            // A sign with no digit after it drops the whole exponent, so "1e-" yields "1".
            char sign = c;
            // sign. Must find a pure number (no additional invalid character) after the sign
            i += 1;// next character
            loopGetNextDigit:
            for (;i < stringLen; i++) {
              c = decimal.charAt(i);
              if (c<=' ') continue loopGetNextDigit;
              break loopGetNextDigit;
            }
            if (Character.isDigit(c)) {
              // first character is a digit = add it
              sb.append("e");// replace the exponent prefix (lower, upper case always e for bigdecimal)
              sb.append(sign);// add the sign
              sb.append(c);// then add the first digit
              hasExponent = true;
            } else break loopStringDecimal;// invalid exponent
          } else break loopStringDecimal;// invalid exponent
        }
      } else if (((c == '-') || (c == '+')) && (sb.length() == 0)) {
        // we are trying to add a leading sign (no digit) = authorized
        sb.append(c);
      } else break loopStringDecimal;// invalid character
    }

    // Can be empty (for "" or "abc") or a lone sign, and BigDecimal(String) rejects both, so
    // callers must handle them.
    return sb.toString();
  }
  
}
