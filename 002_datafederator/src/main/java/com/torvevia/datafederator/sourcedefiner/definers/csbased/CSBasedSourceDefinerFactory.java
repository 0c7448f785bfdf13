/*
 * Hands out one shared factory, created on the first getInstance call, which builds a new
 * CSBasedSourceDefinerImpl on each request.
 */
package com.torvevia.datafederator.sourcedefiner.definers.csbased;

import com.torvevia.datafederator.sourcedefiner.Messages;
import com.torvevia.datafederator.sourcedefiner.definers.csbased.impl.CSBasedSourceDefinerImpl;
import com.torvevia.datafederator.sourcedefiner.impl.SourceDefinerAbstractFactory;

import java.util.Locale;

public class CSBasedSourceDefinerFactory extends SourceDefinerAbstractFactory {
  private static CSBasedSourceDefinerFactory instance = null;

  private CSBasedSourceDefinerFactory() {
  }

  public static CSBasedSourceDefinerFactory getInstance() {
    // The first call builds the instance and later calls return that same one.
    if(instance == null) {
      instance = new CSBasedSourceDefinerFactory();
    }

    return instance;
  }

  @Override
  public CSBasedSourceDefiner createSourceDefiner() {
    return new CSBasedSourceDefinerImpl();
  }

  @Override
  public CSBasedSourceDefiner createSourceDefiner(Locale loc) {
    // Messages.setLocale is a static call, so the locale is set on Messages itself rather than on
    // the returned definer, and before that definer is built.
    Messages.setLocale(loc);
    return createSourceDefiner();
  }

}
