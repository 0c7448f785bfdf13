package com.torvevia.datafederator.server.api;

import com.torvevia.datafederator.common.api.LSDriverException;

/**
 * Exception thrown by LeSelect JDBC driver when interface methods are called on
 * an invalid object
 */
public class LSDriverInvalidCallException extends LSDriverException {

   public LSDriverInvalidCallException(String reason) {
      // No error code is passed, unlike the internal exception.
      super(reason);
   }
}
