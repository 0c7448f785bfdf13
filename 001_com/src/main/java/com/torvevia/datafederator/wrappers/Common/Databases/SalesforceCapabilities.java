/*
 * Configures the generic database expression translator with the name "HIVE" and the given context
 * and function translator; it adds no overrides, so every translation comes from the superclass.
 */
package com.torvevia.datafederator.wrappers.Common.Databases;

import com.torvevia.datafederator.spi.wrapper.TranslationContext;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.wrappers.Common.Translator;

public class SalesforceCapabilities extends DatabaseExpressionTranslator {
    public SalesforceCapabilities(
            TranslationContext context,
            Translator functionTranslator
            ) throws WrapperException
    {
        super(context, "HIVE", functionTranslator);
    }
    
}
