/*
 * Base checked exception of the source definer, carrying an int code from the constants below so
 * callers can tell error kinds apart through getCode. Subclasses build their own message and pick
 * a code through the protected constructors.
 */
package com.torvevia.datafederator.sourcedefiner;

public class DataFederatorSourceDefinerException extends Exception {

    private static final long serialVersionUID = 8860097036193684245L;

    protected static final int CODE_PARSING_CONFIG = 0;

    protected static final int CODE_CONNNECTION = 1;

    /**
     * Evaluates to 2, between CODE_CONNNECTION (1) and CODE_CLOSED_DEFINER (3).
     */
    protected static final int CODE_CONFIG_NOT_COMPLETE = CODE_PARSING_CONFIG + 2;

    protected static final int CODE_CLOSED_DEFINER = 3;

    protected static final int CODE_CONNECTION_NO_TABLES = 4;

    protected static final int CODE_CONNECTION_NOT_INITIALIZED = 5;

    protected static final int CODE_PARSING = 6;

    protected static final int CODE_XSD_EXCEPTION = 7;

    protected static final int CODE_XML_TREE_NOT_REFRESHED = 8;

    protected static final int CODE_XMLTREE_INIT = 9;
    
    protected static final int CODE_XMLTREE_NOT_INIT = 10;
    
    protected static final int CODE_PATH_NOT_FOUND = 11;
    
    protected static final int CODE_XML_CONNECTION_FAILURE = 11;

    protected static final int CODE_CHECKER = 12;

    protected static final int CODE_NO_DEFINER_TYPE = 13;

    protected static final int CODE_UNKNOWN_DEFINER_TYPE = 14;
    
    protected static final int CODE_BROWSER_TYPE = 15;
    
    protected static final int CODE_UNSUPPORTED_QUERY_SERVER_VERSION = 16;
    
    protected static final int CODE_QUERY_SERVER_INIT = 17;
    
    protected static final int CODE_CONNECTION_FACTORY_NOT_INIT = 18;

    /**
     * Set by every constructor except the message-only one.
     */
    private int code;

    protected DataFederatorSourceDefinerException(int code, Throwable t) {
	super(t);
	this.code = code;
    }

    /**
     * Leaves code at the int default 0, so getCode returns the same value as CODE_PARSING_CONFIG.
     */
    protected DataFederatorSourceDefinerException(String message) {
	super(message);
    }
    
    protected DataFederatorSourceDefinerException(int code, String message) {
    super(message);
    this.code = code;
    }
    

    protected DataFederatorSourceDefinerException(int code, String message,
	    Throwable cause) {
	super(message, cause);
	this.code = code;
    }

    /**
     * Returns the code given at construction, e.g. 12 for a CheckerException built by
     * createCheckerException.
     */
    public int getCode() {
	return code;
    }

}
