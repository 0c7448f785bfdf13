/*
 * Builds a DataFederatorSourceDefiner from an XML definition stream and opens it, either on a
 * given connection or through a connection factory.
 */
package com.torvevia.datafederator.sourcedefiner;

import com.torvevia.datafederator.sourcedefiner.connection.QueryServerConnection;
import com.torvevia.datafederator.sourcedefiner.connection.QueryServerConnectionFactory;

import java.io.InputStream;

/**
 * Service for the factory of DataFederatorSourceDefiner
 * @see DataFederatorSourceDefiner
 * 
 */
public interface SourceDefinitionLoaderService {

    /**
     * Opens on the given connection; may also throw the unchecked ParsingConfigurationException.
     */
    public DataFederatorSourceDefiner createAndOpenDefinerFromDefinition(
	    InputStream xmlStream, QueryServerConnection connection)
	    throws ParsingConfigurationException, SourceDefinerTypeException, DataFederatorSourceDefinerException;
    
    /**
     * Opens through the factory; only SourceDefinerTypeException is declared here.
     */
    public DataFederatorSourceDefiner createAndOpenDefinerFromDefinition(
    	    InputStream xmlStream, QueryServerConnectionFactory connectionFactory)
    	    throws SourceDefinerTypeException;
}
