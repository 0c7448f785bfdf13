package com.torvevia.datafederator.wrappers.XML.Commons.Stream;

import com.torvevia.datafederator.wrappers.XML.Commons.Exception.XMLException;

import java.io.InputStream;

/**
 * Interface to satisfy to implement a new type of file access ({local, network...})
 * InputStreamList allows to get a list of files to read sequentially
 *
 */
public interface InputStreamList {

	/**
	 * Must be called before the other methods.
	 */
	public void open() throws XMLException;
	public boolean hasMoreStreams() throws XMLException;
	/**
	 * Streams come back one at a time, in the order they are to be read.
	 */
	public InputStream getNextStream() throws XMLException;
	public String getCurrentDescription();
	/**
	 * Returns the total byte length of the streams.
	 */
	public long getTotalLength() throws XMLException;
	public void close();
	public String getPath();
	public String getCurrentStreamName();
}
