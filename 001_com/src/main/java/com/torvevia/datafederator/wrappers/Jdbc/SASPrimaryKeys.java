/*
 * Presents one KeyInfo as a Keys cursor holding at most one primary key. The constructor decides
 * whether that row exists, next() yields it once, and the name and column getters read the stored
 * key.
 */
package com.torvevia.datafederator.wrappers.Jdbc;

import com.torvevia.datafederator.spi.wrapper.Keys;
import com.torvevia.datafederator.wrappers.Common.Databases.KeyInfo;
import com.sap.tracelog.TraceLog;

import java.util.List;

public class SASPrimaryKeys implements Keys
{
	private KeyInfo			keyInfo;
	private List				columns;
	private boolean			hasNext;

	SASPrimaryKeys(KeyInfo keyInfo) throws JdbcWrapperException
	{
		if (TraceLog.S.wouldTrace())
			TraceLog.S("Returning SAS primary keys metadata from memory");
		if (null == keyInfo)
		{
			this.hasNext = false;
		}
		else
		{
			this.hasNext = true;
			this.keyInfo = keyInfo;
			this.columns = keyInfo.getColumnNames();
		}
	}

	public String getColumnName(int index) throws JdbcWrapperException
	{
		// Indexes are 1-based, so index 1 reads list element 0.
		return (String) columns.get(index - 1);
	}

	public boolean isPrimary()
	{
		return true;
	}

	public String getName() throws JdbcWrapperException
	{
		return keyInfo.getKeyName();
	}

	public int getColumnCount()
	{
		return columns.size();
	}

	public boolean next() throws JdbcWrapperException
	{
		if (hasNext)
		{
			// Cleared so that the single key is returned only once; a null key gives no rows at
			// all.
			hasNext = false;
			return true;
		}
		return false;
	}

	public void close()
	{
		keyInfo = null;
		columns = null;
	}
}
