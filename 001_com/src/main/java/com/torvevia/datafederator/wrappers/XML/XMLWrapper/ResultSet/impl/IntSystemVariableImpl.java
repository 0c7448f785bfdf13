/*
 * Integer counter tagged with a type label; it starts at the given value and each increment adds
 * one.
 */
package com.torvevia.datafederator.wrappers.XML.XMLWrapper.ResultSet.impl;

public class IntSystemVariableImpl{

    private String type;
    private int value;
    
    public IntSystemVariableImpl(String type, int initialValue){
        this.type = type;  
        value = initialValue;      
    }
    
    public void increment(){
        value++;
    }
 
    public int getIntValue(){
        return value;
    }
}
