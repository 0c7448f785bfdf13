package com.torvevia.datafederator.wrappers.XML.WSWrapper.MetaData;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The texts of a WSDL and of the WSDL and schema documents it imports, keyed by location, the
 * main WSDL first.
 */
public class WSDLDescriptor {

	/**
	 * A LinkedHashMap keeps insertion order, so the first document added stays first, and adding a
	 * known location again replaces its text without moving it.
	 */
	private Map<String, String> documents = new LinkedHashMap<String, String>();

	void addDocument(String location, String text) {
		documents.put(location, text);
	}

	boolean contains(String location) {
		return documents.containsKey(location);
	}

	/**
	 * @return the document texts, the main WSDL first
	 */
	public String[] toStringArray() {
		return documents.values().toArray(new String[documents.size()]);
	}
}
