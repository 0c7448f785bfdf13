package com.torvevia.datafederator.spi.wrapper;

/**
 * Contains informations about properties used by wrappers when connecting to
 * data sources.
 * These properties are used in three different places:
 * <ul>
 * <li> in the datasource creation wizard
 * <li> in the property area of the datasource editor
 * <li> in the URL passed by the client application for connecting to the datasource
 * </ul>
 *
 * ?see Driver#getPropertyInfo(String, String, String)
 */
public interface WrapperPropertyInfo
{
	//types that can be used in the getType() function 
	public static final String NUMERIC = "NUMERIC"; 
	/**
	 * These are strings, not the int codes of WrapperTypes; getType() returns one of them.
	 */
	public static final String BOOLEAN = "BOOLEAN";
	/**
	 * The constant is named STRING but holds "VARCHAR"; WrapperTypes.typeByName("VARCHAR") returns
	 * -1, so this value cannot be passed to it.
	 */
	public static final String STRING  = "VARCHAR";
	
	/**
	 * The name of the property.
	 *
	 * @return the name of the property
	 */
	String getName();

	/**
	 * A description of the property in plain text.
	 *
	 * @result a description of the property in plain text
	 */
	String getDescription();

	/**
	 * The type of the property.
	 * This has to be one of the return value of Driver#propertyTypeNam
	 *
	 * ?see Driver#propertyTypeName(int)
	 * @return the type of the property
	 */
	String getType(); 

	/**
	 * The default value of the property or <code>null</code> if there is no
	 * default value. If present the default value has to be rendered as a
	 * string in the format defined by the locale passed to
	 * Driver#getPropertyInfo().
	 * ?see Driver#getPropertyInfo(String, String, String)
	 *
	 * @result the defautl value of the property
	 */
	String getDefaultValue();

	/**
	 * The current value of the property or <code>null</cde> if no value is
	 * defined for this property. The current value has to be rendered as a
	 * string in the format defined by the locale passed to
	 * Driver#getPropertyInfo().
	 * ?see Driver#getPropertyInfo(String, String, String)
	 *
	 * @result The currentValue of the property
	 */
	String getCurrentValue();

	/**
	 * Tests if this property is defined by the wrapper itself or by the user
	 * when an instance of the wrapper was created.
	 *
	 * @return <code>true</code> if this property was defined by the user,
	 *              <code>false</code> if it was created by the wrapper itself
	 */
	boolean isUserDefined();

	/**
	 * Returns an object for checking the value of this property.
	 *
	 * @return the value checker for this property
	 */
	WrapperPropertyValueChecker getValueChecker();
}


// Local Variables:
// mode: java
// tab-width: 4
// End:
