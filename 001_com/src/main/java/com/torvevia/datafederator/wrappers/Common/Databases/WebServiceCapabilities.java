package com.torvevia.datafederator.wrappers.Common.Databases;

import com.torvevia.datafederator.spi.wrapper.TranslationContext;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.wrappers.Common.Translator;

/**
 * Its role is to provide the capabilities of the connector to the connection. It also provides translations of db objects into SQL strings.
 */
public class WebServiceCapabilities extends JdbcExpressionTranslator {

  /**
   * Its constructor
   * 
   * @param translationContext
   *          The context of the function translator.
   * @param functionTranslator
   *          The function translator.
   */
  public WebServiceCapabilities(TranslationContext translationContext, Translator functionTranslator) throws WrapperException {

    // The name "Web Services", space included, is passed to the base class as is. No translation
    // is overridden.
    super(translationContext, "Web Services", functionTranslator);
  }

}
