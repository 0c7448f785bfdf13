package com.torvevia.datafederator.server.metadata;

/**
 * Identifies a meta data object
 * 
 */
public interface MetaDataID<T> extends Comparable<T> {

	/**
	 * Gets the type of the meta data identifying the object
	 * 
	 * @return the type of the meta data identifying the object
	 */
	MetaDataType getType();
}
