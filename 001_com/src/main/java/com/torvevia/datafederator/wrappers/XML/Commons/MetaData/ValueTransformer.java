/*
 * Converts trimmed text to BigDecimal, boolean, double or int. Each converter first passes the
 * input through prepare(), which turns null or blank text into null. For that case the BigDecimal
 * converter returns null, while the primitive converters throw ValueTransformerException. Number
 * parse failures are rethrown as the XMLException built by XMLExceptionFactory.errorNumberFormat.
 */
package com.torvevia.datafederator.wrappers.XML.Commons.MetaData;

import com.torvevia.datafederator.wrappers.XML.Commons.Exception.XMLException;
import com.torvevia.datafederator.wrappers.XML.Commons.Exception.XMLExceptionFactory;

import java.math.BigDecimal;

public class ValueTransformer {

  public static BigDecimal getBigDecimalFromString(String value)
      throws XMLException {
    String newValue = prepare(value);
    if (null != newValue) {
      try {
        return new BigDecimal(newValue);
      } catch (NumberFormatException nfe) {
        throw XMLExceptionFactory.errorNumberFormat(nfe.getLocalizedMessage());
      }
    }
    return null;
  }

  public static boolean getbooleanFromString(String value)
      throws XMLException, ValueTransformerException{
      String newValue = prepare(value);
      if (null != newValue) {
        try {
          // new Boolean(String) gives true only for "true" in any letter case, so other non-blank
          // text such as "yes" gives false instead of an error.
          return new Boolean(newValue);
        } catch (NumberFormatException nfe) {
          throw XMLExceptionFactory.errorNumberFormat(nfe.getLocalizedMessage());
        }
      }
      throw new ValueTransformerException("");
    }
  

  public static double getdoubleFromString(String value)
      throws XMLException, ValueTransformerException{
      String newValue = prepare(value);
      if (null != newValue) {
        try {
          return Double.parseDouble(newValue);
        } catch (NumberFormatException nfe) {
          throw XMLExceptionFactory.errorNumberFormat(nfe.getLocalizedMessage());
        }
      }
      throw new ValueTransformerException("");
    } 
  
  public static int getintFromString(String value)
      throws XMLException, ValueTransformerException{
      String newValue = prepare(value);
      if (null != newValue) {
        try {
          // Integer.parseInt rejects decimals and values outside the int range, for example "3.5"
          // or "2147483648", which come back as XMLException.
          return Integer.parseInt(newValue);
        } catch (NumberFormatException nfe) {
          throw XMLExceptionFactory.errorNumberFormat(nfe.getLocalizedMessage());
        }
      }
      throw new ValueTransformerException("");
    } 
  
  private static String prepare(String value) {
    if (value == null) {
      return null;
    }

    // Trimming means " 42 " parses as 42, and whitespace-only text is treated like null.
    String newValue = value.trim();
    if (0 == newValue.length()) {
      return null;
    }

    return newValue;
  }
}
