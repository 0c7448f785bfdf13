package com.torvevia.datafederator.wrappers.Common.Databases;

import com.torvevia.datafederator.spi.wrapper.TranslationContext;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.wrappers.Common.Translator;

/**
 * Vertica translator built on DatabaseExpressionTranslator rather than the JDBC translator. It
 * adds nothing beyond the "VERTICA" name it passes up.
 */
public class VerticaCapabilities extends DatabaseExpressionTranslator {

  /**
   * Its constructor
   * 
   * @param translationContext
   *          The context of the function translator.
   * @param functionTranslator
   *          The function translator.
   */
  public VerticaCapabilities(TranslationContext translationContext, Translator functionTranslator) throws WrapperException {
    super(translationContext, "VERTICA", functionTranslator);
  }

}
