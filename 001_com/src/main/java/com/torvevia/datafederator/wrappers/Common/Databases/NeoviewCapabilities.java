package com.torvevia.datafederator.wrappers.Common.Databases;

import com.torvevia.datafederator.spi.wrapper.TranslationContext;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.wrappers.Common.Translator;

public class NeoviewCapabilities
  extends JdbcExpressionTranslator
{

  /**
   * Creates the expression translator for HP Neoview.
   * 
   * @param translationContext
   *          the translation context
   * @param functionTranslator
   *          the function translator
   */

  public NeoviewCapabilities(
    TranslationContext translationContext,
    Translator functionTranslator) throws WrapperException
  {
    super(translationContext, "HP Neoview", functionTranslator);
  }
}
