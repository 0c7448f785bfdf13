/*
 * Turns values and expressions into Teradata SQL text by overriding a few hooks of
 * JdbcExpressionTranslator and passing everything else to it. Variables and evaluated values pass
 * through unchanged. Boolean projections become a numeric CASE. Date, timestamp and time literals
 * are written with their Java string forms. Each literal method returns the bare word NULL when
 * isNull is set and never reads the value then.
 */
package com.torvevia.datafederator.wrappers.Common.Databases;

import com.torvevia.datafederator.spi.wrapper.TranslationContext;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperExpressionMetaData;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;
import com.torvevia.datafederator.wrappers.Common.Translator;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

public class TeradataCapabilities extends JdbcExpressionTranslator {

  public TeradataCapabilities(TranslationContext translationContext, Translator functionTranslator)
      throws WrapperException {
    super(translationContext, "TERADATA", functionTranslator);
  }

  /**
   * Returns the column name as given, with no quoting or qualification added here.
   */
  @Override
  public String variableToString(int type, String name) {
    return name;
  }

  @Override
  public String evaluateToString(int type, String value, WrapperExpressionMetaData metadata) {
    return value;
  }

  /**
   * A boolean can't be projected directly here, so it is mapped to a number; every other type
   * takes the inherited projection.
   */
  @Override
  public String projectToString(int type, String value, boolean distinct, boolean inSetOperator, int level) {
    // boolean values are projected as 1 / 0 / NULL
    if (type == WrapperTypes.BOOLEAN) {
      // For value "a > 1" this gives "CASE  WHEN a > 1 THEN 1 WHEN NOT a > 1 THEN 0 ELSE NULL
      // END"; when the condition is unknown neither WHEN matches, so ELSE gives NULL.
      StringBuilder sb = new StringBuilder("CASE ");
      sb.append(" WHEN ");
      sb.append(value);
      sb.append(" THEN 1 WHEN NOT ");
      sb.append(value);
      sb.append(" THEN 0");
      sb.append(" ELSE NULL");
      sb.append(" END");
      return sb.toString();
    } else {
      return super.projectToString(type, value, distinct, inSetOperator, level);
    }
  }

  @Override
  public String dateToString(Date date, boolean isNull) throws WrapperException {
    if (isNull) {
      return "NULL";
    } else {
      // Date.toString yields the yyyy-mm-dd form, which is placed inside the date keyword literal.
      return "date '" + date.toString() + "'";
    }
  }

  /**
   * Overrides default implementation.
   */
  @Override
  public String timestampString(Timestamp timestamp, boolean isNull) throws WrapperException {
    if (isNull) {
      return "NULL";
    } else {
      // Timestamp.toString keeps the full fraction, up to nine digits, with no truncation here.
      return "timestamp '" + timestamp.toString() + "'";
    }
  }

  @Override
  public String timeToString(Time time, boolean isNull) throws WrapperException {
    if (isNull) {
      return "NULL";
    } else {
      // Unlike the date and timestamp forms, the time is written as a plain quoted string with no
      // TIME keyword.
      return "'" + time.toString() + "'";
    }
  }
}
