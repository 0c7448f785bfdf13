package com.torvevia.datafederator.sourcedefiner;

/**
 * A property whose value kind is given by the int type constants.
 */
public interface UpdatableConfigurationProperty extends SimpleConfigurationProperty {

	/** unknown companion type */
	public static final int UNKNOWN = -1;
	/** string companion type */
    public final static int STRING = 0;
    /** boolean companion type */
    public final static int BOOLEAN = 1;
    /** integer companion type */
    public final static int INTEGER = 2;
    /** enum companion type */
    public final static int ENUM = 3;

	/**
     * get the companion type.
     * @return the companion type
     * can be one of the { STRING, BOOLEAN, INTEGER, ENUM}
     */
    int getType();

    /**
     * Gets whether this configuration property is optional.
     * @return true if it is optional
     */
    boolean isOptional();

    /**
     * get the possible values of the ConfigurationProperty
     * @return the possible values of the ConfigurationProperty, 
     * null if there are no predefined values
     */
    String[] getChoices();

    void setValue(String value) throws CheckerException;

    void setOptional(boolean optional);

    boolean isInternal();
}
