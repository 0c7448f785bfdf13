package com.torvevia.datafederator.spi.wrapper;

/**
 * DataFederator type system as provided to the wrapper layer. Wrapper
 * implementations must accomodate these types to fit their needs.
 * Obviously, datasource-specific types such as
 * <ul>
 * <li> postal-code,
 * <li> Logitech mouse position,
 * <li> skin color
 * </ul>
 * are beyond the scope of the wrapper.
 *
 * For storage and serialization purposes, these types are completed
 * with
 * <ul>
 * <li> <code>binary</code> and <code>longbinary</code>,
 * <li> <code>BINARY_VARCHAR</code> and <code>NULL</code>
 * </ul>
 *
 * The types to be used when reporting an error due to a conversion
 * failure between dc-types and other representations (such as the JDBC
 * 2.0 ones) are
 * <ul>
 * <li> <code>WrapperTypes.INTEGER</code>: int-32
 * <li> <code>WrapperTypes.DOUBLE</code>: double
 * <li> <code>WrapperTypes.DECIMAL</code>: BigDecimal
 * <li> <code>WrapperTypes.BOOLEAN</code>: boolean
 * <li> <code>WrapperTypes.STRING</code>: character-string
 * <li> <code>WrapperTypes.TIMESTAMP</code>: datetime
 * <li> <code>WrapperTypes.DATE</code>: date
 * <li> <code>WrapperTypes.TIME</code>: time
 * <li> <code>WrapperTypes.BLOB</code>: BLOB (Locator)
 * </ul>
 *
 * The first data types correspond to the dc-types that can
 * appear in a datasource model or in an query expression in the
 * Data Federator metadata, very the last type, BLOB is used for
 * returning a wide type.
 *
 * All not-char-not-wide dc-types has an SIZE maximal defined to fit
 * the smaller available `real' type. This small value stands as an
 * information for the Query Processor cursor generation.
 */

public class WrapperTypes
{
	// for the use of the query processor
	public static final int INTEGER          = 1;
	/**
	 * Codes run without gaps from 1 to 11. A new constant needs a case in typeName and a branch in
	 * typeByName, or the two stop mapping back to each other.
	 */
	public static final int BOOLEAN          = 2;
	public static final int DOUBLE           = 3;
	public static final int STRING           = 4;
	public static final int BINARY           = 5;
	public static final int TIMESTAMP        = 6;
	public static final int TIME             = 7;
	public static final int DATE             = 8;
	/**
	 * NULL is a type code, not a missing value: typeName(NULL) is the string "NULL", while an
	 * invalid code gives a Java null.
	 */
	public static final int NULL             = 9;
	public static final int DECIMAL          = 10;
	public static final int BLOB             = 11;


	/**
	 * the name of the given constant.
	 *
	 * Returns <code>null</code> if the type is not valid.
	 *
	 */
	public static String typeName(int type)
	{
		// The names returned here, such as "STRING", differ from the property type strings in
		// WrapperPropertyInfo, where STRING is "VARCHAR".
		switch (type)
		{
		case INTEGER:
			return "INTEGER";
		case BOOLEAN:
			return "BOOLEAN";
		case DOUBLE:
			return "DOUBLE";
		case STRING:
			return "STRING";
		case BINARY:
			return "BINARY";
		case TIMESTAMP:
			return "TIMESTAMP";
		case TIME:
			return "TIME";
		case DATE:
			return "DATE";
		case NULL:
			return "NULL";
		case DECIMAL:
			return "DECIMAL";
		case BLOB:
			return "BLOB";
		}
		// Any code outside 1 to 11 ends here, including the -1 that typeByName returns for an
		// unknown name.
		return null;
	}


	/**
	 * the constant value of the given named type.
	 *
	 * The name must be one of the `typeName' returned value.
	 *
	 * If the name does not correspond to a valid type, -1 is returned.
	 */
	public static int typeByName(String type)
	{
		// Matching compares the whole string and ignores case, so "timestamp" maps to TIMESTAMP
		// and is never taken for TIME. A null name throws NullPointerException.
		if      (type.equalsIgnoreCase("INTEGER"))   return INTEGER;
		else if (type.equalsIgnoreCase("BOOLEAN"))   return BOOLEAN;
		else if (type.equalsIgnoreCase("DOUBLE"))    return DOUBLE;
		else if (type.equalsIgnoreCase("DECIMAL"))   return DECIMAL;
		else if (type.equalsIgnoreCase("STRING"))    return STRING;
		else if (type.equalsIgnoreCase("TIMESTAMP")) return TIMESTAMP;
		else if (type.equalsIgnoreCase("TIME"))      return TIME;
		else if (type.equalsIgnoreCase("DATE"))      return DATE;
		else if (type.equalsIgnoreCase("BINARY"))    return BINARY;
		else if (type.equalsIgnoreCase("BLOB"))      return BLOB;
		else if (type.equalsIgnoreCase("NULL"))      return NULL;
		else return -1;
	}

	/**
	 * Constructor.
	 *
	 * Prevent instantiation of this type.
	 */
	private WrapperTypes()
	{
	}
}


// Local Variables:
// mode: java
// tab-width: 4
// End:
