/*
 * Holds SAS table, column and key metadata as three maps that are set together in one call, so
 * readers see them as one set. The maps are kept as the references passed in, and isEmpty reports
 * whether setMetaData has been called at all.
 */
package com.torvevia.datafederator.wrappers.Jdbc;

import com.torvevia.datafederator.wrappers.Common.Databases.ColumnInfo;
import com.torvevia.datafederator.wrappers.Common.Databases.KeyInfo;
import com.torvevia.datafederator.wrappers.Common.Databases.TableInfo;

import java.util.List;
import java.util.Map;

public class SASMetaDataHolder
{
	private Map<String, Map<String, TableInfo>>	schemaTablesMap		= null;
	private Map<String, List<ColumnInfo>>		columnsMap			= null;
	private Map<String, KeyInfo>				keysMap				= null;
	/**
	 * Starts true and turns false on the first setMetaData call, even if the maps passed are null.
	 */
	private boolean						empty				= true;

	public void setMetaData(Map<String, Map<String, TableInfo>> schemaTablesMap, Map<String, List<ColumnInfo>> columnsMap, Map<String, KeyInfo> keysMap)
	{
		this.schemaTablesMap = schemaTablesMap;
		this.columnsMap = columnsMap;
		this.keysMap = keysMap;
		empty = false;
	}

	public Map<String, Map<String, TableInfo>> getTablesMap()
	{
		return schemaTablesMap;
	}

	public Map<String, List<ColumnInfo>> getColumnsMap()
	{
		return columnsMap;
	}

	public Map<String, KeyInfo> getKeysMap()
	{
		return keysMap;
	}

	public boolean isEmpty()
	{
		return empty;
	}
}
