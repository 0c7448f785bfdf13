package com.torvevia.datafederator.wrappers.XML.WSWrapper.WSDL;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;

/**
 * This class is used as a naming context when parsing the WSDL
 * 
 * 
 */
public class WSDLNamespaceContext implements NamespaceContext {

    public String getNamespaceURI(String prefix) {
        // Prefix mapping is fixed: "soap" and "xsd"/"xs" have their own namespaces, and any other
        // prefix falls back to the WSDL namespace.
        if ("soap".equals(prefix)) {
            return WSDLConstants.SOAP_NAMESPACE_URI;
        } else if ("xsd".equals(prefix) || "xs".equals(prefix)) {
        	return XMLConstants.W3C_XML_SCHEMA_NS_URI;
        } else { // "wsdl", null, ""
        	return WSDLConstants.WSDL_NAMESPACE_URI;
        }
    }

    /**
     * Inverse of getNamespaceURI; "xs" is never returned, and unknown namespaces map to "wsdl".
     */
    public String getPrefix(String namespaceURI) {
        if (WSDLConstants.SOAP_NAMESPACE_URI.equals(namespaceURI)) {
            return "soap";
        } else if (XMLConstants.W3C_XML_SCHEMA_NS_URI.equals(namespaceURI)) {
            return "xsd";
        } else { // "wsdl", null, ""
            return "wsdl";
        }
    }

    public Iterator<String> getPrefixes(String namespaceURI) {
        // always returns the fixed set of known prefixes, whatever the namespace
        Set<String> tmp = new HashSet<String>();
        tmp.add("wsdl");
        tmp.add("soap");
        tmp.add("xsd");
        return tmp.iterator();
    }

}
