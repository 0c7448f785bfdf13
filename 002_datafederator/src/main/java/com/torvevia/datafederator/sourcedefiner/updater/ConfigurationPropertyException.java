package com.torvevia.datafederator.sourcedefiner.updater;

import com.torvevia.datafederator.sourcedefiner.DataFederatorSourceDefinerException;
import com.torvevia.datafederator.sourcedefiner.Messages;

/**
 * Exceptions relative to configuration properties.
 */
public class ConfigurationPropertyException extends
		DataFederatorSourceDefinerException {

	/**
	 * The fixed serialVersionUID keeps serialized forms compatible as long as the fields do not
	 * change.
	 */
	private static final long serialVersionUID = -7920525873190571827L;
	/**
	 * These are message keys, not text. The text is looked up through Messages with the property
	 * name passed as an argument.
	 */
	public static final String CONFIGURATION_PROPERTY_DOES_NOT_EXIST = "ConfigurationPropertyException.CONFIGURATION_PROPERTY_DOES_NOT_EXIST";
	public static final String CONFIGURATION_PROPERTY_NOT_UPDATABLE = "ConfigurationPropertyException.CONFIGURATION_PROPERTY_NOT_UPDATABLE";

	/**
	 * Private so that instances carry a resolved message, built through the factory methods.
	 */
	private ConfigurationPropertyException(String secondaryLabel) {
		super(secondaryLabel);
	}

	/**
	 * Exception created when the given configuration property does not exist.
	 * @param propertyName
	 *            the name of the property
	 * @return a <i>ConfigurationPropertyException</i> object
	 */
	public static ConfigurationPropertyException createConfigurationPropertyDoesNotExist(final String propertyName) {
		String secondaryLabel = Messages.getString(CONFIGURATION_PROPERTY_DOES_NOT_EXIST,
				ConfigurationPropertyException.class, propertyName);

		return new ConfigurationPropertyException(secondaryLabel);
	}

	/**
	 * Exception created when the given configuration property is not updatable.
	 * @param propertyName
	 *            the name of the property
	 * @return a <i>ConfigurationPropertyException</i> object
	 */
	public static ConfigurationPropertyException createConfigurationPropertyNotUpdatable(final String propertyName) {
		String secondaryLabel = Messages.getString(CONFIGURATION_PROPERTY_NOT_UPDATABLE,
				ConfigurationPropertyException.class, propertyName);

		return new ConfigurationPropertyException(secondaryLabel);
	}

}
