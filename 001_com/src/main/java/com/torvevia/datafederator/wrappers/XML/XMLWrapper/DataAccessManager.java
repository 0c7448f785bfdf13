package com.torvevia.datafederator.wrappers.XML.XMLWrapper;

import com.torvevia.datafederator.wrappers.XML.Commons.Exception.XMLException;
import com.torvevia.datafederator.wrappers.XML.Commons.MetaData.XMLMetaData;
import com.torvevia.datafederator.wrappers.XML.Commons.Stream.InputStreamList;

import java.util.Map;

/**
 * this interface defines  methods to manage the data accesses
 *
 */
public interface DataAccessManager {

	/**
	 * adds a new resource for data access to the given infometry node
	 * @param protocol
	 * @param absolutePath
	 * @param filePattern
	 */
	public void addDataAccessUnit(String protocol, String absolutePath,
			String filePattern);

	/**
	 * get the default data path
	 * @return
	 */
	public String getDataPathName();

	/**
	 * gets the default list pattern
	 * @return
	 */
	public String getDataPattern();

	/**
	 * returns an InputStreamList to access local data
	 * @return
	 * @throws XMLException
	 */
	public InputStreamList getDataStreamList() throws XMLException;

	/**
	 * returns an InputStreamList for a path (file or ftp, http directory) to access remote data.
	 *
	 * @param fileName
	 * @param attributes
	 * @param xmlMetaData
	 * @return
	 * @throws XMLException
	 */
	public InputStreamList getDataStreamList(final String fileName,
			final Map<String, String> attributes,
			final XMLMetaData xmlMetaData) throws XMLException;

	/**
	 * gets the data streams's encoding
	 * @return
	 */
	public String getDataStreamListEncoding();

	/**
	 * gets the used protocol for accessing data
	 * @return
	 */
	public String getProtocol();

}
