/*
 * Expression translator that adds nothing to JdbcExpressionTranslator beyond passing the name
 * "GENERIC", so all its translation behavior is inherited.
 */
package com.torvevia.datafederator.wrappers.Common.Databases;

import com.torvevia.datafederator.spi.wrapper.TranslationContext;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.wrappers.Common.Translator;

public class GenericCapabilities extends JdbcExpressionTranslator
{

    public GenericCapabilities(TranslationContext translationContext,Translator functionTranslator) throws WrapperException
    {
        // translationContext and functionTranslator pass straight to the superclass.
        super(translationContext,"GENERIC", functionTranslator);
    }

}
