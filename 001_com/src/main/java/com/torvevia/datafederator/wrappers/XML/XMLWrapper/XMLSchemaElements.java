package com.torvevia.datafederator.wrappers.XML.XMLWrapper;

/**
 * the class keeps the constants related to the elements of an xml schema.
 * 
 * 
 */
public class XMLSchemaElements {

	/* contants for accessing the schema location of the xml file */
	public static final String NAMESPACESCHEMALOCATION = "xsi:schemaLocation";

	/**
	 * Local attribute names without the "xsi:" prefix, for namespace-aware parsers.
	 */
	public static final String NNAMESPACESCHEMALOCATION = "schemaLocation";

	public static final String NONAMESPACESCHEMALOCATION = "xsi:noNamespaceSchemaLocation";

	public static final String NNONAMESPACESCHEMALOCATION = "noNamespaceSchemaLocation";

}
