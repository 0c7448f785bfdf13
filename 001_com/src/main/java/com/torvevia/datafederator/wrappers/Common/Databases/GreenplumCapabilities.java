package com.torvevia.datafederator.wrappers.Common.Databases;

import com.torvevia.datafederator.spi.wrapper.TranslationContext;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.wrappers.Common.Translator;

/**
 * Expression translator for Greenplum; only string literals differ from the JDBC escape-syntax
 * translator it extends.
 */
public class GreenplumCapabilities
  extends JdbcExpressionTranslator
{
  private static final String NULL_VARCHAR   = "CAST(NULL AS VARCHAR)";

  /**
   * Creates the expression translator for Greenplum.
   * 
   * @param translationContext
   *          the translation context
   * @param functionTranslator
   *          the function translator
   */

  public GreenplumCapabilities(
    TranslationContext translationContext,
    Translator functionTranslator) throws WrapperException
  {
    super(translationContext, "Greenplum", functionTranslator);
  }

  /**
   * Translates a string literal. The value is explicitly cast to
   * <code>VARCHAR</code>.
   * 
   * @param value
   *          the value of the string to represent
   * @param isNull
   *          true if <code>null</code> has to be returned
   * @return a string representing the SQL92 translation of the string value
   * 
   * @throws WrapperException
   */

  public String stringToString(
    String value,
    boolean isNull) throws WrapperException
  {
    if (isNull)
      return NULL_VARCHAR;
    // Each single quote is doubled so the value stays one literal, e.g. O'Neil becomes
    // CAST('O''Neil' AS VARCHAR); the cast gives the literal a definite VARCHAR type.
    return "CAST('" + value.replaceAll("'", "''") + "' AS VARCHAR)";
  }
}
