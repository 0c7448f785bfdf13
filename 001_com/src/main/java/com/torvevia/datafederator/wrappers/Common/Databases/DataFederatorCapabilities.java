/*
 * Ties the DATAFEDERATOR system type to the JDBC expression translator with no overrides, so all
 * SQL it builds comes from inherited code.
 */
package com.torvevia.datafederator.wrappers.Common.Databases;

import com.torvevia.datafederator.spi.wrapper.TranslationContext;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.wrappers.Common.Translator;

public class DataFederatorCapabilities extends JdbcExpressionTranslator {
    public DataFederatorCapabilities(TranslationContext translationContext, Translator functionTranslator) throws WrapperException {
        super(translationContext, "DATAFEDERATOR", functionTranslator);
    }
}
