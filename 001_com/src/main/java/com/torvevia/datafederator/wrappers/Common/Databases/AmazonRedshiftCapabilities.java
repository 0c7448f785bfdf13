/*
 * Binds the "Amazon RedShift" system type to the database expression translator and adds nothing
 * else, so all translation is inherited.
 */
package com.torvevia.datafederator.wrappers.Common.Databases;

import com.torvevia.datafederator.spi.wrapper.TranslationContext;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.wrappers.Common.Translator;

public class AmazonRedshiftCapabilities extends DatabaseExpressionTranslator {
    public AmazonRedshiftCapabilities(TranslationContext translationContext, Translator functionTranslator) throws WrapperException {
        // This name is the one reported when a function cannot be pushed to the source.
        super(translationContext, "Amazon RedShift", functionTranslator);
    }
}
