package com.torvevia.datafederator.server.util;

import java.sql.SQLWarning;

/**
 * SQLWarningHolder.
 */
public class SQLWarningHolder {

  private SQLWarning warnings = null;

  /**
   * addWarning( ).
   * 
   * @param wr
   *          the SQLWarning to add
   */
  public void addWarning(SQLWarning wr) {
    // Prepends, so the chain runs from newest to oldest. wr must not be null.
    wr.setNextWarning(warnings);
    warnings = wr;
  }

  /**
   * getWarnings( ).
   * 
   * @return the SQLWarning attached to this holder.
   */
  public SQLWarning getWarnings() {
    return warnings;
  }

  /**
   * clearWarnings( ).
   */
  public void clearWarnings() {
    warnings = null;
  }

}
