/*
 * Wrapper exception carrying the CONNECTIONS_EXHAUSTED key and an empty argument array.
 */
package com.torvevia.datafederator.wrappers.Jdbc;

class JdbcConnectionsExhaustedException extends JdbcWrapperException
{
  JdbcConnectionsExhaustedException()
  {
    super("CONNECTIONS_EXHAUSTED", new String[] {});
  }
}
