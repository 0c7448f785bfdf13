/*
 * Serves column metadata for SAS tables from a list already held in memory, with no call to the
 * driver. next() advances a cursor over the list and stores the current ColumnInfo, which every
 * getter then reads, so a getter is only meaningful after next() has returned true. close() drops
 * both the cursor and the current column.
 */
package com.torvevia.datafederator.wrappers.Jdbc;

import com.torvevia.datafederator.spi.wrapper.ColumnsMetaData;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.wrappers.Common.Databases.ColumnInfo;
import com.sap.tracelog.TraceLog;

import java.util.Iterator;
import java.util.List;

public class SASColumnsMetaData implements ColumnsMetaData
{
	private Iterator<ColumnInfo>	columnIterator;
	private ColumnInfo			columnInfo;

	public SASColumnsMetaData(List<ColumnInfo> columnList) throws JdbcWrapperException
	{
		if (TraceLog.S.wouldTrace())
			TraceLog.S("Returning SAS columns metadata from memory");
		// A null list leaves no iterator, so the first next() returns false and the cursor is
		// simply empty.
		columnIterator = null == columnList ? null : columnList.iterator();
	}

	public boolean next() throws JdbcWrapperException
	{
		// The null check also makes next() return false after close() has cleared the iterator.
		if ((null != columnIterator) && columnIterator.hasNext())
		{
			columnInfo = columnIterator.next();
			return true;
		}
		return false;
	}

	public void close()
	{
		columnIterator = null;
		columnInfo = null;
	}

	public int getColumnType() throws JdbcWrapperException
	{
		return columnInfo.getType();
	}

	public String getColumnName() throws JdbcWrapperException
	{
		return columnInfo.getName();
	}

	public String getColumnDescription() throws WrapperException
	{
		return columnInfo.getDescription();
	}

	public int getColumnSize() throws JdbcWrapperException
	{
		return columnInfo.getSize();
	}

	public boolean getIsNullable() throws JdbcWrapperException
	{
		return columnInfo.isNullable();
	}

	public int getColumnScale() throws WrapperException
	{
		return columnInfo.getScale();
	}

	public int getInputStatus() throws WrapperException
	{
		// Fixed for every column: none is reported as an input column, whatever the current
		// ColumnInfo holds.
		return INPUT_COLUMN_NONE;
	}

	public int getSourceColumnType() throws WrapperException
	{
		return columnInfo.getSourceType();
	}

	public String getSourceColumnTypeName() throws WrapperException
	{
		return columnInfo.getSourceTypeName();
	}

	public int getSourceColumnSize() throws WrapperException
	{
		return columnInfo.getSourceSize();
	}

	public int getSourceColumnScale() throws WrapperException
	{
		return columnInfo.getSourceScale();
	}
}
