package com.torvevia.datafederator.server.core;

/**
 * List the parameter names managed by the session.
 * Some of them are special and should not be stored in WrapperSession
 * (like CATALOG, SCHEMA and COMP, ...). 
 */
public enum SessionParameterName {
    
    /**
     * The Name of the current catalog to define in the underlying wrapper
     */
    CATALOG,
    
    /**
     * The Name of the current schema to define in the underlying wrapper
     */
    SCHEMA,

    /**
     * Client Compression flag
     */
    COMP,
    
    /**
     * Client Sort flag
     */
    SORT,
    
    /**
     * Client Locale
     */
    LOCALE,
    
    /**
     * Client Data Locale
     */
    DATA_LOCALE
}
