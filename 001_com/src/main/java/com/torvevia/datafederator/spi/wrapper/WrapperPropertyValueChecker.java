package com.torvevia.datafederator.spi.wrapper;

/**
 * Allows to examine the value of a given wrapper specific property.
 */
public interface WrapperPropertyValueChecker
{
	/**
	 * Normalizes the value of the property to be applicable to a datasource of
	 * the wrapper. Examples of normalization are trimming blanks or converting
	 * lower case to upper case.
	 *
	 * @param value
	 *            the value string
	 * @return
	 *            the normalized value string
	 * @throws UnsupportedPropertyValueException if the value of the property is not supported
	 * @throws MissingPropertyValueException if not value was specified for a mandatory property
	 */
	String getNormalizedValue(String value) throws WrapperException;
}

// Local Variables:
// mode: java
// tab-width: 4
// End:
