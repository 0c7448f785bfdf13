package com.torvevia.datafederator.spi.wrapper;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * A set of results returned by a query.
 * 
 * A result set is created by an instance of {@link WrapperStatement} when it
 * executes a query. Multiple query results for the same statement are simply
 * accessible using different instances of <code>WrapperResultSet</code>. 
 * <p>
 * Result set cursors are <code>forward</code>, <code>read-only</code>. They can
 * be moved forward only, and updates are not allowed.
 * <p>
 * An <code>WrapperResultSet</code> object maintains a cursor pointing to 
 * a current row of data.  Initially the cursor is positioned 
 * before the first row.  The <code>next</code> method moves the cursor to 
 * the next row.  This method returns false if there are no more rows in the <code>WrapperResultSet</code> object.
 * <p>
 * Column values in the <code>WrapperResultSet</code> are retrieved using methods such as 
 * <code>getInt</code> and <code>getString</code> (the <code>getXXX</code> methods below).
 * These methods take one parameter which is the index of the requested column value. For
 * example, the first column of a <code>WrapperResultSet</code> object has an index of 1, the second column has an index of 2, 
 * and so on.  
 * <p>
 * For the <code>getXXX</code> methods, values requested are either
 * converted to a Java type if no matching Java type exist in JDBC,
 * or converted to the corresponding Java type if such a type is
 * available in JDBC 2.0 (and the PseudoJDBC driver). Where the JDBC 2.0
 * requesting scheme is used, out of range values are taken care of
 * as explained in the descriptio of the <code>WrapperResultSetMetaData</code>
 * class. 
 * <p>
 * In general, the following conversions are possible. The ones in
 * <b>bold</b> are not treated automatically and must be performed
 * manually by wrapper implementations.
 * <ul>
 * <li><code>Types.CHAR</code>, <code>Types.VARCHAR</code>, <code>Types.LONGVARCHAR</code>: <code>java.sql.String</code>
 * <li><code>Types.DECIMAL</code>, <code>Types.NUMERIC</code>: <code>java.sql.BigDecimal</code>
 * <li><code>Types.VARBINARY</code>, <code>Types.LONGVARBINARY</code>: <code>java.io.InputStream</code>
 * <li><code>Types.BLOB</code>: <code>java.sql.Blob</code>
 * <li><code>Types.TINYINT</code>, <code>Types.SMALLINT</code>, <code>Types.INTEGER</code>: <code>java.sql.Integer</code>
 * <li><code>Types.FLOAT</code>, <code>Types.DOUBLE</code>: <code>java.sql.Double</code>
 * <li><code>Types.DATE</code>: <code>java.sql.Date</code>
 * <li><code>Types.TIME</code>: <code>java.sql.Time</code>
 * <li><code>Types.TIMESTAMP</code>: <code>java.sql.Timestamp</code>
 * <li><code>Types.BOOLEAN</code>: <code>java.lang.Boolean</code>
 *
 * <li><b><code>Types.CHARNT</code>, <code>Types.VARCHARNT</code>, <code>Types.LONGVARCHARNT</code>: <code>java.sql.String</code></b>
 * <li><b><code>Types.VARRAW</code>, <code>Types.LONGVARRAW</code>: <code>java.io.InputStream</code></b>
 * <li><b><code>Types.BOOLEAN</code>: <code>java.lang.Integer</code></b>
 * <li><b><code>Types.BOOLEAN</code>: <code>java.lang.String</code></b>
 * <li><b><code>Types.BOOLEAN</code>: <code>java.lang.Double</code></b>
 * <li><b><code>Types.BOOLEAN</code>: <code>java.lang.BigDecimal</code></b>
 * </ul>
 *
 * <p><b>NOTE:</b> Wide binary, character and <tt>raw</tt> data cannot be accessed as large streams
 * in the order in which they appear in the row. This restriction comes from the 
 * fact that accessing successive limited length columns by getXXX() methods 
 * might imply random access to the underlying data source: all the 
 * needed information might not be available in a sliding window buffer.
 * An exception is thrown by the WrapperResultSet object if this constraint is not met
 * by the wrapper implementation.
 *
 */
public interface WrapperResultSet
{
	/**
	 * Moves the cursor down one row from its current position. 
	 *
	 * @return <code>true</code> if the new current row is valid; <code>false</code>
	 *			 if there are no more rows.
	 * @throws WrapperException if an error occurs during the processing of this request
	 *
	 */
	boolean next() throws WrapperException;

	/**
	 * Reports whether the last column read contained an SQL NULL
	 * value. Note that you must first call getXXX on the column so that
	 * wasNull() can report if <code>null</code> was the correct value.
	 *
	 * @return <code>true</code> if the last column read was SQL <code>NULL</code>
	 * @throws WrapperException if an error occurs during the processing of this request
	 *
	 */
	boolean wasNull() throws WrapperException;

	/**
	 * Gets the value of a column in the current row as a String.
	 *
	 * @param columnIndex the first column is 1, the second is 2
	 * @return the column value; <code>null</code> if SQL <code>NULL</code> value.
	 * @throws WrapperException if an error occurs during the processing of this request
	 *
	 */
	String getString(int columnIndex) throws WrapperException;

	/**
	 * Gets the value of a column in the current row as a boolean.
	 *
	 * @param columnIndex the first column is 1, the second is 2
	 * @return the column value; if the value is SQL <code>NULL</code>, the value
	 *			 returned is <code>false</code>
	 * @throws WrapperException if an error occurs during the processing of this request
	 *
	 */
	boolean getBoolean(int columnIndex) throws WrapperException;

	/**
	 * Gets the value of a column in the current row as an integer.
	
	 *
	 * @param columnIndex the first column is 1, the second is 2
	 * @return the column value; if the value is SQL <code>NULL</code>, the value
	 *			 returned is <code>NULL_INT</code>.
	 * @throws WrapperException if an error occurs during the processing of this request
	 *
	 */
	int getInt(int columnIndex) throws WrapperException;

	/**
	 * Gets the value of a column in the current row as a double.
	 *
	 * @param columnIndex the first column is 1, the second is 2
	 * @return the column value; if the value is SQL <code>NULL</code>, the value
	 *			 returned is <code>NULL_DOUBLE</code>.
	 * @throws WrapperException if an error occurs during the processing of this request
	 *
	 */
	double getDouble(int columnIndex) throws WrapperException;

	/**
	 * Gets the value of a column in the current row as a BigDecimal object.
	 *
	 * @param columnIndex the first column is 1, the second is 2
	 * @return the column value; if the value is SQL <code>NULL</code>, the value
	 *			 is returned as <code>null</code>.
	 * @throws WrapperException if an error occurs during the processing of this request
	 *
	 */
	BigDecimal getBigDecimal(int columnIndex) throws WrapperException;

	/**
	 * Gets the value of a column in the current row as a binary input stream.
	 * <p>The minimum buffered byte count for <code>InputStream</code> used by
	 * throughout as the OS / Database SLAs is defined value:
	 * <code>RANDOM_ACCESS_BUFFER_SLIDER_SIZE</code>.
	 * These streams do not support random access, hence specific methods
	 * for binary streams random access should not be implemented
	 * (see <code>WrapperBinaryStream</code>).
	 *
	 * <b>NOTE:</b> All the streams returned by the various get..Stream
	 * methods in this interface are invalidated when a subsequent call 
	 * is made to any of those methods.
	 *
	 * @param columnIndex the first column is 1, the second is 2
	 * @return a Java input stream that delivers the database column value
	 *			 as a stream of uninterpreted bytes; if the value is SQL NULL, 
	 *			 the returned value is <code>null</code>.
	 * * @throws WrapperException if an error occurs during the processing of this request
	 */
	InputStream getBinaryStream(int columnIndex) throws WrapperException;

	/**
	 * Gets the value of a large object column (SQL3 BLOB datatype). 
	 * The implementation of a Blob interface may be invalidated as of a next call.
	 * (comming, at least for DB2, from a client side locator mechanism).
	 * 
	 * A WrapperBlob should be closed if it is no longer useful to free up resources.
	 * Otherwise, it should be kept alive until the application finishes using it.
	 * @param columnIndex index of a blob column (LocatorT type)
	 * @return the value of a large object
	 * @throws WrapperException if an error occurs during the processing of this request
	 */
	Blob getBlob(int columnIndex) throws WrapperException;

	/**
	 * Gets the value of a column in the current row as a Timestamp object.
	 *
	 * @param columnIndex the first column is 1, the second is 2
	 * @return the column value; if the value is SQL <code>NULL</code>, returns <code>null</code>
	 * @throws WrapperException if an error occurs during the processing of this request
	 *
	 */
	Timestamp getTimestamp(int columnIndex) throws WrapperException;

	/**
	 * Gets the value of a column in the current row as a Date object.
	 *
	 * @param columnIndex the first column is 1, the second is 2
	 * @return the column value; if the value is SQL <code>NULL</code>, returns <code>null</code>
	 * @throws WrapperException if an error occurs during the processing of this request
	 *
	 */
	Date getDate(int columnIndex) throws WrapperException;

	/**
	 * Gets the value of a column in the current row as a Time object.
	 *
	 * @param columnIndex the first column is 1, the second is 2
	 * @return the column value; if the value is SQL <code>NULL</code>, returns <code>null</code>
	 * @throws WrapperException if an error occurs during the processing of this request
	 *
	 */
	Time getTime(int columnIndex) throws WrapperException;

	/**
	 * Retrieves a <code>WrapperResultSetMetaData</code> object that contains information
	 * about the columns of the <code>WrapperResultSet</code> object.  The meta data structure
	 * is not expected to be changed in the forwarding only case.
	 * This is the only possibility for the pseudo JDBC to get information
	 * about a result set that is performing a non optimal execution.
	 *
	 * @return the description of this WrapperResultSet objects columns
	 * @throws WrapperException if an error occurs during the processing of this request
	 *
	 * @see WrapperResultSetMetaData
	 *
	 */
	WrapperResultSetMetaData getMetaData() throws WrapperException;

	/**
	 * Indicates whether this wrapper supports conversions other then the mandatory ones.
	 *
	 * @return true if the PQA implementation has optional conversions support
	 * @throws WrapperException if an error occurs during the processing of this request
	 *
	 */
	boolean supportsConversions() throws WrapperException;


  /**
   * Returns the first <code>WrapperWarning</code> object for this object
   * or <code>null</code> if there are no warnings.
   * Subsequent <code>WrapperWarning</code> objects are chained to the first
   * and can be obtained by the <code>WrapperWarning.getNextWarning()</code>
   * method.
   * <p>
   * Only the first warning object is returned by a call to this method. <code>WrapperWarning</code>
   * objects added by the Wrapper implementation to the returned object
   * become subsequent warnings of the given object.
   * Implementers can use this semantics to transmit all warnings
   * collected by an object.
   *
   * @return first warning, or null if no warning 
   * 
   */
  WrapperWarning getWarnings() throws WrapperException;


  /**
   * Closes this <code>WrapperResultSet</code> and move to a closing state, from
   * which no I/O activities can occur. It should not be possible to call any
   * activity-triggering method after closing of a wrapper result set.
   * Closing the result set frees up resources not only from the wrapper,
   * but also on the pseudo JDBC side. Hence, this method return no error if
   * the connection proved to be broken somehow.
   */
  void close();

  /**
   * Checks whether the result set is already closed.
   *
   * @result True if resultSet is already closed, false otherwise.
   */
  boolean isClosed();
}


// Local Variables:
// mode: java
// tab-width: 4
// End:
