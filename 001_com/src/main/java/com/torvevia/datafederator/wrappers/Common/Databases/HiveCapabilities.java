package com.torvevia.datafederator.wrappers.Common.Databases;

import com.torvevia.datafederator.spi.wrapper.TranslationContext;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.wrappers.Common.Translator;

/**
 * Expression translator for Hive; it adds nothing to the base translator beyond the data source
 * name.
 */
public class HiveCapabilities
  extends DatabaseExpressionTranslator
{
  /**
   * Creates the expression translator for Hive.
   * 
   * @param translationContext
   *          the translation context
   * @param functionTranslator
   *          the function translator
   */

  public HiveCapabilities(
    TranslationContext translationContext,
    Translator functionTranslator) throws WrapperException
  {
    super(translationContext, "HIVE", functionTranslator);
  }
}
