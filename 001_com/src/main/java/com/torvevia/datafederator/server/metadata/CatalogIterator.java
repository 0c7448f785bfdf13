package com.torvevia.datafederator.server.metadata;

/**
 * Returns catalog meta data objects
 * 
 */
public interface CatalogIterator extends MetaDataIterator {
	/**
	 * Gets the catalog name
	 * 
	 * @return the catalog name
	 */
	String getCatalogName();

	/**
	 * Gets the catalog description
	 * 
	 * @return the catalog description
	 */
	String getDescription();
}
