package com.torvevia.datafederator.server.engine.executor.functions;

import com.torvevia.datafederator.common.Component;
import com.torvevia.datafederator.common.MessageHelper;

import java.util.Locale;

public class FunctionDescriptionHelper
{
  /** Function description component */
  static final Component COMPONENT = new Component(FunctionDescriptionHelper.class.getPackage(), "functions");

  /**
   * Returns the description of the function with the specified key.
   */
  public static String getDescription(String key, Locale locale)
  {
    // The key is looked up in the "functions" component bundle for the given locale, and no format
    // arguments are passed.
    return MessageHelper.format(COMPONENT, locale, key, new Object[0]);
  }
}
