/*
 * Contract for turning an XSD, given by URI or stream, into an XSObject tree; an overload takes
 * the namespace prefix, and references without a namespace can be supplied beforehand.
 */
package com.torvevia.datafederator.wrappers.XML.xs.parser;

import com.torvevia.datafederator.wrappers.XML.Commons.Exception.XMLException;

import java.io.InputStream;
import java.util.List;

public interface XSParser {
    void init() throws XMLException;

    XSObject parse(String xsdURI) throws XMLException;

    XSObject parse(String xsdURI, String namespacePrefix) throws XMLException;

    XSObject parse(InputStream is) throws XMLException;

    void setNoNamespaceReferences(List references);
}
