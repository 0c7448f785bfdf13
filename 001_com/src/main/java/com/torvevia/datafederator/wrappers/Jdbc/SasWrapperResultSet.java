/*
 * Adapts a SAS JDBC result set so that blank text reads as SQL NULL. getString strips trailing
 * spaces, while the date, time and timestamp getters read the column as text, trim it and parse
 * it. When the trimmed text is empty they return null and set forceWasNull, which wasNull reports
 * ahead of the underlying result set. Each getter overridden here clears that flag first, so
 * wasNull reflects the most recent of these calls. Warnings are never returned.
 */
package com.torvevia.datafederator.wrappers.Jdbc;

import com.torvevia.datafederator.spi.wrapper.WrapperWarning;

import static com.sap.tracelog.TraceLog.S;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;

/******************************************************************************************/
/*                              SAS JDBC Wrapper ResultSet Implementation                 */
/******************************************************************************************/
public class SasWrapperResultSet extends JdbcWrapperResultSet {
	
	/*
	 ********************************************************************
	 *	Constructor and setup																*
	 ********************************************************************
	 */

	protected boolean forceWasNull = false;
	
     SasWrapperResultSet(Statement newStatement, ResultSet newResultSet, JdbcWrapperParameters newParameters) {
        super(newStatement, newResultSet, newParameters);
    }
	
	/*
	 ********************************************************************
	 *	Data retrieval																		*
	 ********************************************************************
	 */
	
    @Override
    public boolean wasNull() throws JdbcWrapperException {
        // The flag is checked first because the underlying result set would report false for a
        // blank value that is not SQL NULL.
        if (forceWasNull) {
            return true;
        }
        
        return super.wasNull();
    }
    
    @Override
    public InputStream getBinaryStream(int columnIndex) throws JdbcWrapperException {
        // Cleared on entry so that a blank value read earlier does not make this column look null.
        forceWasNull = false;
        
        return super.getBinaryStream(columnIndex);
    }
    
    @Override
    public Blob getBlob(int columnIndex) throws JdbcWrapperException {
        forceWasNull = false;
        
        return super.getBlob(columnIndex);
    }
    
	@Override
    public String getString(int columnIndex) throws JdbcWrapperException 
	{	
		forceWasNull = false;
		String str = super.getString(columnIndex);
		
		if (str == null) return null;
		
		// Strips only trailing ' ' characters and keeps leading spaces and tabs: "  AB  " becomes
		// "  AB".
		String result = rTrim(str);
		
		if (result.length() == 0)
		{
		    if (S.wouldTrace())
		    {
		        S("Found an empty or blank string. Enforcing wasNull() to true");
		    }
		    
		    // Setting the flag makes a later wasNull return true even though the database value
		    // was not SQL NULL.
		    forceWasNull = true;
			return null;  
		}
		
		return result;
	}
	
	@Override
    public boolean getBoolean(int columnIndex) throws JdbcWrapperException {
        forceWasNull = false;
        
        return super.getBoolean(columnIndex);
    }
    
	@Override
    public int getInt(int columnIndex) throws JdbcWrapperException {
        forceWasNull = false;
        
        return super.getInt(columnIndex);
    }
    
	@Override
    public double getDouble(int columnIndex) throws JdbcWrapperException {
        forceWasNull = false;
        
        return super.getDouble(columnIndex);
    }
	
	@Override
    public BigDecimal getBigDecimal(int columnIndex) throws JdbcWrapperException {
        forceWasNull = false;
        
        return super.getBigDecimal(columnIndex);
    }
	
	@Override
    public Timestamp getTimestamp(int columnIndex) throws JdbcWrapperException 
	{
		forceWasNull = false;
		// Reads the column through super.getString and parses the text; trim strips both ends and
		// any character up to U+0020.
		String str = super.getString(columnIndex);
		
		if (str == null) return null;
		
		String result = str.trim();
		
		if (result.length() == 0)
		{
		    if (S.wouldTrace())
		    {
		        S("Found an empty or blank string. Enforcing wasNull() to true");
		    }
		    
		    forceWasNull = true;
			return null;
		}

		Timestamp r;
        try
        {
            // Timestamp.valueOf accepts "yyyy-[m]m-[d]d hh:mm:ss[.f...]"; other text ends in
            // invalidTimestampValue carrying the trimmed text.
            r = Timestamp.valueOf(result);
        }
        catch (IllegalArgumentException e)
        {
            throw JdbcWrapperExceptionHelper.invalidTimestampValue(result);
        }
        
        return r;
	}

	@Override
    public Date getDate(int columnIndex) throws JdbcWrapperException 
	{
		forceWasNull = false;
		String str = super.getString(columnIndex);
		
		if (str == null) return null;
		
		String result = str.trim();
		
		if (result.length() == 0)
		{
		    if (S.wouldTrace())
		    {
		        S("Found an empty or blank string. Enforcing wasNull() to true");
		    }
		    
		    forceWasNull = true;
			return null;
		}
		
        Date r;
        try
        {
            // Date.valueOf accepts "yyyy-[m]m-[d]d"; other text is reported through
            // invalidDateValue.
            r = Date.valueOf(result);
        }
        catch (IllegalArgumentException e)
        {
            throw JdbcWrapperExceptionHelper.invalidDateValue(result);
        }
        
		return r;
	}
	
	@Override
    public Time getTime(int columnIndex) throws JdbcWrapperException 
	{
		forceWasNull = false;
		String str = super.getString(columnIndex);
		
		if (str == null) return null;
		
		String result = str.trim();
		
		if (result.length() == 0)
		{
		    if (S.wouldTrace())
		    {
		        S("Found an empty or blank string. Enforcing wasNull() to true");
		    }
		    
            forceWasNull = true;
            return null;
		}
		
        Time r;
        try
        {
            // Time.valueOf accepts "hh:mm:ss"; other text is reported through invalidTimeValue.
            r = Time.valueOf(result);
        }
        catch (IllegalArgumentException e)
        {
            throw JdbcWrapperExceptionHelper.invalidTimeValue(result);
        }
        
		return r;
	}
    
	@Override
	public WrapperWarning getWarnings() throws JdbcWrapperException {
	    // Returns null for every call.
	    return null;
	}
	
	private static final String rTrim(String str) 
	{
		int index;
		// Walks back from the last character while it is a space; index ends on the last
		// non-space, or -1 if all are spaces. For "AB  ", indexes 3 and 2 are spaces and the loop
		// stops at 1, giving "AB"; "   " gives "".
		for (index = str.length() - 1; index >= 0 && str.charAt(index) == ' '; index --);
		// Returns the same instance when nothing trails, so no substring is made.
		if (index == str.length() - 1) return str;	//No trailing space
		return str.substring(0, index + 1);	//There is at least one trailing space to remove
	}
}
