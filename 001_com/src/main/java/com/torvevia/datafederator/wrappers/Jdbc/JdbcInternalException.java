package com.torvevia.datafederator.wrappers.Jdbc;

/**
 * A class that reports any fatal internal error.
 */
public class JdbcInternalException extends JdbcWrapperException
{
  /**
   * Constructor
   *
   * @param reason The internal reason.
   */
  JdbcInternalException(String reason)
  {
    // The reason is passed as the only message argument for the key.
    super("INTERNAL_ERROR", new Object[] {reason});
  }
}
