/*
 * Walks the column list that DatabaseMetaData.getColumns reports for one table and exposes one
 * column at a time through the ColumnsMetaData interface. The constructor takes a pooled
 * connection and opens the result set. Each next() copies one row into the current-column fields
 * that every getter reads. The connection stays held until the rows run out or close() is called;
 * both paths go through doClose, which returns the connection to the pool only once.
 */
package com.torvevia.datafederator.wrappers.Jdbc;

import com.torvevia.datafederator.spi.wrapper.ColumnsMetaData;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;
import com.torvevia.datafederator.wrappers.Common.Databases.DatabaseHelper;
import com.sap.tracelog.TraceLog;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

/**
 * Enumerates the columns of a JDBC table.
 * 
 */
public class JdbcColumnsMetaData implements ColumnsMetaData {
	/**
	 * Length of a timestamp without fractional seconds; getColumnSize adds the separator and the
	 * scale to it.
	 */
	private static final int TIMESTAMP_DEFAULT_COLUMN_SIZE = 19;
	/**
	 * These are 1-based column positions in the getColumns result; NUM_PREC_RADIX is the position
	 * of the radix column, not a radix value.
	 */
	private static final int COLUMN_SIZE_INDEX = 7;
	private static final int DECIMAL_DIGITS_INDEX = 9;
	private static final int NUM_PREC_RADIX = 10;
	private static final int DATA_TYPE_INDEX = 5;
	private static final int COLUMN_NAME_INDEX = 4;
	private static final int TYPE_NAME_INDEX = 6;
	private static final int NULLABLE_INDEX = 11;
	private static final int REMARKS_INDEX = 12;

	public JdbcColumnsMetaData(JdbcWrapperConnection jdbcWrapperConnection, JdbcWrapperParameters jdbcWrapperParameters, JdbcWrapperMetaData jdbcWrapperMetaData, DatabaseTableName databaseTableName) throws JdbcWrapperException {
		this.castedTypes = jdbcWrapperParameters.getCastedTypes();
		this.databaseTableName = databaseTableName;
		trimTrailingSpaces = jdbcWrapperParameters.getTrimTrailingSpaces();
		databaseCode = jdbcWrapperParameters.getDatabaseCode();
		columnsInputStatus = jdbcWrapperParameters.getInputStatus(databaseTableName);
		if (TraceLog.S.wouldTrace()) {
			TraceLog.S("Getting columns for " + databaseTableName);
		}
		jdbcConnectionPool = jdbcWrapperConnection.getConnectionPool();
		// The connection belongs to this object until doClose releases it; if the metadata call
		// below fails, releaseOnError hands it back before the exception propagates.
		connection = jdbcConnectionPool.acquire();
		try {
			DatabaseMetaData dmd = connection.getMetaData();
			// getColumns takes search patterns, so the schema and table names are escaped
			String escapedSchema = jdbcWrapperConnection.escapeSearchString(databaseTableName.getSchema());
			String escapedTable = jdbcWrapperConnection.escapeSearchString(databaseTableName.getTable());
			// A null column pattern leaves names unfiltered, so every column of the table is
			// returned.
			rs = dmd.getColumns(databaseTableName.getCatalog(), escapedSchema, escapedTable, null);
		} catch (SQLException e) {
			jdbcConnectionPool.releaseOnError(connection, e);
			throw JdbcWrapperExceptionHelper.reportedSQLException(e);
		}
		columnCount = 0;

	}

	@Override
	public boolean next() throws JdbcWrapperException {
		try {
			boolean hasMore = rs.next();
			if (hasMore) {
				// Counts the rows read so far.
				columnCount++;
				cName = rs.getString(COLUMN_NAME_INDEX);
				if (cName != null && trimTrailingSpaces) {
					cName = cName.trim();
				}
				// wasNull refers to the name read just above, so a null name becomes the empty
				// string; the trim is skipped for null.
				if (rs.wasNull()) {
					cName = "";
				}
				cDescription = rs.getString(REMARKS_INDEX);// get the description of the column
				if (cDescription != null && trimTrailingSpaces) {
					cDescription = cDescription.trim();
				}
				cDataType = rs.getInt(DATA_TYPE_INDEX);
				if (rs.wasNull()) {
					// no data type reported by the driver
					cDataType = -1;
				}
				cTypeName = rs.getString(TYPE_NAME_INDEX);

				if (cTypeName != null && trimTrailingSpaces) {
					cTypeName = cTypeName.trim();
				}
				// Each numeric field is set to -1 when the driver reports SQL NULL, because getInt
				// alone would return 0.
				cSize = rs.getInt(COLUMN_SIZE_INDEX);
				if (rs.wasNull()) {
					// no size reported by the driver
					cSize = -1;
				}
				// The driver's own size and scale are kept for the getSource getters, because the
				// radix-2 step below may change cSize and cDecimalDigits.
				cSourceSize = cSize;
				cDecimalDigits = rs.getInt(DECIMAL_DIGITS_INDEX);
				if (rs.wasNull()) {
					// no scale reported by the driver
					cDecimalDigits = -1;
				}
				cSourceDecimalDigits = cDecimalDigits;

				cnumPrecRadix = rs.getInt(NUM_PREC_RADIX);
				if (rs.wasNull()) {
					// no radix reported by the driver
					cnumPrecRadix = -1; 
				}

				// With radix 2 the size counts bits and is rounded up to groups of eight, so 12
				// becomes ceil(12/8.0) = 2; a scale of -1 stays -1.
				if (cnumPrecRadix == 2 && cSize != -1) {
					// replace size and scale if we have binary datatypes
					cSize = (int) Math.ceil(cSize / 8.0);
					if (cDecimalDigits != -1) {
						cDecimalDigits = (int) Math.ceil(cDecimalDigits / 8.0);
					}
				}
				if (databaseCode == DatabaseHelper.DATABASE_SAS) {
					// columns of this database are always reported as nullable
					cNullable = DatabaseMetaData.columnNullable;
				}else{
					cNullable = rs.getInt(NULLABLE_INDEX);
				}

			} else {
				// Reaching the end closes the result set and returns the connection, so a later
				// close() only logs that it is already closed.
				doClose();
			}

			return hasMore;
		} catch (SQLException e) {
			// Unlike the constructor, an error here is only reported to the pool; the connection
			// stays held until doClose.
			jdbcConnectionPool.reportError(connection, e);
			throw JdbcWrapperExceptionHelper.reportedSQLException(e);
		}

	}

	@Override
	public void close() {
		doClose();
	}

	@Override
	public int getColumnType() throws JdbcWrapperException {
		// The type is computed again from the current row on every call, and getColumnSize and
		// getColumnScale also call this, so the NULL-type trace can appear several times for one
		// column.
		int lsType = JdbcHelper.toWrapperType(cTypeName, cDataType, cSize, cDecimalDigits, castedTypes);
		if (TraceLog.S.wouldTrace() && lsType == WrapperTypes.NULL) {
			TraceLog.S("Table " + databaseTableName + 
					": column " + getColumnName() +
					" with database type " + cTypeName + " is bound to type NULL");
		}
		return lsType;
	}

	@Override
	public String getColumnName() throws JdbcWrapperException {
		return cName;
	}

	@Override
	public String getColumnDescription() throws WrapperException {
		return cDescription;
	}

	@Override
	public int getColumnSize() throws JdbcWrapperException {
		switch (getColumnType()) {
		case WrapperTypes.TIMESTAMP:
			// A timestamp with scale 3 gives 19 + 1 + 3 = 23.
			if (cDecimalDigits > 0) {
				return TIMESTAMP_DEFAULT_COLUMN_SIZE + 1 + getColumnScale(); // the "+ 1" is the fraction separator '.'
			}
			return TIMESTAMP_DEFAULT_COLUMN_SIZE;
		default:
			return cSize;
		}
	}

	@Override
	public int getColumnScale() throws JdbcWrapperException {
		switch (getColumnType()) {
			case WrapperTypes.TIMESTAMP:
				// timestamp without a reported scale gets scale 0
				if(cDecimalDigits == -1) {
					return 0;
				}
				break;
		}
		
		// Types other than timestamp return cDecimalDigits as it is, including -1 when no scale
		// was reported.
		return cDecimalDigits;
	}

	@Override
	public boolean getIsNullable() throws JdbcWrapperException {
		// Both columnNullable and columnNullableUnknown count as nullable.
		return cNullable != DatabaseMetaData.columnNoNulls;
	}

	@Override
	public int getInputStatus() throws WrapperException {
		// Statuses are looked up by the current column name, after any trimming; a null map or an
		// unlisted name yields INPUT_COLUMN_NONE.
		if (columnsInputStatus != null) {
			Integer inputStatusAsInteger = columnsInputStatus.get(cName);
			if (inputStatusAsInteger != null) {
				return inputStatusAsInteger.intValue();
			}
		}
		return INPUT_COLUMN_NONE;
	}

	/**
	 * Release the connection if it was not yet released, close the resultset<br>
	 * May be called more than once.
	 */
	private void doClose() {
		if (isClosed) {
			TraceLog.S("Already closed");
			return;
		}

		TraceLog.S("Closing the jdbc ResultSet");
		if (rs != null) {
			try {
				rs.close();
				rs = null;
			} catch (SQLException e) {
				// ignored
			}
		}

		if (connection != null) {
			// The connection is released even when closing the result set threw, because that
			// exception is swallowed above.
			jdbcConnectionPool.release(connection);
			connection = null;
		}

		isClosed = true;
	}

	@Override
	public int getSourceColumnType() throws WrapperException {
		return cDataType;
	}

	@Override
	public String getSourceColumnTypeName() throws WrapperException {
		return cTypeName;
	}

	@Override
	public int getSourceColumnSize() throws WrapperException {
		return cSourceSize;
	}

	@Override
	public int getSourceColumnScale() throws WrapperException {
		return cSourceDecimalDigits;
	}

	/* --------------- Attributes of this ColumnsMetaData --------------- */
	private JdbcConnectionPool jdbcConnectionPool;
	private Connection connection;
	private boolean isClosed = false;

	private ResultSet rs;

	private int columnCount;

	/**
	 * Passed unchanged to JdbcHelper.toWrapperType when the current column's type is mapped.
	 */
	private Map castedTypes;

	// Name of the table for which we have to get the columns list
	private DatabaseTableName databaseTableName;

	/* --------------- Current column description --------------- */

	private String cName;
	private String cDescription;
	private int cDataType;
	private String cTypeName;
	private int cSize;
	private int cSourceSize;
	private int cDecimalDigits;
	private int cSourceDecimalDigits;
	private int cnumPrecRadix;
	/**
	 * Holds the driver's NULLABLE value, or columnNullable when the database code is DATABASE_SAS.
	 */
	private int cNullable;

	// Whether to trim trailing spaces
	private boolean trimTrailingSpaces = false;

	// code identifying the database
	private int databaseCode;

	// Input status per column name
	private Map<String, Integer> columnsInputStatus;

}
