package com.torvevia.datafederator.spi.wrapper;

import java.sql.SQLWarning;

/**
 * An exception that provides information on database access warnings. Warnings are
 * silently chained to the object whose method caused it to be reported.
 *
 * Warnings may be retrieved from <code>Connection</code>,
 * <code>Statement</code>, and <code>WrapperResultSet</code> objects.
 * Trying to retrieve a warning on a connection after it has been
 * closed will cause an exception to be thrown. Similarly, trying to retrieve a
 * warning on a statement after it has been dropped will cause an
 * exception to be thrown. 
 * <P>
 * Warning chains are built when a same method call give rise to multiple
 * warnings, or if a new call in the returning-warning object is made.
 * <P>
 * <p> <b>Note</b>: For <code>WrapperWarning</code> classes, even if the class has been
 * thought to be unuseful inside the pseudoJDBC, it has been developped to keep sounded
 * warnings informations severals layers higher than just the database level where
 * warnings are raised.
 */

public class WrapperWarning extends SQLWarning
{
  /**
   * Constructs an <code>WrapperWarning</code> object
   * with a <code>null</code> reason string, and
   * with the default vendor code.
   *
   */
  public WrapperWarning()
  {
  }


  /**
   * Constructs an <code>WrapperWarning</code> object
   * with a given reason string, <code>null</code> SQLState and
   * with no vendor code.
   *
   * @param message A description of the error
   */
  public WrapperWarning(String message)
  {
      // SQLWarning(String) leaves SQLState null and the vendor code 0.
      super(message);
  }

  /**
   * Returns an <code>WrapperWarning</code> object
   * with a given reason string and being appended to
   * an existing <code>SQLWarning</code>.
   *
   */
  public WrapperWarning(String message, SQLWarning e)
  {
      super(message);
      // The given warning is chained after this one, so getNextWarning() returns e and this
      // warning heads the chain.
      setNextWarning(e);
  }

  /**
   * Construct an <code>WrapperWarning</code> with a 
   * reason string, a SQLState and its vendor code.
   *
   * @param reason A description of the error
   * @param sqlState An XOPEN value as a SQLState
   * @param vendorCode An error code returned by the database.
   */
  public WrapperWarning(String reason, String sqlState, int vendorCode)
  {
    // getSQLState() and getErrorCode() return sqlState and vendorCode unchanged.
    super(reason, sqlState, vendorCode);
  }

}


// Local Variables:
// mode: java
// tab-width: 4
// End:
