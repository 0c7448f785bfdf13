package com.torvevia.datafederator.server.util.collate;

import java.util.Locale;

/**
 * A collation for strings that enforces a binary collation.
 */
class BinaryCollation implements Collation
{
	/**
	 * Built only through CollationFactory or elsewhere in this package.
	 */
	protected BinaryCollation()
	{
	}

	/* (non-Javadoc)
	 * @see com.torvevia.datafederator.server.util.collate.Collation#getLocale()
	 */
	public Locale getLocale()
	{
		// A binary collation has no locale, so callers must handle a null return.
		return null;
	}

	/* (non-Javadoc)
	 * @see com.torvevia.datafederator.server.util.collate.Collation#isBinary()
	 */
	public boolean isBinary()
	{
		return true;
	}

	/* (non-Javadoc)
	 * @see com.torvevia.datafederator.server.util.collate.Collation#isAccentSensitive()
	 */
	public boolean isAccentSensitive()
	{
		return false;
	}

	/* (non-Javadoc)
	 * @see com.torvevia.datafederator.server.util.collate.Collation#isCaseSensitive()
	 */
	public boolean isCaseSensitive()
	{
		return false;
	}

	/* (non-Javadoc)
	 * @see com.torvevia.datafederator.server.util.collate.Collation#getCollationParameter()
	 */
	public String getCollationParameter()
	{
		return CollationFactory.BINARY_COLLATION_PARAMETER;
	}

	/* (non-Javadoc)
	 * @see com.torvevia.datafederator.server.util.collate.Collation#equals(java.lang.Object)
	 */
	public boolean equals(Object obj)
	{
		// Any two binary collations are equal, as they have no state.
		if (obj instanceof BinaryCollation)
		{
			return true;
		}
		return false;
	}

	/* (non-Javadoc)
	 * @see com.torvevia.datafederator.server.util.collate.Collation#hashCode()
	 */
	public int hashCode()
	{
		// This matches equals, since every instance gives the same hash.
		return CollationFactory.BINARY_COLLATION_PARAMETER.hashCode();
	}

	/* (non-Javadoc)
	 * @see com.torvevia.datafederator.server.util.collate.Collation#compare(java.lang.String, java.lang.String)
	 */
	public int compare(String source, String target)
	{
		// This is a plain UTF-16 code-unit comparison, so it is case and accent sensitive even
		// though isCaseSensitive and isAccentSensitive report false.
		return source.compareTo(target);
	}

	/* (non-Javadoc)
	 * @see com.torvevia.datafederator.server.util.collate.Collation#equals(java.lang.String, java.lang.String)
	 */
	public boolean equals(String source, String target)
	{
		return source.equals(target);
	}

	/* (non-Javadoc)
	 * @see com.torvevia.datafederator.server.util.collate.Collation#hashCode(java.lang.String)
	 */
	public int hashCode(String str)
	{
		return str.hashCode();
	}

	/* (non-Javadoc)
	 * @see com.torvevia.datafederator.server.util.collate.Collation#indexOf(java.lang.String, java.lang.String)
	 */
	public int indexOf(String whereStr, String whatStr)
	{
		// An empty whatStr returns 0 here, not the -1 the interface describes.
		return whereStr.indexOf(whatStr);
	}

	/* (non-Javadoc)
	 * @see com.torvevia.datafederator.server.util.collate.Collation#indexOf(java.lang.String, java.lang.String, int)
	 */
	public int indexOf(String whereStr, String whatStr, int startIndex)
	{
		return whereStr.indexOf(whatStr, startIndex);
	}

	/* (non-Javadoc)
	 * @see com.torvevia.datafederator.server.util.collate.Collation#lastIndexOf(java.lang.String, java.lang.String)
	 */
	public int lastIndexOf(String whereStr, String whatStr)
	{
		return whereStr.lastIndexOf(whatStr);
	}

	/* (non-Javadoc)
	 * @see com.torvevia.datafederator.server.util.collate.Collation#lastIndexOf(java.lang.String, java.lang.String, int)
	 */
	public int lastIndexOf(String whereStr, String whatStr, int startIndex)
	{
		return whereStr.lastIndexOf(whatStr, startIndex);
	}

}
