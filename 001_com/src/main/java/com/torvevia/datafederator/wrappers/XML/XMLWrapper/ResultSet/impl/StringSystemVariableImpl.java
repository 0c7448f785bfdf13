/*
 * String holder tagged with a type label; the value starts as given and setStringValue replaces
 * it.
 */
package com.torvevia.datafederator.wrappers.XML.XMLWrapper.ResultSet.impl;

public class StringSystemVariableImpl  {

    private String type;
    private String value;

    public StringSystemVariableImpl(String type, String initialValue) {
        this.type = type;
        value = initialValue;
    }

    public void setStringValue(String value){
        this.value = value;
    }

    public String getStringValue(){
        return value;
    }
}
