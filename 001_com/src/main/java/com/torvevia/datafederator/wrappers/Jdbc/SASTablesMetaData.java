/*
 * Walks a collection of TableInfo held in memory as a TablesMetaData cursor. next() stores the
 * current table, and the catalog, schema, table and type getters read its source-side names, so
 * they need a prior next() that returned true. close() drops the iterator and the current entry.
 */
package com.torvevia.datafederator.wrappers.Jdbc;

import com.torvevia.datafederator.spi.wrapper.TablesMetaData;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.wrappers.Common.Databases.TableInfo;
import com.sap.tracelog.TraceLog;

import java.util.Collection;
import java.util.Iterator;

class SASTablesMetaData implements TablesMetaData
{
	private Iterator<TableInfo> tablesIterator;
	/**
	 * getTableDescription returns this for every table and does not read the current TableInfo.
	 */
	private static final String DEFAULT_DESCRIPTION = "";
	private TableInfo tableInfo;

	SASTablesMetaData(Collection<TableInfo> tableInfoList) throws JdbcWrapperException
	{
		if (TraceLog.S.wouldTrace())
			TraceLog.S("Returning SAS tables metadata from memory");

		this.tablesIterator = tableInfoList.iterator();
	}

	public String getTableDescription() throws WrapperException
	{
		return DEFAULT_DESCRIPTION;
	}

	public boolean next() throws JdbcWrapperException
	{
		if (tablesIterator.hasNext())
		{
			tableInfo = tablesIterator.next();
			return true;
		}
		return false;
	}

	public void close()
	{
		tableInfo = null;
		tablesIterator = null;
	}

	public String getCatalog() throws WrapperException
	{
		return tableInfo.getSourceCatalog();
	}

	public String getSchema() throws WrapperException
	{
		return tableInfo.getSourceSchema();
	}

	public String getTable() throws WrapperException
	{
		return tableInfo.getSourceTable();
	}

	public String getTableType() throws WrapperException
	{
		return tableInfo.getSourceTableType();
	}
}
