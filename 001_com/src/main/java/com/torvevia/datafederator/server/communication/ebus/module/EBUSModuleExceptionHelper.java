/*
 * Formats localized messages for this package through MessageHelper under one shared component,
 * which EBUSModuleInstallParameters also uses.
 */
package com.torvevia.datafederator.server.communication.ebus.module;

import com.torvevia.datafederator.common.Component;
import com.torvevia.datafederator.common.MessageHelper;

import java.util.Locale;

/**
 *  Used for asking localized message
 */
class EBUSModuleExceptionHelper {
  /**
   * The component is keyed by ExceptionConverter's package and the name newmodule.
   */
  static final Component COMPONENT = new Component(ExceptionConverter.class.getPackage(), "newmodule");

  static final String getLocalizedMessage(String reasonId, Locale locale, Object[] arguments){
    return MessageHelper.format(COMPONENT, locale, reasonId, arguments);
  }

}
