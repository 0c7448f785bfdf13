/*
 * Presents the columns of one table from the Connection Server dictionary as a forward-only
 * cursor. The constructor asks the dictionary for the table's column set and reads the size caps
 * from the wrapper configuration. next() moves to the next column and caches it and its SQL type.
 * The getters read that cached column, so each of them needs a next() that returned true. close()
 * releases the column set and the dictionary.
 */
package com.torvevia.datafederator.wrappers.ConnectionServer;

import com.torvevia.connectionserver.ColumnInfo;
import com.torvevia.connectionserver.ColumnSet;
import com.torvevia.connectionserver.Dictionary;
import com.torvevia.connectionserver.SQLType;
import com.torvevia.connectionserver.Table;
import com.torvevia.datafederator.spi.wrapper.ColumnsMetaData;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.sap.connectivity.foundation.api.CSException;

import java.util.Iterator;

/**
 * Implementation of ColumnsMetaData class to access Connection Server dictionary.
 */
class CSColumnsMetaData implements ColumnsMetaData {
	private Dictionary dictionary;
	private ColumnSet columns;
	private Iterator<ColumnInfo> it;
	private ColumnInfo currentColumn;
	/**
	 * Cap on reported LONGVARCHAR sizes, always applied by getColumnSize.
	 */
	private int longVarCharMaxSize;
	/**
	 * Cap on reported VARCHAR sizes; null means VARCHAR sizes are reported unchanged.
	 */
	private Integer varCharMaxSize;
	/**
	 * Type of the current column, set by next() and read by getColumnType, getColumnSize and
	 * getSourceColumnType.
	 */
	private SQLType sqlType;

	/**
	 * Build a <code>CSColumnsMetaData</code> instance.
	 * @param dictionary Connection Server dictionary to use
	 * @param configuration wrapper configuration
	 * @param tableDescriptor table whose columns are read
	 * @throws WrapperException 
	 */
	public CSColumnsMetaData(final Dictionary dictionary, final CSWrapperParameters configuration, final Table tableDescriptor)
	throws WrapperException {
		try {			
			this.dictionary = dictionary;
			ColumnSet columnSet = dictionary.Columns(tableDescriptor);			
			this.columns = columnSet;
			this.it = columns.iterator();
			// Get from project wrapper configuration the maximum LONGVARCHAR and VARCHAR sizes
			longVarCharMaxSize = configuration.getLongVarCharMaxSize();			
			varCharMaxSize = configuration.getVarCharMaxSize();
			
		} catch (CSException e) {
			// The constructor throws here, so the caller never gets an instance to close; the
			// dictionary is closed now instead.
			if (dictionary != null) dictionary.close();
			throw CSWrapperException.reportedCSException(e);		
		}
	}

	@Override
	public boolean next() throws WrapperException {
		// At the end this returns false and leaves the previous column and type cached.
		boolean hasNext = this.it.hasNext();
		if (hasNext) {
			this.currentColumn = it.next();
			sqlType = currentColumn.DataType();
		}
		return hasNext;
	}

	@Override
	public int getColumnType() throws WrapperException {
		return CSHelper.convertCSSQLtoDF(sqlType);
	}

	@Override
	public String getColumnName() throws WrapperException {
		return this.currentColumn.Name();
	}

	@Override
	public String getColumnDescription() throws WrapperException {
		return this.currentColumn.Description();
	}

	@Override
	public int getColumnSize() throws WrapperException {
		
		// Example: a LONGVARCHAR of 100000 with a cap of 65536 gives 65536, and a VARCHAR of 4000
		// with a cap of 255 gives 255. With a null VARCHAR cap, 4000 stays 4000, and so does any
		// size at or below the cap.
		int size = (int) this.currentColumn.ColumnSize();	
		// Check if LONGVARCHAR column and use project property to limit to max LONGVARCHAR size
		if (sqlType == SQLType.SQL_LongVarChar && size > longVarCharMaxSize) {
			size = longVarCharMaxSize;
		}
			
		if (sqlType == SQLType.SQL_VarChar) { 
			
			boolean changeColumnSize = true;
			
			if (varCharMaxSize == null)
				changeColumnSize = false;
			else if (size <= varCharMaxSize)
				changeColumnSize = false;
			
			if (changeColumnSize) {
				size = varCharMaxSize;	
			}						
		}
		return size;
	}

	@Override
	public int getColumnScale() throws WrapperException {
		return this.currentColumn.DecimalDigits();
	}

	@Override
	public boolean getIsNullable() throws WrapperException {
		return this.currentColumn.Nullable();
	}

	@Override
	public int getInputStatus() throws WrapperException {
		// Any value other than MANDATORY or OPTIONAL maps to INPUT_COLUMN_NONE.
		switch (this.currentColumn.InputColumn()) {
		  case MANDATORY:  return INPUT_COLUMN_MANDATORY;		   
		  case OPTIONAL: return INPUT_COLUMN_OPTIONAL;			
		  default : return INPUT_COLUMN_NONE;
		}
		
		
	}

	@Override
	public int getSourceColumnType() throws WrapperException {
		// Use the JDBC type code
		return this.sqlType.JDBCType();
	}

	@Override
	public String getSourceColumnTypeName() throws WrapperException {
		return this.currentColumn.TypeName();
	}

	@Override
	public int getSourceColumnSize() throws WrapperException {
		// Raw size with neither cap applied, unlike getColumnSize.
		return (int)this.currentColumn.ColumnSize();
	}

	@Override
	public int getSourceColumnScale() throws WrapperException {
		return this.currentColumn.DecimalDigits();
	}

	@Override
	public void close() {
		// The fields are nulled below, so a second close() does nothing.
		if (this.dictionary != null) {
			try {
				// A failure closing the column set is ignored so that the dictionary is still
				// closed.
				columns.close();
			} catch (CSException e)
			{
			}
			this.dictionary.close();
			this.columns = null;
			this.dictionary = null;
			this.currentColumn = null;
			this.it = null;
		}
	}

}
