/*
 * Exposes the tables listed by the connection's metadata as a forward-only cursor. With no input
 * table, next() steps through every listed table. With one, the constructor scans the list for it
 * and next() then returns true at most once. Getters read the table that next() last reached.
 */
package com.torvevia.datafederator.wrappers.SapNWBI;

import com.torvevia.datafederator.spi.wrapper.TablesMetaData;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.wrappers.SapNWBI.JCOAccess.SapNWBITable;

import java.util.Iterator;

public class SapNWBITablesMetaData implements TablesMetaData {

	private Iterator<SapNWBITable> tables;
	private SapNWBITable currentTable;
	private String inputTable;
	private boolean findInputTable;

	
	public SapNWBITablesMetaData(SapNWBIWrapperConnection wrConnection, String table) throws WrapperException {

		inputTable = table;
		tables = wrConnection.getNWMetadata().listTables(wrConnection.getJCoDestination());
		if (this.inputTable != null)
		{
			this.findInputTable = false;
			while (tables.hasNext())
			{
				currentTable = tables.next();
				// Uses a case-sensitive match; the scan stops at the first hit.
				if (currentTable.getName().equals(this.inputTable))
				{
					this.findInputTable = true;
					break;
				}
			}
		}
    }
	
	public boolean next() throws WrapperException {
		if (inputTable == null)
		{
			if (tables.hasNext())
			{
				currentTable = tables.next();
				return true;
			}
			else
			{
				return false;
			}
		}
		else
		{
			if (findInputTable)
			{
				// Clearing the flag makes the following call return false, so the found table is
				// reported only once.
				findInputTable = false;
				return true;
			}
			else
			{
				return false;
			}
		}
	}

	public String getTableDescription() throws WrapperException {
		return currentTable.getDescription();
	}
	
	public String getCatalog() throws WrapperException {
		return null;
	}

	public String getSchema() throws WrapperException {
		return null;
	}

	public String getTable() throws WrapperException {
		return currentTable.getName();
	}

	public String getTableType() throws WrapperException {
		return currentTable.getType().name();
	}

	
	public void close() {
		// nothing to release
	}

	


}
