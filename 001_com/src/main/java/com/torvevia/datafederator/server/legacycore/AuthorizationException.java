/*
 * Exception for authorization failures, with three constructors passing the component, message and
 * optional arguments straight to LeSelectException. Unlike the authentication exception, none of
 * them accepts a cause.
 */
package com.torvevia.datafederator.server.legacycore;

import com.torvevia.datafederator.common.Component;

public class AuthorizationException extends LeSelectException {

   public AuthorizationException(final Component component, final String aMessage) {
      super(component, aMessage);
   }

   public AuthorizationException(final Component component, final String aMessage, final String anArg) {
      super(component, aMessage, anArg);
   }

   public AuthorizationException(
      final Component component,
      final String aMessage,
      final Object[] someArgs) {
      super(component, aMessage, someArgs);
   }

}
