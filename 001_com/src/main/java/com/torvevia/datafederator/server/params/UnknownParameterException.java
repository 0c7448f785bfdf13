/*
 * Reports a parameter key with no definition, built from the params component, the
 * PARAMETER_UNKOWN message key and that key.
 */
package com.torvevia.datafederator.server.params;

import com.torvevia.datafederator.server.legacycore.LeSelectException;

public class UnknownParameterException extends LeSelectException
{
  private static final long serialVersionUID = -2555283329162865229L;

  UnknownParameterException(String paramKey)
  {
    super(ParametersExceptionHelper.COMPONENT, "PARAMETER_UNKOWN", paramKey);
  }
}
