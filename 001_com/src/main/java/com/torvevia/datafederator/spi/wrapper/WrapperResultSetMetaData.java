package com.torvevia.datafederator.spi.wrapper;

/**
 *
 * A object that can be used to get information about the types
 * and properties of the columns in an <code>WrapperResultSet</code> object. When retrieving a 
 * <code>WrapperResultSetMetaData</code> for a forward-only non executed
 * expression, the following information will be returned:<br>
 *
 * <ul>
 * <li> column names - returned from methods like getColumnName(). They are the
 * names as defined in the expression (or alias from if any).
 * <li> column sizes - returned from methods like getColumnSize(). Size will be expressed in
 * term of character length for character and raw columns.
 * <li> column <b>Care Must be taken here since result of methods will be based on Pseudo JDBC 2.0 proposal</b>, 
 * which is not necessarily available in all JDBC drivers. It implies that
 * <ul> 
 * <li> all returned type will be Types.getXXX() types,
 * <li> <code>DecimalT(p,0)</code> data types will be rendered as <code>Types.BIGINT</code> type,
 * <li> <code>DecimalT(p,s)</code> data types will be rendered as <code>Types.NUMERIC</code> type,
 * <li> <code>DecimalT(p,s)</code> inherits null and default flag from its response,
 * <li> default values will be displayed in String SQL value format compatible with INSERT SQL commands, 
 * <li> range values will be displayed in String SQL value format compatible with INSERT SQL commands.
 * <ul>
 *
 * Corresponding getXXX() methods may be called using WrapperResultSetMetaData columns information.
 * These column descriptions have to respect the PseudoJDBC specifications.
 *  
 * <p> All type-getting methods meet the 
 * Pseudo JDBC 2.0 proposal. It implies to retrieve information for these flavors of JDBC.
 * User-defined data types are only returned in Extended MetaData Information.
 * <p> Concerning nullable and implicated informations for expression's resulted column, "UNKNWON"
 * value will be returned to signify that a JDBC enabled driver must implement it.
 */

public interface WrapperResultSetMetaData
{
	/**
	 * Returns the number of columns contained in a <code>WrapperResultSet</code> object.
	 *
	 * @return The number of columns in this <code>WrapperResultSet</code>
	 * @throws WrapperException if an error occurs during the processing of this request
	 *
	 */
	int getColumnCount() throws WrapperException;

	/**
	 * Gets the size (in bytes) of a column.
	 *
	 * @param column the first column is 1, the second is 2
	 * @return the length of values in the column (in bytes); 
   *       0 for non-character types;
   *       a special value for unknown size and for values
	 *			 for large (more than 2K) or unlimited (&gt;4000 character) types.
	 * @throws WrapperException if an error occurs during the processing of this request
	 *
	 */
	int getColumnSize(int column) throws WrapperException;

	/**
	 * Returns the datatype of the column. This method respect the PseudoJDBC
   * 2.0 proposal.
	 *
	 * @param column the first column is 1, the second is 2
	 * @return the SQL type, from <code>java.sql.Types.getXXX</code> types. BIT
	 *       is considered as boolean.
	 * @throws WrapperException if an error occurs during the processing of this request
	 *
	 */
	int getColumnType(int column) throws WrapperException;

	/**
	 * Returns the modifiable column name.
	 *
	 * @param column the first column is 1, the second is 2.
	 * @return column name; returned names are the possibly updated names as defined in the
   *     expression 
	 * @throws WrapperException if an error occurs during the processing of this request
	 *
	 */
	String getColumnName(int column) throws WrapperException;

	/**
	 * Gets the designated column's number of digits to right 
	 * of the decimal point.
	 *
	 * @param column the first column is 1, the second is 2.
	 * @return scale(precision) of the designated column; if scale is null, returns 0
	 * @throws WrapperException if an error occurs during the processing of this request
	 *
	 */
	int getColumnScale(int column) throws WrapperException;

}


// Local Variables:
// mode: java
// tab-width: 4
// End:
