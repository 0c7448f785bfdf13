/*
 * Contract for one parsed where condition; init parses it and may throw XMLException, after which
 * the getters expose attribute, table, constant and condition text.
 */
package com.torvevia.datafederator.wrappers.XML.XMLWrapper.ResultSet.impl;

import com.torvevia.datafederator.wrappers.XML.Commons.Exception.XMLException;

public interface  Binding {
    
    public String getAttributeName();

    public String getConstantAsString();
    
    public String getTableName();
    
    public String getCondition();
    
    public void init() throws XMLException;

}
