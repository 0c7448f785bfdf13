package com.torvevia.datafederator.common;

/**
 * This class all the error codes without the description of the error that should be placed into
 * the error.properties file
 *
 */
public class ErrorCodes
{

    /**
     * the message has a vendor code but the content is undefined
     */
    public static final int DEFAULT_CODE = 10000;

    //
    // common errors
    //
    public static final int INTERNAL_ERROR  = DEFAULT_CODE + 1;
    public static final int NOT_IMPLEMENTED = DEFAULT_CODE + 2;
    public static final int APICALL_EXCEPTION = DEFAULT_CODE + 3;
    /**
     * Codes are DEFAULT_CODE plus an offset, so new codes need an offset not used elsewhere; this
     * one gives 10104.
     */
    public static final int TYPE_CONVERSION_ERROR = DEFAULT_CODE +104;

    //
    // rewriter errors : 103XX
    //
    //generic rewriter message
    public static final int REWRITER_EXCEPTION = DEFAULT_CODE + 300;
    //can ot rewrite the query against this site :
    public static final int NO_REWRITING = REWRITER_EXCEPTION +1;
    //generic message
    public static final int REWRITER_INTERNAL_ERROR = REWRITER_EXCEPTION +2;
    //the query is not supported
    public static final int REWRITER_QUERY_NOT_SUPPORTED = REWRITER_EXCEPTION +3;
    //the query is not consistent. There is probably a bug in the query.
    public static final int REWRITER_INCONSISTENCY_IN_THE_QUERY = REWRITER_EXCEPTION+4;
    //a referenced element is not found
    public static final int REWRITER_NO_SUCH_ELEMENT = REWRITER_EXCEPTION+5;
    //an alias is not set in a query
    public static final int REWRITER_ALIAS_NOT_SET = REWRITER_EXCEPTION+6;

    //the view cannot the querried. the query structure does not match with the view
    public static final int REWRITER_VIEW_NOT_COMPATIBLE_WITH_QUERY = REWRITER_EXCEPTION+7;
    //the view does not reference any primary key in the view select list 
    public static final int REWRITER_VIRTUAL_TABLE_DOES_NOT_HAVE_PRIMARY_KEY = REWRITER_EXCEPTION+8;

    //
    // wrapper errors : 2XXXX
    //
    public static final int JDBC_EXCEPTION = DEFAULT_CODE + 10001;
    public static final int NOT_ALLOWED_METHOD_CALL = DEFAULT_CODE + 10002;
    /**
     * 10000 + 10000 = 20000, just below JDBC_EXCEPTION.
     */
    public static final int THIN_EXCEPTION = DEFAULT_CODE + 10000;

    //
    // 102XX for analyser
    //
    // generic error
    public static final int ANALYSER_EXCEPTION = DEFAULT_CODE + 200;
    // parse error
    public static final int ANALYSER_PARSE_EXCEPTION = DEFAULT_CODE + 201;
    // semantic error (contextual)
    public static final int ANALYSER_SEMANTIC_EXCEPTION = DEFAULT_CODE + 202;

    public static final int ANALYSER_SIMPLIFIER_EXCEPTION = DEFAULT_CODE + 203;

    public static final int ANALYSER_INTERNAL_ERROR = DEFAULT_CODE + 204;


    // remote errors
    public static final int REMOTE_DEFAULT_CODE = DEFAULT_CODE + 20000;
    public static final int REMOTE_SERVER_ERRONEOUS_EXCEPTION = DEFAULT_CODE + 20001;
    public static final int REMOTE_INTERNAL_ERROR = DEFAULT_CODE + 20002;

    // go for a leselect specific case 0-99 if needed
    public static final int REMOTE_CONNECTION_FAILURE = DEFAULT_CODE + 20090;
    public static final int REMOTE_CONNECTION_LOST = DEFAULT_CODE + 20091;
    public static final int REMOTE_CONNECTION_INVALID = DEFAULT_CODE + 20092;
    public static final int REMOTE_CONNECTION_NO_PERMISSION = DEFAULT_CODE + 20093;
    public static final int REMOTE_COMMUNICATION_EXCEPTION = DEFAULT_CODE + 20095;

    //wrapper errors starting from 40000
    public static final int REMOTE_WRAPPER_DEFAULT_CODE = DEFAULT_CODE + 30000;
    
    // resource errors : 105XX
    public static final int RESOURCES_EXHAUSTED_EXCEPTION = DEFAULT_CODE + 501;

    //
    // Optimizer errors starting from 104XX
    //
    //generic optimizer error
    public static final int INTERNAL_OPTIMIZER_EXCEPTION = DEFAULT_CODE + 401;
    //a variable is not found in a table
    public static final int VARIABLE_NOT_FOUND = DEFAULT_CODE + 402;
    //the capalities for a site are not defined in the repository
    public static final int CAPALITIES_NOT_DEFINED_FOR_SITE = DEFAULT_CODE + 403;

    //
    // Binding Pattern exceptions from 104*
    //
    //binding pattern : there is an unbound parameter missing from the binding conditions tree
    public static final int NO_BINDING = DEFAULT_CODE + 420;
    //binding pattern : the binding conditions are cyclic (they contain parameters that need to be produced by themselves)
    public static final int CYCLIC_BINDINGS = DEFAULT_CODE + 421;
    
    //
    // Repository errors starting from 106XX
    //
    public static final int AUTHENTICATION_FAILED = DEFAULT_CODE + 601;
    
}
