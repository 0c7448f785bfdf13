/*
 * Serves one shared factory, built on the first getInstance call and reused afterwards. Each
 * create call returns a new SapNWSourceDefinerImpl. The locale variant sets the locale on Messages
 * first and then delegates to the no-argument create.
 */
package com.torvevia.datafederator.sourcedefiner.definers.sapnw;

import com.torvevia.datafederator.sourcedefiner.Messages;
import com.torvevia.datafederator.sourcedefiner.definers.sapnw.impl.SapNWSourceDefinerImpl;
import com.torvevia.datafederator.sourcedefiner.impl.SourceDefinerAbstractFactory;

import java.util.Locale;

/**
 *
 *          Factory which uses impl classes to create sap nw source definer objects.
 * 
 */
public class SapNWSourceDefinerFactory extends SourceDefinerAbstractFactory {

    private static SapNWSourceDefinerFactory instance = null;

    private SapNWSourceDefinerFactory() {

    }

    public static SapNWSourceDefinerFactory getInstance() {
        if (instance == null) {
            instance = new SapNWSourceDefinerFactory();
        }
        return instance;
    }

    @Override
    public SapNWSourceDefiner createSourceDefiner() {
        return new SapNWSourceDefinerImpl();
    }

    @Override
    public SapNWSourceDefiner createSourceDefiner(Locale locale) {
        // The locale goes to Messages through a static call, not to the definer, so it stays in
        // effect after this call returns.
        Messages.setLocale(locale);
        return createSourceDefiner();
    }
}
