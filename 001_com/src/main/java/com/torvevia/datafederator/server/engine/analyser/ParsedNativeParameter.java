package com.torvevia.datafederator.server.engine.analyser;

/**
 * Contains a native parameter being passed to the pass through SQL engine.
 */
public class ParsedNativeParameter {

    private String value;
    private int type;

    /**
     * returns the value of the parameter as a string.
     */
    public String getValue() {
        return value;
    }

    /**
     * returns the wrapper type of the current parameter.
     */
    public int getType() {
        return type;
    }

    /**
     * Creates a new ParsedNativeParameter.
     * @param value the value of the parameter as a string
     * @param type a Wrapper data type.
     */
    public ParsedNativeParameter(String value, int type) {
        // Type 9 is written as NULL by ParsedNativeQuery.toSQLString, and the value is then left
        // out.
        this.value = value;
        this.type = type;
    }

}
