package com.torvevia.datafederator.server.engine;

/**
 * This class represents a prepared statement parameter.
 */
public interface QueryParameter {
    /**
     * Set the value of the parameter.
     * @param type
     * @param value
     */
    public void setValue(int type, String value);

    /**
     * Returns the string representation of the value.
     * @return String
     */
    public String getStringValue();

    /**
     * Type of the parameter.
     * @return int
     */
    public int getParameterType();

    /**
     * Returns if the parameter is set.
     * @return boolean
     */
    public boolean isSet();

    /**
     * Reset the parameter value and type.
     *
     */
    public void clear();

    /**
     * Returns the index of the parameter from 0.
     * @return int
     */
    public int getIndex();

    /**
     * Return a string that can be reparsed by the OPTree ie strings quoted etc.
     * @return String
     */
    public String getOpTreeStringValue();
}
