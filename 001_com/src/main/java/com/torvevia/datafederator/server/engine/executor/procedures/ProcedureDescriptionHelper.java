package com.torvevia.datafederator.server.engine.executor.procedures;

import com.torvevia.datafederator.common.Component;
import com.torvevia.datafederator.common.MessageHelper;

import java.util.Locale;

/**
 * {@link ProcedureDescriptionHelper} provides the description of each
 * procedure. This class uses {@link MessageHelper} to provide <code>i18n</code>
 * support.
 * 
 * 
 */
public class ProcedureDescriptionHelper {

  // Product private : the internal component.
  static final Component COMPONENT = ProcedureExceptionHelper.COMPONENT;

  /**
   * Looks up descriptionKey in the procedures component's messages for the locale, with no format
   * arguments.
   */
  public static String getDescription(String descriptionKey, Locale locale) {

    return MessageHelper.format(COMPONENT, locale, descriptionKey, new Object[0]);
  }

}
