package com.torvevia.datafederator.spi.wrapper;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * A pair type value used to represent bind variables that are bound.
 * An instance of this class represents a set of bind variable/ bind variable
 * value pairs available for a given query. These informations are stored
 * in two arrays: types and values.
 * Each indexed cell of these arrays provides the value or type for a given
 * bind variable of the original query.
 * For a given entry i (0 <= i < nbBinds) the types and value arrays
 * contain the following information:
 * <ol>
 *  <li> entry i has type: DefaultPQATypes[i]
 *  <li> entry i has value: ((DefaultPQATypes[i]) PQAValues[i]).getValue()
 * </ol>
 *
 */
public interface WrapperQueryParameterSet
{
   /**
    * Retrieves the type of the designated parameter of the bound parameter set.
    * @param idx designated index of the parameter (indexes are 1-based)
    * @return the type of the argument at the designated index (it can be one of the type constants
    * made available by the <tt>PhysicalQueryAnalyzer</tt>)
    */
   int getType(int idx);

   /**
    * Returns the number of parameters that are bound to this set.
    */ 
   int size();

   /**
    * Gets the numeric Java type of the bound value for a designated index of the bound parameter set.
    * This method supports the Types.BIGINT SQL type.
    * @param idx desingated index of the parameter (indexes are 1-based).
    * @return the value of the parameter at the designated index as an integer. 
    * @exception Exception if unable to get access to the data or if the parameter has an incompatible type.
    */
   int intValue(int idx) throws SQLException;

   /**
    * Gets the numeric Java type of the bound value for a designated index of the bound parameter set.
    * This method supports the Types.DOUBLE SQL type.
    * @param idx desingated index of the parameter (indexes are 1-based)
    * @return the value of the parameter at the designated index as a double.
	* @exception Exception if unable to get access to the data or if the parameter has an incompatible type.
    */
   double doubleValue(int idx) throws SQLException;

   /**
    * Gets the Bolean type of the bound value for a designated index of the bound parameter set.
    * This method supports the Types.BIT SQL type.
    * @param idx desingated index of the parameter (indexes are 1-based)
    * @return the value of the parameter at the designated index as a boolean
	* @exception Exception if unable to get access to the data or if the parameter has an incompatible type.
    */
   boolean booleanValue(int idx) throws SQLException;

   /**
    * Gets the numeric Java type of the bound value for a designated index of the bound parameter set.
    * This method supports the Types.NUMERIC and Types.DECIMAL SQL types.
    * @param idx desingated index of the parameter (indexes are 1-based)
    * @return the value of the parameter at the designated index as a decimal
	* @exception Exception if unable to get access to the data or if the parameter has an incompatible type.
    */
   BigDecimal decimalValue(int idx) throws SQLException;

   /**
    * Gets the Java type of the bound value for a designated index of the bound parameter set.
    * This method supports the Types.BLOB, Types.LONGVARCHAR, Types.VARCHAR, Types.CHAR SQL types. 
    * @param idx desingated index of the parameter (indexes are 1-based)
    * @return the value of the parameter at the designated index as a string
	* @exception Exception if unable to get access to the data or if the parameter has an incompatible type.
    */
   String stringValue(int idx) throws SQLException;

   /**
    * Gets the Java type of the bound value for a designated index of the bound parameter set.
    * This method supports the Types.TIMESTAMP SQL type.
    * @param idx desingated index of the parameter (indexes are 1-based)
    * @return the value of the parameter at the designated index as a timestamp
	* @exception Exception if unable to get access to the data or if the parameter has an incompatible type.
    */
   Timestamp timestampValue(int idx) throws SQLException;

   /**
    * Gets the Java type of the bound value for a designated index of the bound parameter set.
    * This method supports the Types.DATE SQL type.
    * @param idx desingated index of the parameter (indexes are 1-based)
    * @return the value of the parameter at the designated index as a date
	* @exception Exception if unable to get access to the data or if the parameter has an incompatible type.
    */
   Date dateValue(int idx) throws SQLException;

   /**
    * Gets the Java type of the bound value for a designated index of the bound parameter set.
    * This method supports the Types.TIME SQL type.
    * @param idx desingated index of the parameter (indexes are 1-based)
    * @return the value of the parameter at the designated index as a time
	* @exception Exception if unable to get access to the data or if the parameter has an incompatible type.
    */
   Time timeValue(int idx) throws SQLException;

   /**
    * Gets the Java type of the bound value for a designated index of the bound parameter set.
    * This method supports the Types.VARBINARY, Types.LONGVARBINARY SQL types.
    * @param idx desingated index of the parameter (indexes are 1-based)
    * @return the value of the parameter at the designated index as a binary stream
	* @exception Exception if unable to get access to the data or if the parameter has an incompatible type.
    */
   InputStream binaryValue(int idx) throws SQLException;

   /**
    * Tests if a parameter is bound to null.
    * @param idx desingated index of the parameter (indexes are 1-based)
    * @return <code>true</code> if the parameter is bound do null, <code>false</code> otherwise.
    */
   boolean isNull(int idx);
}


// Local Variables:
// mode: java
// tab-width: 4
// End:
