package com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.impl;

/**
 * This class is used to represent/manipulate a QName qualified name
 */
public class XSQName {
	
	// The namespace URI of this qualified name (URI) uri:... (no <...>)
    private String namespaceURI;

    // The local name of this qualified name (NCName) (no prefixes)
    private String localName;

    // The prefix of this qualified name (Prefix) (prefix:..)
    private String prefix;
    
    private String qualifiedName;
    
    /**
     * Unprefixed name: local and qualified names are equal, and namespace and prefix stay null.
     */
    XSQName( String qualifiedName) {
    	this.localName = qualifiedName;
    	this.qualifiedName = qualifiedName;
    }
    
    /**
     * Splits "p:name" into prefix "p" and local "name". Without a colon, indexOf gives -1 and
     * substring(0,-1) throws.
     */
    XSQName( String namespaceURI, String qualifiedName) {
    	this(namespaceURI, qualifiedName.substring(qualifiedName.indexOf(":")+1),
    			qualifiedName.substring(0,qualifiedName.indexOf(":")));
    	this.qualifiedName = qualifiedName;
    	this.namespaceURI = namespaceURI;
    }
    
    XSQName(String namespaceURI, String localName, String prefix) {
    	this.namespaceURI = namespaceURI;
    	this.localName = localName;
    	this.prefix = prefix;
    }
    
    // equality only considers the local name (no namespace and prefix)
    boolean equals(XSQName qname) {
    	return localName.equals(qname.getLocalName());
    }
    
    boolean equals(String name) {
    	return localName.equals(name);
    }
    
    String getLocalName() {
    	return localName;
    }
    
    String getNamespaceURI() {
    	return namespaceURI;
    }
    
    String getPrefix() {
    	return prefix;
    }
    
    String getQualifiedName() {
    	return qualifiedName;
    }
}
