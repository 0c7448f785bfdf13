/*
 * Errors raised while building or using the XML node tree. The private constructors force callers
 * through three static creators, each pairing an inherited error code with one of the message
 * constants. Only the initialization failure keeps a cause; "not initialized" and "path not found"
 * carry none.
 */
package com.torvevia.datafederator.sourcedefiner.definers.xml.impl;

import com.torvevia.datafederator.sourcedefiner.DataFederatorSourceDefinerException;

/**
 * A XMLNodeTreeException represents an error condition that can occur when building the XMLNodeTree.
 * 
 */
@SuppressWarnings("serial")
public class XMLNodeTreeException extends DataFederatorSourceDefinerException {
    
    static final String TREE_INIT_EXCEPTION = "XML Tree could not be initialized.";

    static final String TREE_NOT_INITIALIZED_EXCEPTION = "XML Tree should be initialized first.";
    
    /**
     * Ends with a space so the path can be appended directly.
     */
    static final String PATH_NOT_FOUND_EXCEPTION = "The following path was not found in XML tree: ";
    
    
    private XMLNodeTreeException(int type, String message, Throwable cause) {
        super(type, message, cause);
    }
    
    private XMLNodeTreeException(int type, String message) {
        super(type, message);
    }    

    /**
     * A XMLNodeTree for the XMLSource could not be created.
     * 
     * @return XMLNodeTreeException
     */
    static XMLNodeTreeException createTreeInitializationException(Throwable cause) {
        return new XMLNodeTreeException(CODE_XMLTREE_INIT, TREE_INIT_EXCEPTION, cause);
    }

    static XMLNodeTreeException createTreeNotInitializedException() {
        return new XMLNodeTreeException(CODE_XMLTREE_NOT_INIT, TREE_NOT_INITIALIZED_EXCEPTION);
    }

    static XMLNodeTreeException createPathNotFoundException(String path) {
        // The path is appended to the message, e.g. "/a/b" gives "The following path was not found
        // in XML tree: /a/b".
        return new XMLNodeTreeException(CODE_PATH_NOT_FOUND, PATH_NOT_FOUND_EXCEPTION + path);
    }


}
