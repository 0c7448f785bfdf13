package com.torvevia.datafederator.designer.old.xml;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;

/**
 * Creates the empty DOM documents into which definers export their source definition.
 */
public class SimpleDocumentFactory {

    /**
     * @return a new empty document
     * @throws ParserConfigurationException if no document builder can be created
     */
    public static Document newDocument() throws ParserConfigurationException {
        // Each call creates its own factory and builder, so nothing is shared between calls.
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    }
}
