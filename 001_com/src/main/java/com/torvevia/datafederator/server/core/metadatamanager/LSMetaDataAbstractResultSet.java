package com.torvevia.datafederator.server.core.metadatamanager;

import com.torvevia.datafederator.common.api.LSDriverException;
import com.torvevia.datafederator.server.api.ConnectionContext;
import com.torvevia.datafederator.server.api.LSAbstractResultSet;
import com.torvevia.datafederator.server.api.LSConnection;
import com.torvevia.datafederator.server.core.apicontrollers.RSController;

/**
 * This abstract class provides default implementations for methods defined
 * in {@link LSResultSet} and several protected members intended to 
 * represent the 'current' state of this ResultSet.
 */
public abstract class LSMetaDataAbstractResultSet extends LSAbstractResultSet {
   
  /** 
   * The current row in the result set. 
   * Initialized to 0 (meaning 'before first')
   */
  protected int currentRow = 0;
  
  /** Whether the last column accessed had a SQL NULL as a value. */
  protected boolean wasNull = false;
  
  /**
   * Create a new ResultSet.
   * @param context The connection context this object is working on
   * @param maxColumnIndex Columns numbering for the ResultSet
   */
  protected LSMetaDataAbstractResultSet( ConnectionContext context,
                                         int maxColumnIndex) {
    // maxColumnIndex bounds the column indexes the result set accepts.
    super( context, maxColumnIndex);
  }

  /**
   * Create a new ResultSet.
   * @param conn the current connection object 
   * @param maxColumnIndex Columns numbering for the ResultSet
   * @param opened whether this resultSet should be opened
   */
  protected LSMetaDataAbstractResultSet( LSConnection conn, 
                                         int maxColumnIndex,
                                         boolean opened) {
    // Takes its context from the connection, and lets the caller choose whether it starts open.
    super( conn.getConnectionContext(), maxColumnIndex, opened);
  }
  
  /*-------------------------------------------------------------------*/
  /*                        Other methods                              */
  /*-------------------------------------------------------------------*/
  
  /**
   * Method used to get the current row of the resultset
   * @return the current row number; 0 = before first
   */        
  public final int getRow() {
    // Zero means the cursor is before the first row, and it stays zero until the subclass advances
    // it.
    return currentRow;
  }
  
  /**
   * Whether the last column accessed had a SQL NULL as a value.
   * @return True, if the last column value that was read had a SQL NULL value
   *         and false otherwise
   * @throws LSDriverException  if something goes wrong.
   */
  public final boolean wasNull() throws LSDriverException {
    // check() runs before call() so an invalid state, for example a closed result set, fails
    // before the call is recorded.
    rsController.check( RSController.APICALL_WASNULL);
    rsController.call( RSController.APICALL_WASNULL);
    return this.wasNull;
  }
}
