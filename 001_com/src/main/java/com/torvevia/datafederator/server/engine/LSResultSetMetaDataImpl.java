/*
 * Presents a ResultType as result-set metadata. The column count is read once in the constructor.
 * Every per-column method takes a 1-based index, checks it against that count, then reads the
 * 0-based column from the ResultType. Many properties are fixed answers that ignore the column.
 * The type-dependent ones map wrapper type codes through LSJdbcHelper, and conversion errors are
 * rethrown as LSDriverException using the connection's locale.
 */
package com.torvevia.datafederator.server.engine;

import com.torvevia.datafederator.common.ExceptionHelper;
import com.torvevia.datafederator.common.api.LSDriverException;
import com.torvevia.datafederator.common.api.LSResultSetMetaData;
import com.torvevia.datafederator.server.api.ConnectionContext;
import com.torvevia.datafederator.server.legacycore.LSDriverExceptionHelper;
import com.torvevia.datafederator.server.legacycore.LSJdbcHelper;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.UnknownWrapperTypeException;
import com.torvevia.datafederator.server.util.jdbc.AbstractResultSetMetaData;
import com.torvevia.datafederator.server.util.jdbc.JdbcNotImplementedException;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;
import com.sap.tracelog.TraceLog;

import java.sql.SQLException;

/**
 * 
 * LSResultSetMetaData implementation.
 *
 */
public class LSResultSetMetaDataImpl extends AbstractResultSetMetaData implements LSResultSetMetaData {
	
	/**
	 * Source of all column descriptions; it is indexed from 0, so every method subtracts one from
	 * the caller's index before reading it.
	 */
	private ResultType resultType;
	/**
	 * Count taken from resultType in the constructor; every range check compares against this
	 * cached value and does not ask resultType again.
	 */
	private int columns;
	/**
	 * Read only for its locale, when a wrapper-type conversion error is turned into an
	 * LSDriverException.
	 */
	private ConnectionContext connectionContext;
	
	/**
	 * Constructor.
	 * 
	 * @param connectionContext the connection context
	 * @param resultType the result type
	 */
	public LSResultSetMetaDataImpl(ConnectionContext connectionContext, ResultType resultType){
		// A null resultType passes this concatenation as the text "null" and only fails at
		// getColumnCount below.
		TraceLog.S("Result type is " + resultType); //$NON-NLS-1$
		this.connectionContext = connectionContext;
		this.resultType = resultType;
		// Cached here so that getColumnCount and the range checks need no further calls into
		// resultType.
		columns = resultType.getColumnCount();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.torvevia.datafederator.common.api.LSResultSetMetaData#getColumnCount()
	 */
	@Override
	public int getColumnCount() throws LSDriverException {
		// Returns the cached value; with zero columns, every per-column method below throws for
		// any index.
		return columns;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.torvevia.datafederator.common.api.LSResultSetMetaData#isAutoIncrement(int)
	 */
	@Override
	public boolean isAutoIncrement(int column) throws LSDriverException {
		// Valid indices run from 1 to columns. With 3 columns, 1, 2 and 3 pass, while 0 and 4
		// throw before anything is read. The same check opens every per-column method.
		if (column < 1 || column > columns)
			throw new LSDriverException("Column out of range: " + column); //$NON-NLS-1$
		// Fixed answer for every valid column; the column's type is not consulted.
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.torvevia.datafederator.common.api.LSResultSetMetaData#isCaseSensitive(int)
	 */
	@Override
	public boolean isCaseSensitive(int column) throws LSDriverException {
		if (column < 1 || column > columns)
			throw new LSDriverException("Column out of range: " + column); //$NON-NLS-1$
		// Every valid column is reported case-sensitive, whatever its type.
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.torvevia.datafederator.common.api.LSResultSetMetaData#isSearchable(int)
	 */
	@Override
	public boolean isSearchable(int column) throws LSDriverException {
		if (column < 1 || column > columns)
			throw new LSDriverException("Column out of range: " + column); //$NON-NLS-1$
		// Every valid column is reported not searchable.
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.torvevia.datafederator.common.api.LSResultSetMetaData#isCurrency(int)
	 */
	@Override
	public boolean isCurrency(int column) throws LSDriverException {
		if (column < 1 || column > columns)
			throw new LSDriverException("Column out of range: " + column); //$NON-NLS-1$
		// Every valid column is reported as not a currency column.
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.torvevia.datafederator.common.api.LSResultSetMetaData#isNullable(int)
	 */
	@Override
	public int isNullable(int column) throws LSDriverException {
		if (column < 1 || column > columns)
			throw new LSDriverException("Column out of range: " + column); //$NON-NLS-1$
		// Nullability is always reported as unknown; resultType holds nothing that is read for it.
		return columnNullableUnknown;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.torvevia.datafederator.common.api.LSResultSetMetaData#isSigned(int)
	 */
	@Override
	public boolean isSigned(int column) throws LSDriverException {
		if (column < 1 || column > columns)
			throw new LSDriverException("Column out of range: " + column); //$NON-NLS-1$
		// The index shift maps the caller's column 1 to resultType index 0.
		int type = resultType.getColumnType(column-1);
		// wrapper type codes of the signed numeric types
		if (type==WrapperTypes.INTEGER || type==WrapperTypes.DOUBLE || type==WrapperTypes.DECIMAL)
			return true;
		// Every other type code, text and temporal types included, is reported unsigned.
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.torvevia.datafederator.common.api.LSResultSetMetaData#getColumnDisplaySize(int)
	 */
	@Override
	public int getColumnDisplaySize(int column) throws LSDriverException {
		if (column < 1 || column > columns)
			throw new LSDriverException("Column out of range: " + column); //$NON-NLS-1$
		// Returned exactly as resultType stores it, with no adjustment by type.
		return resultType.getColumnDisplaySize(column-1);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.torvevia.datafederator.common.api.LSResultSetMetaData#getPrecision(int)
	 */
	@Override
	public int getPrecision(int column) throws LSDriverException {
		if (column < 1 || column > columns)
			throw new LSDriverException("Column out of range: " + column); //$NON-NLS-1$
		// The type code decides where precision comes from.
		int type = resultType.getColumnType(column-1);
		// For TIME and TIMESTAMP, precision is derived by LSJdbcHelper from the type and the
		// column's stored scale. All other types return resultType's stored precision unchanged.
		if (type == WrapperTypes.TIMESTAMP || type == WrapperTypes.TIME)
			return LSJdbcHelper.wrapperTypePrecision(type, resultType.getScale(column-1));
		else
			return resultType.getPrecision(column-1);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.torvevia.datafederator.common.api.LSResultSetMetaData#getScale(int)
	 */
	@Override
	public int getScale(int column) throws LSDriverException {
		if (column < 1 || column > columns)
			throw new LSDriverException("Column out of range: " + column); //$NON-NLS-1$
		// Scale follows the same split as getPrecision.
		int type = resultType.getColumnType(column-1);
		// For TIME and TIMESTAMP, LSJdbcHelper turns the stored scale into the reported one; other
		// types report the stored scale as is.
		if (type == WrapperTypes.TIMESTAMP || type == WrapperTypes.TIME)
			return LSJdbcHelper.wrapperTypeScale(type, resultType.getScale(column-1));
		else
			return resultType.getScale(column-1);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.torvevia.datafederator.common.api.LSResultSetMetaData#getColumnLabel(int)
	 */
	@Override
	public String getColumnLabel(int column) throws LSDriverException {
		if (column < 1 || column > columns)
			throw new LSDriverException("Column out of range: " + column); //$NON-NLS-1$
		// Label and name come from the same resultType call, so getColumnLabel always equals
		// getColumnName.
		return resultType.getColumnName(column-1);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.torvevia.datafederator.common.api.LSResultSetMetaData#getColumnName(int)
	 */
	@Override
	public String getColumnName(int column) throws LSDriverException {
		if (column < 1 || column > columns)
			throw new LSDriverException("Column out of range: " + column); //$NON-NLS-1$
		return resultType.getColumnName(column-1);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.torvevia.datafederator.common.api.LSResultSetMetaData#getSchemaName(int)
	 */
	@Override
	public String getSchemaName(int column) throws LSDriverException {
		if (column < 1 || column > columns)
			throw new LSDriverException("Column out of range: " + column); //$NON-NLS-1$
		// If the column has no table, null is returned instead of dereferencing it; the table
		// lookup runs twice when it is present.
		return resultType.getColumnTable(column-1) != null ? resultType.getColumnTable(column-1).getSchema() : null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.torvevia.datafederator.common.api.LSResultSetMetaData#getTableName(int)
	 */
	@Override
	public String getTableName(int column) throws LSDriverException {
		if (column < 1 || column > columns)
			throw new LSDriverException("Column out of range: " + column); //$NON-NLS-1$
		// Same null rule as getSchemaName, reading the table part.
		return resultType.getColumnTable(column-1) != null ? resultType.getColumnTable(column-1).getTable() : null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.torvevia.datafederator.common.api.LSResultSetMetaData#getCatalogName(int)
	 */
	@Override
	public String getCatalogName(int column) throws LSDriverException {
		if (column < 1 || column > columns)
			throw new LSDriverException("Column out of range: " + column); //$NON-NLS-1$
		// Same null rule, reading the catalog part.
		return resultType.getColumnTable(column-1) != null ? resultType.getColumnTable(column-1).getCatalog() : null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.torvevia.datafederator.common.api.LSResultSetMetaData#getColumnType(int)
	 */
	@Override
	public int getColumnType(int column) throws LSDriverException {
		if (column < 1 || column > columns)
			throw new LSDriverException("Column out of range: " + column); //$NON-NLS-1$
		// Wrapper type code of the column; it must still be converted before callers see it.
		int type = resultType.getColumnType(column-1);
        try {
            // Converts the wrapper code to the driver's own type code.
            return LSJdbcHelper.wrapperTypeToLeSelectType(type);
        }
        catch (UnknownWrapperTypeException e) {
            // An unmapped wrapper code surfaces to the caller as LSDriverException, localized with
            // the connection's locale.
            throw LSDriverExceptionHelper.create(e, connectionContext.getLocale());
        }
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.torvevia.datafederator.common.api.LSResultSetMetaData#getColumnTypeName(int)
	 */
	@Override
	public String getColumnTypeName(int column) throws LSDriverException {
		if (column < 1 || column > columns)
			throw new LSDriverException("Column out of range: " + column); //$NON-NLS-1$
		// The name is found in two steps: wrapper code, then driver type code, then its name.
		int wrapperType = resultType.getColumnType(column-1);
        try {
            int leSelectType = LSJdbcHelper.wrapperTypeToLeSelectType(wrapperType);
            return LSJdbcHelper.leSelectTypeName(leSelectType);
        }
        catch (LeSelectException e) {
            // The catch covers any LeSelectException from either the conversion or the name
            // lookup.
            throw LSDriverExceptionHelper.create(e, connectionContext.getLocale());
        }
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.torvevia.datafederator.common.api.LSResultSetMetaData#isReadOnly(int)
	 */
	@Override
	public boolean isReadOnly(int column) throws LSDriverException {
		if (column < 1 || column > columns)
			throw new LSDriverException("Column out of range: " + column); //$NON-NLS-1$
		// Every valid column is reported read-only, matching isWritable and isDefinitelyWritable,
		// which both return false.
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.torvevia.datafederator.common.api.LSResultSetMetaData#isWritable(int)
	 */
	@Override
	public boolean isWritable(int column) throws LSDriverException {
		if (column < 1 || column > columns)
			throw new LSDriverException("Column out of range: " + column); //$NON-NLS-1$
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.torvevia.datafederator.common.api.LSResultSetMetaData#isDefinitelyWritable(int)
	 */
	@Override
	public boolean isDefinitelyWritable(int column) throws LSDriverException {
		if (column < 1 || column > columns)
			throw new LSDriverException("Column out of range: " + column); //$NON-NLS-1$
		return false;
	}

	/**
	 * Throws for any argument, so callers cannot probe for wrapped interfaces.
	 */
	@Override
	public boolean isWrapperFor(Class<?> wrapperInterface) throws SQLException {
		throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
	}

	/**
	 * Throws for any requested interface; nothing can be unwrapped.
	 */
	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
	}

}
