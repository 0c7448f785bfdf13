package com.torvevia.datafederator.server.util.collate;

import java.util.Locale;

/**
 * Collation strategy for String operations. Each operation uses a specific
 * collation strategy.
 */
public interface Collation
{
	/**
	 * @return the locale; the object has to be immutable
	 */
	public abstract Locale getLocale();

	/**
	 * This is true only for code-unit comparison with no locale.
	 */
	public abstract boolean isBinary();

	public abstract boolean isAccentSensitive();

	public abstract boolean isCaseSensitive();

	/**
	 * @return the collation parameter associated with this object
	 */
	public abstract String getCollationParameter();

	/**
	 * Implementations must keep equals and hashCode consistent, since collations may be used as
	 * keys.
	 */
	public abstract boolean equals(Object obj);

	public abstract int hashCode();

	/**
	 * @param source
	 * @param target
	 * @return a negative value if source &lt; target, 0 if equal, a positive value if source &gt; target
	 */
	public int compare(String source, String target);

	/**
	 * Case sensitivity is given by the collation object
	 * 
	 * @param source
	 * @param target
	 * @return true if the strings are equal under this collation
	 */
	public boolean equals(String source, String target);

	/**
	 * Compute the hashcode for a string. Strings that are equals (i.e. using the equals method)
	 * must have the same hash code.
	 * 
	 * @param key
	 * @return the hash code of the string
	 */
	public int hashCode(String key);

	/**
	 * Returns the index within this string of the first occurrence of the specified substring.
	 * If it is a zero-length string or the specified substring is a zero-length string, then this
	 * returns -1.
	 * 
	 * @param whereStr The string to search in.
	 * @param whatStr The string to search for.
	 * @return The index of the first occurrence of the specified substring; -1 if there is no such occurrence
	 */
	public int indexOf(String whereStr, String whatStr);

	/**
	 * Returns the index within this string of the first occurrence of the specified substring, starting at the
	 * specified index.
	 * If it is a zero-length string or the specified substring is a zero-length string, then this
	 * returns -1.
	 * 
	 * @param whereStr The string to search in.
	 * @param whatStr The string to search for.
	 * @param startIndex The index from which to start the search.
	 * @return The index of the first occurrence of the specified substring, starting at the specified index; -1 if there is no such occurrence
	 */
	public int indexOf(String whereStr, String whatStr, int startIndex);

	/**
	 * Returns the index within this string of the last occurrence of the specified substring.
	 * If it is a zero-length string or the specified substring is a zero-length string, then this
	 * returns -1.
	 * 
	 * @param whereStr The string to search in.
	 * @param whatStr The string to search for.
	 * @return The index of the last occurrence of the specified substring; -1 if there is no such occurrence
	 */
	public int lastIndexOf(String whereStr, String whatStr);

	/**
	 * Returns the index within this string of the last occurrence of the specified substring, starting at the
	 * specified index.
	 * If it is a zero-length string or the specified substring is a zero-length string, then this
	 * returns -1.
	 * 
	 * @param whereStr The string to search in.
	 * @param whatStr The string to search for.
	 * @param startIndex The index from which to start the search.
	 * @return The index of the last occurrence of the specified substring, starting at the specified index; -1 if there is no such occurrence
	 */
	public int lastIndexOf(String whereStr, String whatStr, int startIndex);
}
