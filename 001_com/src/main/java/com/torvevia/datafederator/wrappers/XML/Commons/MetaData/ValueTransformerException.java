/*
 * Checked exception that ValueTransformer's primitive converters throw when the input is null or
 * blank.
 */
package com.torvevia.datafederator.wrappers.XML.Commons.MetaData;

public class ValueTransformerException extends Exception{

    private static final long serialVersionUID = 1L;
    private String            message;
    
    public ValueTransformerException(String messages){
        this.message = messages;
    }
    
}
