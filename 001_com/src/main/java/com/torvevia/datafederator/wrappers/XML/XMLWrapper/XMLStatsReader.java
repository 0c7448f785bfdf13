package com.torvevia.datafederator.wrappers.XML.XMLWrapper;

import com.torvevia.datafederator.wrappers.XML.Commons.Exception.XMLException;

import java.io.InputStream;

/**
 * This interface defines the methods for getting information about the xml
 * 
 */
public interface XMLStatsReader {

	/**
	 * Reads the schema and DTD information of one document; a null encoding is allowed where
	 * implementations supply a default.
	 */
	public void parse(InputStream in, String encoding) throws XMLException;

	public String getSchemaLocation();

	public String getDTDDefinition();

	public String getDTDLocation();

}
