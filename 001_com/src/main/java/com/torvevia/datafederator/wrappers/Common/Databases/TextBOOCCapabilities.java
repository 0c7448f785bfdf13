/*
 * Writes date, time and timestamp literals for the TextBOOC source as keyword literals such as
 * DATE'…', TIME'…' and TIMESTAMP'…', with no space before the quote. Each returns the shared NULL
 * word when isNull is set. All other translation comes from JdbcExpressionTranslator.
 */
package com.torvevia.datafederator.wrappers.Common.Databases;

import com.torvevia.datafederator.spi.wrapper.TranslationContext;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.wrappers.Common.Translator;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

public class TextBOOCCapabilities extends JdbcExpressionTranslator {

  private static final String NULL = "NULL";

  public TextBOOCCapabilities(TranslationContext translationContext, Translator functionTranslator)
      throws WrapperException {
    super(translationContext, "TextBOOC", functionTranslator);
  }

  /**
   * Timestamp literals are cut to their first 23 characters, i.e. to millisecond precision.
   */
  @Override
  public String timestampString(Timestamp timestamp, boolean isNull) throws WrapperException {
    if (isNull) {
      return NULL;
    } else {
      String strTimestap = timestamp.toString();
      // The yyyy-mm-dd hh:mm:ss.fff form is exactly 23 characters. A value with nine fraction
      // digits is 29 long and loses the last six, while a short form such as one ending in ".0"
      // (21 characters) is kept whole.
      if (strTimestap.length() > 23) {
        strTimestap = timestamp.toString().substring(0, 23);
      }
      return "TIMESTAMP'" + strTimestap + "'";
    }
  }

  @Override
  public String dateToString(Date date, boolean isNull) throws WrapperException {
    if (isNull) {
      return NULL;
    } else {
      return "DATE'" + date.toString() + "'";
    }
  }

  @Override
  public String timeToString(Time time, boolean isNull) throws WrapperException {
    if (isNull) {
      return NULL;
    } else {
      return "TIME'" + time.toString() + "'";
    }
  }

}
