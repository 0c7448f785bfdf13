package com.torvevia.datafederator.server.util.collate;

import com.torvevia.datafederator.common.i18n.LocaleHelper;

import java.util.Locale;

/**
 * A collation for strings that uses Java collation for comparing strings based on lexicographic ordering of their 
 * char values. For more use linguistic collation, with equivalent locale. 
 */
public class LocaleCollation implements Collation
{		
	/**
	 * The locale associated with this collation, non null object.
	 */
	private Locale locale = null;
    		
	/**
	 * A string representing the locale in the format: LL_CC
	 */
	private String localeParameter;

    /**
     * Create a new java collation for strings
     * @param locale A java based locale, non null
     */
	public LocaleCollation(Locale locale)
	{
	    this.locale = locale;
	    // The parameter is the LocaleHelper code for the locale and is used for equals and
	    // hashCode.
	    localeParameter = LocaleHelper.getLocaleCode(locale);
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
		return false;
	}
	
	public boolean isCaseSensitive()
	{
		return false;
	}
	
	public String getCollationParameter()
	{
		return localeParameter;
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object obj)
	{
		if (obj instanceof LocaleCollation && localeParameter.equals(((LocaleCollation) obj).localeParameter))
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
		return localeParameter.hashCode();
	}

	/* (non-Javadoc)
	 * @see com.torvevia.datafederator.server.util.collate.Collation#compare(java.lang.String, java.lang.String)
	 */
	public int compare(String source, String target)
	{
	    // The comparison is by code unit and the locale is not used, even though sensitivity is
	    // reported as false.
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
