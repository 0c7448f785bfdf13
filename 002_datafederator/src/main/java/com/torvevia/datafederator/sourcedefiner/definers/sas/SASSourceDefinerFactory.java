package com.torvevia.datafederator.sourcedefiner.definers.sas;

import com.torvevia.datafederator.sourcedefiner.Messages;
import com.torvevia.datafederator.sourcedefiner.definers.sas.impl.SASSourceDefinerImpl;
import com.torvevia.datafederator.sourcedefiner.impl.SourceDefinerAbstractFactory;

import java.util.Locale;

/**
 * A factory to get instances of SASSourceDefiner.
 * <p>
 * It is a singleton that creates a new SASSourceDefiner each time createSourceDefiner methods are
 * called.
 * </p>
 */
public class SASSourceDefinerFactory extends SourceDefinerAbstractFactory {

  /**
   * The singleton instance
   */
  private static SASSourceDefinerFactory instance = null;

  /**
   * Get a SASSourceDefinerFactory.
   *
   * @return The factory
   */
  public static SASSourceDefinerFactory getInstance() {
    // Lazy creation with no synchronization, so two threads calling this at the same time can each
    // build a factory; the factory keeps no state of its own, so either instance works.
    if (instance == null) {
      instance = new SASSourceDefinerFactory();
    }
    return instance;
  }

  /**
   * Private constructor.
   */
  private SASSourceDefinerFactory() {
  }

  /**
   * Create an instance of SASSourceDefiner.
   *
   * @return The SAS source definer
   */
  @Override
  public SASSourceDefiner createSourceDefiner() {
    // Every call returns a fresh definer with its own configuration, and nothing is shared between
    // definers.
    return new SASSourceDefinerImpl();
  }

  /**
   * Create an instance of SASSourceDefiner with given locale.
   *
   * @param locale the locale used for error messages
   *
   * @return The SAS source definer
   */
  @Override
  public SASSourceDefiner createSourceDefiner(Locale locale) {
    // The locale is set globally in Messages before the definer is built, so it also affects
    // messages from every other definer.
    Messages.setLocale(locale);
    return createSourceDefiner();
  }

}
