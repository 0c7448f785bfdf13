package com.torvevia.datafederator.server.util.collate;

import com.ibm.icu.text.CollationKey;
import com.ibm.icu.text.Collator;
import com.ibm.icu.text.RuleBasedCollator;
import com.ibm.icu.text.StringSearch;

import java.text.StringCharacterIterator;
import java.util.Locale;

/**
 * A linguistic collation for format 'LL_CC_[AI | AS]_[CI | CS]'<br>
 * LL_CC is the two letter language code and two letter country code<br>
 * [AI | AS] - means accent insensitive / accent sensitive<br>
 * [CI | CS] - means case insensitive / case sensitive<br>
 * Note that the order (AI | AS) is before (CI | CS)
 */
class LinguisticCollation implements Collation
{
	/**
	 * A collator; access is synchronized on it.
	 */
	private Collator collator = null;

	/**
	 * The locale associated with this collation, non null object
	 */
	private Locale locale = null;

	/**
	 * True if accent sensitive, false otherwise
	 */
	private boolean isAccentSensitive = false;

	/**
	 * True if case sensitive, false otherwise
	 */
	private boolean isCaseSensitive = false;

	/**
	 * A string representing the collation in the format:
	 * LL_CC[_AI | _AS][_CI | _CS]
	 */
	private String collationParameter;

	/**
	 * The locale must not be null, since getLanguage is called on it.
	 */
	protected LinguisticCollation(Locale locale, boolean isAccentSensitive, boolean isCaseSensitive)
	{
		this.locale = locale;
		this.isAccentSensitive = isAccentSensitive;
		this.isCaseSensitive = isCaseSensitive;

		String language = locale.getLanguage();
		String country = locale.getCountry();

		// Example: a French locale with accents and no case gives fr_FR_AS_CI, in the locale's own
		// case.
		StringBuilder collParam = new StringBuilder(language);
		collParam.append('_');
		collParam.append(country);

		if (isAccentSensitive)
		{
			collParam.append("_AS");
		}
		else
		{
			collParam.append("_AI");
		}

		if (isCaseSensitive)
		{
			collParam.append("_CS");
		}
		else
		{
			collParam.append("_CI");
		}

		collationParameter = collParam.toString();

		// Collator.getInstance returns a new instance, which is changed only here and then shared
		// under synchronized(collator).
		collator = Collator.getInstance(locale);
		if (!isAccentSensitive && !isCaseSensitive)
		{
			// Accent insensitive / case insensitive (base letters only)
			collator.setStrength(Collator.PRIMARY);
		}
		else if (isAccentSensitive && !isCaseSensitive)
		{
			// Accent sensitive / case insensitive
			collator.setStrength(Collator.SECONDARY); // ignore case but take accents into account
		}
		else if (!isAccentSensitive && isCaseSensitive)
		{
			// Accent insensitive / case sensitive
			collator.setStrength(Collator.PRIMARY); // base letters only
			((RuleBasedCollator) collator).setCaseLevel(true);
		}
		else
		{
			// Accent sensitive, case sensitive
			collator.setStrength(Collator.TERTIARY); // base letters, accents, case
		}
	}

	public Locale getLocale()
	{
		return locale;
	}

	public boolean isBinary()
	{
		return false;
	}

	public boolean isAccentSensitive()
	{
		return isAccentSensitive;
	}

	public boolean isCaseSensitive()
	{
		return isCaseSensitive;
	}

	public String getCollationParameter()
	{
		return collationParameter;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object obj)
	{
		// Collations are equal when their parameter strings are equal; the collator is not
		// compared.
		if (obj instanceof LinguisticCollation && collationParameter.equals(((LinguisticCollation) obj).collationParameter))
		{
			return true;
		}
		return false;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode()
	{
		return collationParameter.hashCode();
	}

	/* (non-Javadoc)
	 * @see com.torvevia.datafederator.server.util.collate.Collation#compare(java.lang.String, java.lang.String)
	 */
	public int compare(String source, String target)
	{
		if (source == null || target == null)
		{
			throw new NullPointerException("Internal Error: Invalid null arguments!");
		}

		// A Collator is not thread-safe, so every use is serialized on it.
		synchronized (collator)
		{
			return collator.compare(source, target);
		}
	}

	/* (non-Javadoc)
	 * @see com.torvevia.datafederator.server.util.collate.Collation#equals(java.lang.String, java.lang.String)
	 */
	public boolean equals(String source, String target)
	{
		if (source == null || target == null)
		{
			throw new NullPointerException("Internal Error: Invalid null arguments!");
		}

		synchronized (collator)
		{
			return collator.equals(source, target);
		}
	}

	/* (non-Javadoc)
	 * @see com.torvevia.datafederator.server.util.collate.Collation#hashCode(java.lang.String)
	 */
	public int hashCode(String str)
	{
		if (str == null)
		{
			throw new NullPointerException("Internal Error: Invalid null argument!");
		}

		CollationKey collationKey;
		synchronized (collator)
		{
			// Only building the key needs the lock; the key can be hashed afterwards without it.
			collationKey = collator.getCollationKey(str);
		}
		// The hash comes from the collation key, so strings that are equal under the collator's
		// strength hash the same.
		return collationKey.hashCode();
	}

	/* (non-Javadoc)
	 * @see com.torvevia.datafederator.server.util.collate.Collation#indexOf(java.lang.String, java.lang.String)
	 */
	public int indexOf(String whereStr, String whatStr)
	{
		if (whereStr == null || whatStr == null)
		{
			throw new NullPointerException("Internal Error: Invalid null arguments!");
		}

		// Empty strings give -1, as the interface says, whereas String.indexOf would give 0.
		if (whereStr.length() == 0 || whatStr.length() == 0)
		{
			return -1;
		}
		else
		{
			StringCharacterIterator target = new StringCharacterIterator(whereStr);
			int res;
			synchronized (collator)
			{
				// The StringSearch is built and used inside the lock because it uses the shared
				// collator.
				StringSearch ss = new StringSearch(whatStr, target, (RuleBasedCollator) collator);
	
				// get the index of the first occurrence,
				// if not present, 'first' will return DONE
				res = ss.first();
			}

			if (res == StringSearch.DONE)
			{
				return -1;
			}
			return res;
		}
	}

	/* (non-Javadoc)
	 * @see com.torvevia.datafederator.server.util.collate.Collation#indexOf(java.lang.String, java.lang.String, int)
	 */
	public int indexOf(String whereStr, String whatStr, int startIndex)
	{
		if (whereStr == null || whatStr == null)
		{
			throw new NullPointerException("Internal Error: Invalid null arguments!");
		}

		// A negative startIndex passes this check, and substring then throws.
		if (whereStr.length() == 0 || whatStr.length() == 0 || startIndex >= whereStr.length())
		{
			return -1;
		}
		else
		{
			StringCharacterIterator target = new StringCharacterIterator(whereStr.substring(startIndex));
			int res;
			synchronized (collator)
			{
				StringSearch ss = new StringSearch(whatStr, target, (RuleBasedCollator) collator);
	
				// get the index of the first occurrence,
				// if not present, 'first' will return DONE
				res = ss.first();
			}
			if (res == StringSearch.DONE)
			{
				return -1; // not found
			}
			// The match offset is relative to the substring; with startIndex 3 and a match at 2,
			// the result is 5.
			return res + startIndex;
		}
	}

	/* (non-Javadoc)
	 * @see com.torvevia.datafederator.server.util.collate.Collation#lastIndexOf(java.lang.String, java.lang.String)
	 */
	public int lastIndexOf(String whereStr, String whatStr)
	{
		if (whereStr == null || whatStr == null)
		{
			throw new NullPointerException("Internal Error: Invalid null arguments!");
		}

		if (whereStr.length() == 0 || whatStr.length() == 0)
		{
			return -1;
		}
		else
		{
			StringCharacterIterator target = new StringCharacterIterator(whereStr);
			int res;
			synchronized (collator)
			{
				StringSearch ss = new StringSearch(whatStr, target, (RuleBasedCollator) collator);
	
				// get the index of the last occurrence,
				// if not present, 'last' will return DONE
				res = ss.last();
			}
			if (res == StringSearch.DONE)
			{
				return -1;
			}
			return res;
		}
	}

	/* (non-Javadoc)
	 * @see com.torvevia.datafederator.server.util.collate.Collation#lastIndexOf(java.lang.String, java.lang.String, int)
	 */
	public int lastIndexOf(String whereStr, String whatStr, int startIndex)
	{
		if (whereStr == null || whatStr == null)
		{
			throw new NullPointerException("Internal Error: Invalid null arguments!");
		}

		if (whereStr.length() == 0 || whatStr.length() == 0 || startIndex >= whereStr.length())
		{
			return -1;
		}
		else
		{
			// The search covers only whereStr from startIndex onward, not the text before it as
			// String.lastIndexOf does.
			StringCharacterIterator target = new StringCharacterIterator(whereStr.substring(startIndex));
			int res;
			synchronized (collator)
			{
				StringSearch ss = new StringSearch(whatStr, target, (RuleBasedCollator) collator);
				// get the index of the last occurrence,
				// if not present, 'last' will return DONE
				res = ss.last();
			}
			if (res == StringSearch.DONE)
			{
				return -1; // not found
			}
			// The offset is moved back into whereStr's positions by adding startIndex.
			return res + startIndex;
		}
	}
}
