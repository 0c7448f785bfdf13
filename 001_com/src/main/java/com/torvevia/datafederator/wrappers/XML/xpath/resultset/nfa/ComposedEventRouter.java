package com.torvevia.datafederator.wrappers.XML.xpath.resultset.nfa;

import com.torvevia.datafederator.wrappers.XML.Commons.Exception.XMLException;

import java.io.InputStream;

/**
 * manages XML events and forwards them to the registered NFAs.
 */
public interface ComposedEventRouter {

	/**
	 * opens a document
	 * @param xmldoc The input stream which contains the XML
	 * @throws XMLException
	 */
	public void open(InputStream xmldoc, String charset) throws XMLException;

	/**
	 * True if a new xml node is available in the document
	 * @return true if available a new next, false if it is the end of document
	 */
	public boolean hasNext();

	/**
	 * jumps to the next node in the XML doc
	 * @throws XMLException
	 */
	public void next() throws XMLException;
	
	/**
	 * Adds a NFA to the list of event listeners
	 * @param nfa
	 */
	public void addEventListener(NFA nfa);
}
