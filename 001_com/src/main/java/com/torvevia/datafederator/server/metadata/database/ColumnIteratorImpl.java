package com.torvevia.datafederator.server.metadata.database;

import com.torvevia.datafederator.server.core.WrapperReference;
import com.torvevia.datafederator.server.engine.QuerySession;
import com.torvevia.datafederator.server.engine.executor.connector.SourceMetadataConverter;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.metadata.ColumnIterator;
import com.torvevia.datafederator.server.metadata.DataType;
import com.torvevia.datafederator.server.metadata.InputStatus;
import com.torvevia.datafederator.server.metadata.MetaDataException;
import com.torvevia.datafederator.spi.wrapper.ColumnsMetaData;
import com.torvevia.datafederator.spi.wrapper.WrapperConnection;
import com.torvevia.datafederator.spi.wrapper.WrapperException;

import java.util.Iterator;
import java.util.TreeSet;

/**
 * Walks the tables chosen by the catalog, schema and table patterns and, for each one, loads its
 * columns that match the column pattern, handing them out one at a time in the order catalog,
 * schema, table, ordinal position.
 */
public class ColumnIteratorImpl implements ColumnIterator {

	private class Column implements Comparable<Column> {
		String catalogName;
		String schemaName;
		String tableName;
		String columnName;
		
		DataType dataType;
		int ordinalPosition;
		int size;
		int scale;
		InputStatus inputStatus;
		boolean isNullable;
		String description;
		
		String sourceCatalogName;
		String sourceSchemaName;
		String sourceTableName;
		String sourceColumnName;
        int sourceColumnType;
		int sourceColumnScale;
		int sourceColumnSize;
		String columnTypeName;
		
		//needed to make order by
		@Override
		public int compareTo(Column o) {
			// Comparison stops at the first field that differs. Two columns with the same catalog,
			// schema, table and ordinal count as equal, and the TreeSet keeps only the first of
			// them.
			int compare = catalogName.compareTo(o.catalogName);
			if (compare != 0) {
				return compare;
			}
			compare = schemaName.compareTo(o.schemaName);
			if (compare != 0) {
				return compare;
			}
			compare = tableName.compareTo(o.tableName);
			if (compare != 0) {
				return compare;
			}
			// The ordinal is the column's place among all columns the source returned, so the
			// TreeSet yields columns in source order even when the pattern skips some.
			compare = Integer.valueOf(ordinalPosition).compareTo(Integer.valueOf(o.ordinalPosition));
			return compare;
		}
	}
	
	private QuerySession session;
	
	private Pattern columnPattern;
	private Pattern tablePattern;
	private Pattern schemaPattern;
	private Pattern catalogPattern;
	
	private TableIteratorImpl tables;
	private Iterator<Column> columns;
	private Column currentColumn;
	
	/**
	 * Constructor
	 * 
	 * @param session the session of the user which execute the query
	 * @param catalogPattern pattern on found catalogs
	 * @param schemaPattern pattern on found schemas
	 * @param tablePattern pattern on found tables
	 * @param columnPattern pattern on found columns
	 * @throws MetaDataException a problem occurs while opening the table iterator
	 */
	public ColumnIteratorImpl(QuerySession session, Pattern catalogPattern, Pattern schemaPattern, Pattern tablePattern, Pattern columnPattern) throws MetaDataException {
		this.columnPattern = columnPattern;
		this.tablePattern = tablePattern;
		this.schemaPattern = schemaPattern;
		this.catalogPattern = catalogPattern;
		this.session = session;
		tables = new TableIteratorImpl(session, catalogPattern, schemaPattern, tablePattern);
	}
	
	/**
	 * Retrieve the next columns matching the constructor constraints
	 * If no more columns match, return false
	 */
	@Override
	public boolean next() throws MetaDataException {
		// Columns already loaded for the current table are used up before the table iterator is
		// moved on.
		if (columns != null && columns.hasNext()) {
			currentColumn = columns.next();
			return true;
		}
		
		// Tables whose columns all fail the pattern give an empty iterator and are skipped. After
		// close() sets tables to null, this loop ends at once and next() returns false.
		while (tables != null && tables.next()) {
			columns = getColumns();
			if (columns.hasNext()) {
				currentColumn = columns.next();
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns the catalog name
	 */
	@Override
	public String getCatalogName() {
		// This getter and the ones below read currentColumn, so they are only valid after next()
		// has returned true.
		return currentColumn.catalogName;
	}
	
	/**
	 * Returns the name of the column
	 */
	@Override
	public String getColumnName() {
		return currentColumn.columnName;
	}
	
	/**
	 * Returns the datatype of the column
	 */
	@Override
	public DataType getDataType() {
		return currentColumn.dataType;
	}
	
	/**
	 * Returns the description of the column
	 */
	@Override
	public String getDescription() {
		return currentColumn.description;
	}
	
	/**
	 * Returns the input status of the column
	 */
	@Override
	public InputStatus getInputStatus() {
		return currentColumn.inputStatus;
	}
	
	/**
	 * Return the ordinal position of column in its table
	 */
	@Override
	public int getOrdinalPosition() {
		return currentColumn.ordinalPosition;
	}
	
	/**
	 * Returns the number of fraction digits
	 */
	@Override
	public int getScale() {
		return currentColumn.scale;
	}
	
	/**
	 * Return the schema name of the column
	 */
	@Override
	public String getSchemaName() {
		return currentColumn.schemaName;
	}
	
	/**
	 * Return the size of the column
	 */
	@Override
	public int getSize() {
		return currentColumn.size;
	}
	
	/**
	 * Return the name of the table that holds the column
	 */
	@Override
	public String getTableName() {
		return currentColumn.tableName;
	}
	
	@Override
	public String getSourceCatalogName() {
		return currentColumn.sourceCatalogName;
	}

    @Override
    public String getSourceSchemaName() {
		return currentColumn.sourceSchemaName;
	}

    @Override
    public String getSourceTableName() {
		return currentColumn.sourceTableName;
	}

    @Override
    public String getSourceColumnName() {
		return currentColumn.sourceColumnName;
	}

	@Override
	public String getSouceColumnTypeName() {
		return currentColumn.columnTypeName;
	}
	
	@Override
	public int getSourceColumnSize() {
		return currentColumn.sourceColumnSize;
	}
	
	@Override
	public int getSourceColumnScale() {
		return currentColumn.sourceColumnScale;
	}
	
	@Override
	public int getSourceColumnType() {
		return currentColumn.sourceColumnType;
	}
	
	/**
	 * Return if column can be nullable
	 */
	@Override
	public boolean isNullable() {
		return currentColumn.isNullable;
	}
	
	/**
	 * Close the iterator
	 */
	@Override
	public void close() {
		// Only the table iterator is released here. Column rows are already copied into memory,
		// and the source cursor is closed inside getColumns.
		if (tables != null) {
			tables.close();
			tables = null;
		}
	}
	
	/**
	 * Retrieve the columns of the current table, ordered by position
	 */
	protected Iterator<Column> getColumns() throws MetaDataException {
		// The catalog name chooses which wrapper session is used, and it also names the source in
		// any wrapper error reported below.
		String catalogName = tables.getCatalogName();
		ColumnsMetaData cm = null;
		TreeSet<Column> columns = new TreeSet<Column>();
		try {
			WrapperConnection wc = session.getWrapperSession(catalogName)
					.getConnection();
			// The source is asked for the table by its source catalog, source schema and source
			// table names.
			cm = wc.getMetaData().getColumnsMetaData(
					tables.getSourceCatalogName(), tables.getSourceSchemaName(),
					tables.getSourceTableName());

			// Numbering starts at 1 and counts every source column, including ones the pattern
			// rejects. For example, with columns A, B, C and a pattern matching only C, C gets
			// ordinal 3.
			int ordinal = 1;
			while (cm.next()) {
				if (columnPattern.matches(cm.getColumnName())) {
					Column c = new Column();

					c.catalogName = tables.getCatalogName();
					c.schemaName = tables.getSchemaName();
					c.tableName = tables.getTableName();
					c.columnName = cm.getColumnName();

					c.dataType = SourceMetadataConverter.convertColumnDataType(cm.getColumnType());
					c.ordinalPosition = ordinal;
					c.scale = SourceMetadataConverter.convertColumnScale(cm.getColumnType(), cm.getColumnScale());
					c.size = SourceMetadataConverter.convertColumnSize(cm.getColumnType(), cm.getColumnSize());
					
					c.inputStatus = SourceMetadataConverter.convertInputStatus(cm.getInputStatus());

					c.isNullable = cm.getIsNullable();
					c.description = cm.getColumnDescription();

					c.sourceCatalogName = tables.getSourceCatalogName();
					c.sourceSchemaName = tables.getSourceSchemaName();
					c.sourceTableName = tables.getSourceTableName();
					c.sourceColumnName = cm.getColumnName();
					c.sourceColumnType = cm.getSourceColumnType();
					c.columnTypeName = cm.getSourceColumnTypeName();
					c.sourceColumnScale = cm.getSourceColumnScale();
					c.sourceColumnSize = cm.getSourceColumnSize();

					columns.add(c);
				}
				// The counter is outside the match test, so skipped columns still use up a
				// position.
				ordinal++;
			}

			// An exact column name that matches nothing in a table raises COLUMN_NOT_FOUND instead
			// of giving an empty result. This check runs for every table visited, so a table
			// without that column stops the whole iteration. Wildcard patterns just produce no
			// rows.
			if (columnPattern.getType() == com.torvevia.datafederator.server.metadata.database.Pattern.Type.EQUALITY
					&& columns.size() == 0) {
				throw new MetaDataException(MetaDataException.COMPONENT, "COLUMN_NOT_FOUND", catalogPattern, schemaPattern,
						tablePattern, columnPattern);
			}
		} catch (WrapperException we) {
			throw MetaDataException.reportedWrapperException(new WrapperReference(catalogName), we);
		} catch (LeSelectException lse) {
			throw MetaDataException.reportedLeSelectException(lse);
		} finally {
			// The source cursor is closed on every path, including the not-found error and wrapped
			// exceptions. Rows collected before a failure are discarded.
			if (cm != null) {
				cm.close();
			}
		}
		return columns.iterator();
	}
}
