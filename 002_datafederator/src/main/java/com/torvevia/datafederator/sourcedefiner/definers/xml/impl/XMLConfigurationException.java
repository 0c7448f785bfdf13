/*
 * Error raised when the XML schema can't be obtained or no root element is found. Both static
 * creators use CODE_XSD_EXCEPTION and differ in the type string and in whether a cause is
 * attached.
 */
package com.torvevia.datafederator.sourcedefiner.definers.xml.impl;

import com.torvevia.datafederator.sourcedefiner.DataFederatorSourceDefinerException;

/**
 * A XMLConfigurationException represents an error condition that can occur on a
 * data source using {@link XMLSourceDefinerImpl}.
 * 
 */
public class XMLConfigurationException extends DataFederatorSourceDefinerException {
    
    private static final long serialVersionUID = 5352612637298059365L;

    static final String TYPE_GETXSD_EXCEPTION = "XSD_EXCEPTION";

    static final String XML_NO_ROOT_EXCEPTION = "XML_NO_ROOT_EXCEPTION";
    

    private XMLConfigurationException(int erreur, String type, Throwable cause) {
        super(erreur, cause);
    }
    
    /**
     * The type string goes to the superclass with the code, and no cause is set.
     */
    private XMLConfigurationException(int erreur, String type) {
        super(erreur, type);
    }
    
    
    public static XMLConfigurationException createXSDException(Throwable t) {
        return new XMLConfigurationException(CODE_XSD_EXCEPTION, TYPE_GETXSD_EXCEPTION, t);
    }
    
    /**
     * NO root detected / defined.
     * 
     */
    public static XMLConfigurationException createXSDExceptionNoRoot() {
        // Unlike createXSDException, this one carries no underlying cause.
        return new XMLConfigurationException(CODE_XSD_EXCEPTION, XML_NO_ROOT_EXCEPTION);
    }

}
