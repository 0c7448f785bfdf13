package com.torvevia.datafederator.server.metadata;

/**
 * Version of a particular part of Data Federator.
 * <p>
 * Each version should be able to compare itself with itself. This means comparing against the exact same type only.
 *
 * @param <T> version type
 */
public interface Version<T> {
	/**
	 * Gets the type of this version.
	 * @return version type
	 */
	VersionType getType();

	/**
	 * Compare the version.
	 * @param version version to be compared
	 * @return a negative integer, zero, or a positive integer as this object is less than, equal to, or greater than the specified object.
	 */
	public int compareTo(Version<T> version);
}
