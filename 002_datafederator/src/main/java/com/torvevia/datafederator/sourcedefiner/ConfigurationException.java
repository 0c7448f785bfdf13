package com.torvevia.datafederator.sourcedefiner;

public class ConfigurationException extends DataFederatorSourceDefinerException {

    private static final long serialVersionUID = 4871888426903090444L;
    /**
     * Resource key; its message takes no arguments, so the property names travel only in the
     * field.
     */
    public static final String CONFIG_NOT_COMPLETE = "ConfigurationException.CONFIG_NOT_COMPLETE"; //$NON-NLS-1$
    /**
     * Kept as given, possibly null; callers read it through
     * getNotCompletedMandatoryPropertiesName.
     */
    private String[] notCompleteProperties;

    private ConfigurationException(int code, String message,
	    String[] notCompleteProperties) {
	super(code, message);
	this.notCompleteProperties = notCompleteProperties;
    }

    /**
     * Create a ConfigurationException instance for a not completed definition
     * @param notCompleteProperties the not completed mandatory configuration properties
     */
    public static ConfigurationException createConfigurationNotCompleted(
	    String[] notCompleteProperties) {
	// The message is generic; use getNotCompletedMandatoryPropertiesName to list what is missing.
	String message = Messages.getString(CONFIG_NOT_COMPLETE,
		ConfigurationException.class);
	// Code CODE_CONFIG_NOT_COMPLETE, which equals 2.
	return new ConfigurationException(CODE_CONFIG_NOT_COMPLETE, message,
		notCompleteProperties);
    }

    /**
     * get the not completed mandatory properties
     * @return the not completed mandatory configuration
     * properties
     */
    public String[] getNotCompletedMandatoryPropertiesName() {
	// Returns the array passed at creation, so changes made by the caller are visible here.
	return this.notCompleteProperties;
    }

}
