/*
 * Contract for a parsed query whose parameters are set by index with a value and a type code, and
 * can be counted, checked for completeness and cleared.
 */
package com.torvevia.datafederator.server.engine;

import com.torvevia.datafederator.server.legacycore.LeSelectConversionException;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

/**
 * A parsed parameterized query.
 * 
 */
public interface ParsedParameterizedQuery
{
	public boolean areAllParametersSet();
	public void setParameter (int index, String value, int leSelectType) throws LeSelectConversionException, LeSelectException;
	public int getNumberOfParameters();
	public void clearParameters();
}
