/*
 * Expression translator for the XML source, registered under the name "XML"; nothing is
 * overridden, so all translation comes from JdbcExpressionTranslator.
 */
package com.torvevia.datafederator.wrappers.Common.Databases;

import com.torvevia.datafederator.spi.wrapper.TranslationContext;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.wrappers.Common.Translator;

public class XMLCapabilities extends JdbcExpressionTranslator {

  public XMLCapabilities(TranslationContext translationContext, Translator functionTranslator) throws WrapperException {
    super(translationContext, "XML", functionTranslator);
  }

}
