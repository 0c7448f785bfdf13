/*
 * Serves one query's output rows to callers through a JDBC-style result set. It reads typed column
 * values from a QueryCursor and converts them on request to the Java type asked for. Each typed
 * getter checks access with the inherited rsController and turns the caller's 1-based column index
 * into the cursor's 0-based one. It then dispatches on the column's wrapper type from the query's
 * ResultType, and on success records the call with rsController. next() advances the cursor,
 * counts rows in the query info and closes any stream handed out for the previous row; lsClose
 * releases the stream, cursor, query and query context in that order. Engine failures are rethrown
 * as LSDriverException built for the connection's locale, while the newer JDBC accessors and every
 * update method throw JdbcNotImplementedException.
 */
package com.torvevia.datafederator.server.engine;

import com.torvevia.datafederator.common.ExceptionHelper;
import com.torvevia.datafederator.common.api.LSDriverException;
import com.torvevia.datafederator.common.api.LSResultSetMetaData;
import com.torvevia.datafederator.common.api.RSObserver;
import com.torvevia.datafederator.server.api.ConnectionContext;
import com.torvevia.datafederator.server.api.LSAbstractResultSet;
import com.torvevia.datafederator.server.api.LSDriverInternalException;
import com.torvevia.datafederator.server.core.apicontrollers.RSController;
import com.torvevia.datafederator.server.legacycore.LSDriverExceptionHelper;
import com.torvevia.datafederator.server.legacycore.LSJdbcHelper;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectInternalException;
import com.torvevia.datafederator.server.util.TimestampHelper;
import com.torvevia.datafederator.server.util.jdbc.JdbcNotImplementedException;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;
import com.sap.tracelog.TraceLog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Vector;

/**
 * Implementation of ResultSet
 */

public class LSResultSetImpl extends LSAbstractResultSet
{
	/**
	 * Query whose result type fixes the column layout; closed and set to null by lsClose, which
	 * skips it when already null.
	 */
	private Query query;

	/**
	 * Per-query server context: next() marks execution and readiness on it and updates its query
	 * info, and it is closed by closeQuery under its own monitor or directly when next() fails.
	 */
	private ServerQueryContext queryContext;

	/**
	 * Source of the current row's values, always read with 0-based column indexes; next() advances
	 * it, and lsClose closes it and sets it to null.
	 */
	private QueryCursor cursor;

	// column type codes: 1 integer, 2 boolean, 3 double, 4 string, 5 binary,
	// 6 timestamp, 7 time, 8 date, 9 null, 10 big decimal, 11 blob
	private ResultType resultType;

	/**
	 * Built lazily by lsGetMetaData and cached, so repeated metadata requests share one object;
	 * cleared by lsClose.
	 */
	private LSResultSetMetaData resultSetMetaData;

	/**
	 * Scratch buffer of 1024 chars that getString reuses on every call to decode BINARY or BLOB
	 * columns into text, so no new buffer is allocated per read.
	 */
	private char[] tempBuffer = new char[1024];

	/**
	 * Last stream handed out by the stream getters; a new stream request, next() and lsClose each
	 * close it first, so only the newest returned stream is left open.
	 */
	private InputStream theOpenedStream;

	/**
	 * 1-based number of the current row, 0 before the first next() and again once next() has
	 * reported the end.
	 */
	private int currentRow = 0;

	/**
	 * Passes the column count and the cursor's opened state to the base class, then adds up each
	 * column's estimated Java memory size from LSJdbcHelper and stores the total as the output
	 * tuple size in the query info. For example, two columns estimated at 4 and 20 give 24; a
	 * result type with no columns stores 0.
	 */
	public LSResultSetImpl(ConnectionContext connectionContext,
		Query query, ServerQueryContext queryContext, QueryCursor cursor)
		throws LeSelectException
	{
		super(connectionContext, query.getResultType().getColumnCount(),
			cursor.isOpened());
		this.query = query;
		this.queryContext = queryContext;

		// The same ResultType object the column count came from; every getter looks up column
		// types in it with the 0-based index.
		resultType = query.getResultType();
		this.cursor = cursor;
		this.resultSetMetaData = null;
		this.theOpenedStream = null;
		int size = 0;
		for (int i = 0; i < resultType.getColumnCount(); i++)
		{
			size += LSJdbcHelper.wrapperTypeJavaMemorySize(resultType
				.getColumnType(i), resultType.getColumnSize(i));
		}
		queryContext.getQueryInfo().setOuputTupleSize(size);

	}

	/**
	 * Declare the ResultSet to be ready. This will call the RSObserver
	 */
	public void setReadyForOpen()
	{
		// The base result set is marked opened before the observer runs, so the observer is handed
		// a result set that already counts as open.
		setOpened();
		// Looks up the context through the cursor, not the queryContext field; an observer
		// registered on that context wins, and the handler's observer is used only when none is
		// set.
		ServerQueryContext queryContext = this.cursor.getQueryContext();
		RSObserver observer = queryContext.getObserver();
		if (observer == null)
			observer = queryContext.getHandler().getRSObserver();
		observer.update(this);
	}

	/**
	 * Reads the column as a byte. INTEGER values outside -128..127 are rejected, so 300 fails
	 * while 100 returns 100; BOOLEAN maps to 1 or 0; DOUBLE is narrowed by a plain cast; STRING
	 * goes through Byte.parseByte; a null string, a null decimal and the NULL type all give 0.
	 * Types not listed, parse failures and any other exception are logged and rethrown as
	 * LSDriverException.
	 */
	public byte getByte(int columnIndex) throws LSDriverException
	{
		try
		{
			byte result;
			// The 1-based index is validated before it is decremented; every error message adds 1
			// back so it names the column the caller used.
			checkGetAccess(columnIndex);
			columnIndex--;
			try
			{
				int type = resultType.getColumnType(columnIndex);
				switch (type)
				{
					case WrapperTypes.INTEGER :
					{
						int res = cursor.getInt(columnIndex);
						// Range check done on the int before the cast, because a plain cast would
						// silently keep only the low 8 bits.
						if ((res < Byte.MIN_VALUE) || (res > Byte.MAX_VALUE))
						{
							throw new LSDriverException("Column "
								+ (columnIndex + 1)
								+ " could not be converted into byte");
						}
						result = (byte) res;
						break;
					}

					case WrapperTypes.BOOLEAN :
						if (cursor.getBoolean(columnIndex))
						{
							result = 1;
						}
						else
						{
							result = 0;
						}
						break;
					case WrapperTypes.DOUBLE :
					{
						// this cast of a non integer double is perfectly
						// valid.
						double ires = cursor.getDouble(columnIndex);
						result = (byte) ires;
						break;
					}
					case WrapperTypes.STRING :
					{
						String val = cursor.getString(columnIndex);
						// A null string value yields 0 rather than an error; the caller
						// distinguishes it through wasNull.
						if (val == null)
						{
							result = 0;
							break;
						}
						result = Byte.parseByte(val);
						break;
					}
					// NULL-typed columns still go through the cursor's getNull call before the
					// default value 0 is returned.
					case WrapperTypes.NULL :
						cursor.getNull(columnIndex);
						result = 0;
						break;
					case WrapperTypes.DECIMAL :
					{
						BigDecimal bd = cursor.getBigDecimal(columnIndex);
						if (bd != null)
						{
							// BigDecimal.byteValue keeps the low-order 8 bits without a range
							// check, so a decimal of 300 gives 44.
							result = bd.byteValue();
						}
						else
						{
							result = 0;
						}
						break;
					}
					default :
						throw new LSDriverException("Type of "
							+ (columnIndex + 1)
							+ " not compatible to byte ("
							+ type
							+ ")");
				}
			}
			catch (NumberFormatException e)
			{
				// Reached from the STRING branch, for text such as "12a" or a number out of byte
				// range such as "200", which Byte.parseByte rejects.
				throw new LSDriverException("Format error converting column "
					+ (columnIndex + 1)
					+ " to byte");
			}
			// Runs only after a successful conversion, so a failed get is never recorded with the
			// controller.
			rsController.call(RSController.APICALL_GET);
			return result;
		}
		catch (LeSelectException e)
		{
			// Engine exceptions are logged and rebuilt as driver exceptions with messages for the
			// connection's locale.
			TraceLog.Error(e,e);	
			throw LSDriverExceptionHelper.create(e,connectionContext.getLocale());
		}catch (Exception e) {
			TraceLog.Error(e,e);
			// Any other exception is wrapped in a LeSelectInternalException that keeps the
			// original as its cause, so the stack trace survives the conversion.
			LeSelectException lse = new LeSelectInternalException(e.getLocalizedMessage());
			lse.initCause(e);
			throw LSDriverExceptionHelper.create(lse,connectionContext.getLocale());			
		}
	}

	/**
	 * Same type dispatch as getByte with the short range -32768..32767. DOUBLE values are
	 * range-checked before the cast, so 40000.0 fails while 12.9 truncates to 12. Here only
	 * LeSelectException is converted, without logging; other exceptions leave the method
	 * unchanged.
	 */
	public short getShort(int columnIndex) throws LSDriverException
	{
		try
		{
			short result;
			checkGetAccess(columnIndex);
			columnIndex--;
			try
			{
				switch (resultType.getColumnType(columnIndex))
				{
					case WrapperTypes.INTEGER :
					{
						int i = cursor.getInt(columnIndex);
						// Rejects ints outside the short range before the cast, e.g. 70000 fails
						// instead of being truncated.
						if ((i < Short.MIN_VALUE) || (i > Short.MAX_VALUE))
						{
							throw new LSDriverException("Column "
								+ (columnIndex + 1)
								+ " could not be converted into short");
						}
						result = (short) i;
						break;
					}
					case WrapperTypes.BOOLEAN :
						if (cursor.getBoolean(columnIndex))
						{
							result = 1;
						}
						else
						{
							result = 0;
						}
						break;
					case WrapperTypes.DOUBLE :
					{
						double d = cursor.getDouble(columnIndex);
						if ((d < Short.MIN_VALUE) || (d > Short.MAX_VALUE))
						{
							throw new LSDriverException("Column "
								+ (columnIndex + 1)
								+ " could not be converted into short");
						}
						result = (short) d;
						break;
					}
					case WrapperTypes.STRING :
					{
						String val = cursor.getString(columnIndex);
						if (val != null)
						{
							// Short.parseShort accepts only integer text in range, so "12" gives
							// 12 while "12.5" or "40000" end in the conversion error below.
							result = Short.parseShort(val);
							break;
						}
						result = 0;
						break;
					}
					case WrapperTypes.NULL :
						cursor.getNull(columnIndex);
						result = 0;
						break;
					case WrapperTypes.DECIMAL :
					{
						BigDecimal bd = cursor.getBigDecimal(columnIndex);
						if (bd != null)
						{
							// shortValue keeps the low-order 16 bits without a range check.
							result = bd.shortValue();
						}
						else
						{
							result = 0;
						}
						break;
					}
					default :
						throw new LSDriverException("Type of column "
							+ (columnIndex + 1)
							+ " not compatible to short");
				}
			}
			catch (NumberFormatException e)
			{
				throw new LSDriverException("Column "
					+ (columnIndex + 1)
					+ " could not be converted into short");
			}
			rsController.call(RSController.APICALL_GET);
			return result;
		}
		catch (LeSelectException e)
		{
			   // Converted for the connection's locale without being written to the trace log.
			   throw LSDriverExceptionHelper.create(e,connectionContext.getLocale());
		}
	}

	/**
	 * INTEGER columns are returned as is. DOUBLE values are checked against the int range and then
	 * truncated toward zero, so -2.7 gives -2. STRING goes through Integer.parseInt, so "3.5"
	 * fails with a conversion error. A null string, a null decimal and the NULL type give 0.
	 */
	public int getInt(int columnIndex) throws LSDriverException
	{
		try
		{
			int result;
			checkGetAccess(columnIndex);
			columnIndex--;
			try
			{
				switch (resultType.getColumnType(columnIndex))
				{
					case WrapperTypes.INTEGER :
						result = cursor.getInt(columnIndex);
						break;
					case WrapperTypes.BOOLEAN :
						if (cursor.getBoolean(columnIndex))
						{
							result = 1;
						}
						else
						{
							result = 0;
						}
						break;
					case WrapperTypes.DOUBLE :
					{
						double res = cursor.getDouble(columnIndex);
						// Both bounds are compared as doubles, so anything from -2147483648.0 to
						// 2147483647.0 passes and is then truncated by the cast.
						if ((res < Integer.MIN_VALUE)
							|| (res > Integer.MAX_VALUE))
						{
							throw new LSDriverException("Column "
								+ (columnIndex + 1)
								+ " could not be converted into int");
						}
						result = (int) res;
						break;
					}
					case WrapperTypes.STRING :
					{
						String val = cursor.getString(columnIndex);
						if (val != null)
						{
							result = Integer.parseInt(val);
							break;
						}
						result = 0;
						break;
					}
					case WrapperTypes.NULL :
						cursor.getNull(columnIndex);
						result = 0;
						break;
					case WrapperTypes.DECIMAL :
					{
						BigDecimal bd = cursor.getBigDecimal(columnIndex);
						if (bd != null)
						{
							// intValue keeps the low-order 32 bits of the integer part without a
							// range check, and drops any fraction, so 7.9 gives 7.
							result = bd.intValue();
						}
						else
						{
							result = 0;
						}
						break;
					}
					default :
						throw new LSDriverException("Type of "
							+ (columnIndex + 1)
							+ " not compatible to int");
				}
			}
			catch (NumberFormatException e)
			{
				throw new LSDriverException("Column "
					+ (columnIndex + 1)
					+ " could not be converted into int");
			}
			rsController.call(RSController.APICALL_GET);
			return result;
		}
		catch (LeSelectException e)
		{
			TraceLog.Error(e,e);	
			throw LSDriverExceptionHelper.create(e,connectionContext.getLocale());
		}catch (Exception e) {
			TraceLog.Error(e,e);
			LeSelectException lse = new LeSelectInternalException(e.getLocalizedMessage());
			lse.initCause(e);
			throw LSDriverExceptionHelper.create(lse,connectionContext.getLocale());			
		}

	}

	/**
	 * INTEGER widens to long without loss. DOUBLE is checked against the long bounds and then
	 * truncated. STRING goes through Long.parseLong, which accepts values beyond the int range
	 * such as "5000000000". Null values of any kind give 0.
	 */
	public long getLong(int columnIndex) throws LSDriverException
	{
		try
		{
			long result;
			checkGetAccess(columnIndex);
			columnIndex--;
			try
			{
				switch (resultType.getColumnType(columnIndex))
				{
					case WrapperTypes.INTEGER :
						result = cursor.getInt(columnIndex);
						break;
					case WrapperTypes.BOOLEAN :
						if (cursor.getBoolean(columnIndex))
						{
							result = 1;
						}
						else
						{
							result = 0;
						}
						break;
					case WrapperTypes.DOUBLE :
					{
						double d = cursor.getDouble(columnIndex);
						if ((d < Long.MIN_VALUE) || (d > Long.MAX_VALUE))
						{
							throw new LSDriverException("Column "
								+ (columnIndex + 1)
								+ " could not be converted into long");
						}
						result = (long) d;
						break;
					}
					case WrapperTypes.STRING :
					{
						String val = cursor.getString(columnIndex);
						if (val != null)
						{
							result = Long.parseLong(val);
							break;
						}
						result = 0;
						break;
					}
					case WrapperTypes.NULL :
						cursor.getNull(columnIndex);
						result = 0;
						break;
					case WrapperTypes.DECIMAL :
					{
						BigDecimal bd = cursor.getBigDecimal(columnIndex);
						if (bd != null)
						{
							// longValue drops any fraction and keeps the low-order 64 bits without
							// a range check.
							result = bd.longValue();
						}
						else
						{
							result = 0;
						}
						break;
					}
					default :
						throw new LSDriverException("Type of "
							+ (columnIndex + 1)
							+ " not compatible to long");
				}
			}
			catch (NumberFormatException e)
			{
				throw new LSDriverException("Column "
					+ (columnIndex + 1)
					+ " could not be converted into long");
			}
			rsController.call(RSController.APICALL_GET);
			return result;
		}
		catch (LeSelectException e)
		{
			TraceLog.Error(e,e);
			throw LSDriverExceptionHelper.create(e,connectionContext.getLocale());
		}
		catch (Exception e) {
			TraceLog.Error(e,e);
			LeSelectException lse = new LeSelectInternalException(e.getLocalizedMessage());
			lse.initCause(e);
			throw LSDriverExceptionHelper.create(lse,connectionContext.getLocale());			
		}
	}

	/**
	 * INTEGER converts to float and may round, e.g. 16777217 becomes 16777216.0 because a float
	 * holds 24 significant bits. DOUBLE values beyond ±Float.MAX_VALUE are a range error, and
	 * values inside are rounded to the nearest float. STRING goes through Float.valueOf, which
	 * also accepts forms such as "1e3" and "NaN". Null values give 0.
	 */
	public float getFloat(int columnIndex) throws LSDriverException
	{
		try
		{
			float result;
			checkGetAccess(columnIndex);
			columnIndex--;
			try
			{
				switch (resultType.getColumnType(columnIndex))
				{
					case WrapperTypes.INTEGER :
						result = cursor.getInt(columnIndex);
						break;
					case WrapperTypes.BOOLEAN :
						if (cursor.getBoolean(columnIndex))
						{
							result = 1;
						}
						else
						{
							result = 0;
						}
						break;
					case WrapperTypes.DOUBLE :
					{
						double d = cursor.getDouble(columnIndex);
						// A NaN double fails both comparisons and therefore passes the check,
						// becoming a float NaN.
						if ((d < -Float.MAX_VALUE) || (d > Float.MAX_VALUE))
						{
							throw new LSDriverException("Range error converting column "
								+ (columnIndex + 1)
								+ " to float");
						}
						result = (float) d;
						break;
					}
					case WrapperTypes.STRING :
					{
						String val = cursor.getString(columnIndex);
						if (val != null)
						{
							result = Float.valueOf(val).floatValue();
							break;
						}
						result = 0;
						break;
					}
					case WrapperTypes.NULL :
						cursor.getNull(columnIndex);
						result = 0;
						break;
					case WrapperTypes.DECIMAL :
					{
						BigDecimal bd = cursor.getBigDecimal(columnIndex);
						if (bd != null)
						{
							// floatValue gives infinity rather than an error for decimals beyond
							// the float range.
							result = bd.floatValue();
						}
						else
						{
							result = 0;
						}
						break;
					}
					default :
						throw new LSDriverException("Type of "
							+ (columnIndex + 1)
							+ " not compatible to float");
				}
			}
			catch (NumberFormatException e)
			{
				throw new LSDriverException("Column "
					+ (columnIndex + 1)
					+ " could not be converted into float");
			}
			rsController.call(RSController.APICALL_GET);
			return result;
		}
		catch (LeSelectException e)
		{
			TraceLog.Error(e,e);
			throw LSDriverExceptionHelper.create(e,connectionContext.getLocale());
		}
		catch (Exception e) {
			TraceLog.Error(e,e);
			LeSelectException lse = new LeSelectInternalException(e.getLocalizedMessage());
			lse.initCause(e);
			throw LSDriverExceptionHelper.create(lse,connectionContext.getLocale());			
		}
	}

	/**
	 * INTEGER and BOOLEAN convert exactly; DECIMAL goes through doubleValue, which rounds to the
	 * nearest double; STRING goes through Double.valueOf, so "1e3" gives 1000.0 and "abc" ends in
	 * the conversion error. Null values of any kind give 0.
	 */
	public double getDouble(int columnIndex) throws LSDriverException
	{
		try
		{
			double result;
			checkGetAccess(columnIndex);
			columnIndex--;
			try
			{
				switch (resultType.getColumnType(columnIndex))
				{
					case WrapperTypes.INTEGER :
						result = cursor.getInt(columnIndex);
						break;
					case WrapperTypes.BOOLEAN :
						if (cursor.getBoolean(columnIndex))
						{
							result = 1;
						}
						else
						{
							result = 0;
						}
						break;
					case WrapperTypes.DOUBLE :
						result = cursor.getDouble(columnIndex);
						break;
					case WrapperTypes.STRING :
					{
						String val = cursor.getString(columnIndex);
						if (val != null)
						{
							result = Double.valueOf(val).doubleValue();
							break;
						}
						result = 0;
						break;
					}
					case WrapperTypes.NULL :
						cursor.getNull(columnIndex);
						result = 0;
						break;
					case WrapperTypes.DECIMAL :
					{
						BigDecimal bd = cursor.getBigDecimal(columnIndex);
						if (bd != null)
						{
							result = bd.doubleValue();
						}
						else
						{
							result = 0;
						}
						break;
					}
					default :
						throw new LSDriverException("Type of "
							+ (columnIndex + 1)
							+ " not compatible to double");
				}
			}
			catch (NumberFormatException e)
			{
				throw new LSDriverException("Column "
					+ (columnIndex + 1)
					+ " could not be converted into double");
			}
			rsController.call(RSController.APICALL_GET);
			return result;
		}
		catch (LeSelectException e)
		{
			TraceLog.Error(e,e);
			throw LSDriverExceptionHelper.create(e,connectionContext.getLocale());
		}
		catch (Exception e) {
			TraceLog.Error(e,e);
			LeSelectException lse = new LeSelectInternalException(e.getLocalizedMessage());
			lse.initCause(e);
			throw LSDriverExceptionHelper.create(lse,connectionContext.getLocale());			
		}

	}

	/**
	 * DOUBLE goes through Double.toString, so 0.1 becomes BigDecimal 0.1 instead of the long
	 * binary expansion the double constructor would produce; a NaN or infinite double makes the
	 * BigDecimal constructor throw NumberFormatException, reported as a conversion error. A null
	 * STRING returns null, the NULL type returns zero, and DECIMAL returns whatever the cursor
	 * gives, null included.
	 */
	public BigDecimal getBigDecimal(int columnIndex) throws LSDriverException
	{
		try
		{
			BigDecimal result;
			checkGetAccess(columnIndex);
			columnIndex--;
			try
			{
				switch (resultType.getColumnType(columnIndex))
				{
					case WrapperTypes.INTEGER :
						result = new BigDecimal(cursor.getInt(columnIndex));
						break;
					case WrapperTypes.BOOLEAN :
						if (cursor.getBoolean(columnIndex))
						{
							result = new BigDecimal(1);
						}
						else
						{
							result = new BigDecimal(0);
						}
						break;
					case WrapperTypes.DOUBLE :
						result = new BigDecimal((Double
							.toString(cursor.getDouble(columnIndex))));
						break;
					case WrapperTypes.STRING :
					{
						String val = cursor.getString(columnIndex);
						if (val != null)
						{
							// The string must be valid BigDecimal text such as "12.50" or "1E+3";
							// leading or trailing spaces make it throw NumberFormatException.
							result = new BigDecimal(val);
							break;
						}
						result = null;
						break;
					}
					case WrapperTypes.NULL :
						cursor.getNull(columnIndex);
						result = new BigDecimal(0);
						break;
					case WrapperTypes.DECIMAL :
						result = cursor.getBigDecimal(columnIndex);
						break;
					default :
						throw new LSDriverException("Type of "
							+ (columnIndex + 1)
							+ " not compatible to BigInteger");
				}
			}
			catch (NumberFormatException e)
			{
				throw new LSDriverException("Column "
					+ (columnIndex + 1)
					+ " could not be converted into BigDecimal");
			}
			rsController.call(RSController.APICALL_GET);
			return result;
		}
		catch (LeSelectException e)
		{
			TraceLog.Error(e,e);
			throw LSDriverExceptionHelper.create(e,connectionContext.getLocale());
		}
		catch (Exception e) {
			TraceLog.Error(e,e);
			LeSelectException lse = new LeSelectInternalException(e.getLocalizedMessage());
			lse.initCause(e);
			throw LSDriverExceptionHelper.create(lse,connectionContext.getLocale());			
		}

	}

	/**
	 * Numeric types are true when non-zero; DECIMAL uses signum, so 0.00 is false. STRING uses
	 * Boolean.valueOf, which is true only for "true" in any letter case, so "1" or "yes" give
	 * false. Null values of any kind give false.
	 */
	public boolean getBoolean(int columnIndex) throws LSDriverException
	{
		try
		{
			boolean result;
			checkGetAccess(columnIndex);
			columnIndex--;
			try
			{
				switch (resultType.getColumnType(columnIndex))
				{
					case WrapperTypes.INTEGER :
						result = cursor.getInt(columnIndex) != 0;
						break;
					case WrapperTypes.BOOLEAN :
						result = cursor.getBoolean(columnIndex);
						break;
					case WrapperTypes.DOUBLE :
						result = cursor.getDouble(columnIndex) != 0.0;
						break;
					case WrapperTypes.STRING :
					{
						String str = cursor.getString(columnIndex);
						if (str != null)
						{
							result = Boolean.valueOf(str).booleanValue();
							break;
						}
						result = false;
						break;
					}
					case WrapperTypes.NULL :
						cursor.getNull(columnIndex);
						result = false;
						break;
					case WrapperTypes.DECIMAL :
					{
						BigDecimal bd = cursor.getBigDecimal(columnIndex);
						if (bd != null)
						{
							result = bd.signum() != 0;
						}
						else
						{
							result = false;
						}
						break;
					}
					default :
						throw new LSDriverException("Type of "
							+ (columnIndex + 1)
							+ " not compatible to boolean");
				}
			}
			catch (NumberFormatException e)
			{
				throw new LSDriverException("Column "
					+ (columnIndex + 1)
					+ " could not be converted into boolean");
			}
			rsController.call(RSController.APICALL_GET);
			return result;
		}
		catch (LeSelectException e)
		{
			TraceLog.Error(e,e);
			throw LSDriverExceptionHelper.create(e,connectionContext.getLocale());
		}
		catch (Exception e) {
			TraceLog.Error(e,e);
			LeSelectException lse = new LeSelectInternalException(e.getLocalizedMessage());
			lse.initCause(e);
			throw LSDriverExceptionHelper.create(lse,connectionContext.getLocale());			
		}

	}

	/**
	 * Converts every supported type to text: numbers and booleans via String.valueOf, temporal
	 * values via their JDBC toString forms, DECIMAL via toPlainString, and BINARY or BLOB by
	 * decoding the whole stream as UTF-8. Null values yield null. Unknown types name the raw type
	 * code in the error.
	 */
	public String getString(int columnIndex) throws LSDriverException
	{
		try
		{
			String result;
			checkGetAccess(columnIndex);
			columnIndex--;
			int type = resultType.getColumnType(columnIndex);
			switch (type)
			{
				case WrapperTypes.INTEGER :
					result = String.valueOf(cursor.getInt(columnIndex));
					break;
				case WrapperTypes.BOOLEAN :
					result = String.valueOf(cursor.getBoolean(columnIndex));
					break;
				case WrapperTypes.DOUBLE :
					result = String.valueOf(cursor.getDouble(columnIndex));
					break;
				case WrapperTypes.STRING :
					result = cursor.getString(columnIndex);
					break;
				case WrapperTypes.BLOB :
				case WrapperTypes.BINARY :
					try
					{
						// Takes the cursor's stream directly instead of calling getBinaryStream,
						// so theOpenedStream is left as it was and this stream is closed here
						// after reading.
						InputStream binaryStream = cursor
							.getBinaryStream(columnIndex);
						if (binaryStream == null)
						{
							result = null;
							break;
						}
						InputStreamReader sr = new InputStreamReader(binaryStream, "UTF-8");
						StringBuffer sb = new StringBuffer();
						int read;

						do
						{
							// Pulls up to 1024 chars per read until read returns -1; a read of 0
							// appends nothing and the loop continues.
							read = sr.read(tempBuffer, 0, tempBuffer.length);
							if (read > 0)
							{
								sb.append(tempBuffer, 0, read);
							}
						}
						while (read >= 0);
						// The reader is closed before its underlying stream so that both are
						// released once all text is buffered.
						sr.close();
						binaryStream.close();
						result = sb.toString();
						break;
					}
					catch (IOException e)
					{
						// An IO failure while decoding names the 1-based column and the exception
						// text in the message.
						throw new LSDriverException("Error reading column "
							+ (columnIndex + 1)
							+ ": "
							+ e);
					}
				case WrapperTypes.TIMESTAMP :
				{
					Timestamp ts = cursor.getTimestamp(columnIndex);
					if (ts != null)
					{
						result = ts.toString();
						break;
					}
					result = null;
					break;
				}
				case WrapperTypes.TIME :
				{
					Time t = cursor.getTime(columnIndex);
					if (t != null)
					{
						result = t.toString();
						break;
					}
					result = null;
					break;
				}
				case WrapperTypes.DATE :
				{
					Date da = cursor.getDate(columnIndex);
					if (da != null)
					{
						result = da.toString();
						break;
					}
					result = null;
					break;
				}
				case WrapperTypes.NULL :
					cursor.getNull(columnIndex);
					result = null;
					break;

				case WrapperTypes.DECIMAL :
				{
					BigDecimal bd = cursor.getBigDecimal(columnIndex);
					if (bd == null)
					{
						result = null;
						break;
					}
					// toPlainString never uses an exponent, so a decimal of 1E+3 is returned as
					// "1000".
					result = bd.toPlainString();
					break;
				}
				default :
					throw new LSDriverException("Type of column "
						+ (columnIndex + 1)
						+ " is unknown ("
						+ type
						+ ")");
			}
			rsController.call(RSController.APICALL_GET);
			return result;
		}
		catch (LeSelectException e)
		{
			TraceLog.Error(e,e);
			throw LSDriverExceptionHelper.create(e,connectionContext.getLocale());
		}
		catch (Exception e) {
			TraceLog.Error(e,e);
			LeSelectException lse = new LeSelectInternalException(e.getLocalizedMessage());
			lse.initCause(e);
			throw LSDriverExceptionHelper.create(lse,connectionContext.getLocale());			
		}
	}

	/**
	 * Accepts only BINARY and NULL columns; BLOB falls into the type error. The bytes come from
	 * getBinaryStream, which also records its own GET call and makes the stream theOpenedStream,
	 * so it is read to the end here and left for next() or lsClose to close. An empty stream
	 * returns a zero-length array, not null.
	 */
	public byte[] getBytes(int columnIndex) throws LSDriverException
	{
		try
		{
			byte[] result;
			checkGetAccess(columnIndex);
			columnIndex--;
			switch (resultType.getColumnType(columnIndex))
			{
				case WrapperTypes.BINARY :
				{
					InputStream bis = getBinaryStream(columnIndex + 1);
					if (bis == null)
					{
						result = null;
						break;
					}
					int sizeOfStream = 0;
					int byteRead = 0;
					// Chunks are collected first because the stream's length is unknown; the
					// running total then sizes one array. If each read fills the buffer, 1200
					// bytes arrive as 512, 512 and 176 and are copied into a 1200-byte result.
					Vector v = new Vector(10, 5);
					try
					{

						do
						{
							byte[] smallBuffer = new byte[512];
							// The loop ends only on -1; a read of 0 stores no chunk and reads
							// again.
							if ((byteRead = bis.read(smallBuffer, 0, 512)) > 0)
							{
								// keep only the bytes actually read
								if (byteRead < 512)
								{
									smallBuffer = Arrays.copyOf(smallBuffer, byteRead);
								}
								v.addElement(smallBuffer);
								sizeOfStream += byteRead;
							}

						}
						while (byteRead != -1);
						// Each chunk's own length sets the copy size, which is why short chunks
						// were trimmed before being stored.
						byte[] bigBuffer = new byte[sizeOfStream];
						int offset = 0;
						for (int count = 0; count < v.size(); count++)
						{
							byte[] smallBuffer = (byte[]) v.elementAt(count);
							System.arraycopy(smallBuffer, 0, bigBuffer, offset,
								smallBuffer.length);
							offset += smallBuffer.length;
						}
						result = bigBuffer;
						break;
					}
					catch (IOException ioe)
					{
						// An IO failure names the 1-based column and the exception text.
						throw new LSDriverException("Error while reading column "
							+ (columnIndex + 1)
							+ ": "
							+ ioe);
					}
				}
				case WrapperTypes.NULL :
					cursor.getNull(columnIndex);
					result = null;
					break;
				default :
					throw new LSDriverException("Type of "
						+ (columnIndex + 1)
						+ " not compatible to byte[]");
			}
			rsController.call(RSController.APICALL_GET);
			return result;
		}
		catch (LeSelectException e)
		{
			TraceLog.Error(e,e);
			throw LSDriverExceptionHelper.create(e,connectionContext.getLocale());
		}
		catch (Exception e) {
			TraceLog.Error(e,e);
			LeSelectException lse = new LeSelectInternalException(e.getLocalizedMessage());
			lse.initCause(e);
			throw LSDriverExceptionHelper.create(lse,connectionContext.getLocale());			
		}

	}

	/**
	 * STRING is parsed by Date.valueOf, which needs the yyyy-[m]m-[d]d form; TIMESTAMP is
	 * converted by TimestampHelper.toDate; DATE passes through, null included. Malformed strings
	 * throw IllegalArgumentException, reported as a conversion error; null values yield null.
	 */
	public Date getDate(int columnIndex) throws LSDriverException
	{
		try
		{
			Date result;
			checkGetAccess(columnIndex);
			columnIndex--;
			try
			{
				switch (resultType.getColumnType(columnIndex))
				{
					case WrapperTypes.STRING :
					{
						String val = cursor.getString(columnIndex);
						if (val == null)
						{
							result = null;
							break;
						}
						result = Date.valueOf(val);
						break;
					}
					case WrapperTypes.TIMESTAMP :
					{
						Timestamp ts = cursor.getTimestamp(columnIndex);
						if (ts == null)
						{
							result = null;
							break;
						}
						result = TimestampHelper.toDate(ts);
						break;
					}
					case WrapperTypes.DATE :
						result = cursor.getDate(columnIndex);
						break;
					case WrapperTypes.NULL :
						cursor.getNull(columnIndex);
						result = null;
						break;
					default :
						throw new LSDriverException("Type of "
							+ (columnIndex + 1)
							+ " not compatible to Date");
				}
			}
			catch (IllegalArgumentException e)
			{
				throw new LSDriverException("Column "
					+ (columnIndex + 1)
					+ " could not be converted into Date");
			}
			rsController.call(RSController.APICALL_GET);
			return result;
		}
		catch (LeSelectException e)
		{
			TraceLog.Error(e,e);
			throw LSDriverExceptionHelper.create(e,connectionContext.getLocale());
		}
		catch (Exception e) {
			TraceLog.Error(e,e);
			LeSelectException lse = new LeSelectInternalException(e.getLocalizedMessage());
			lse.initCause(e);
			throw LSDriverExceptionHelper.create(lse,connectionContext.getLocale());			
		}

	}

	/**
	 * STRING is parsed by Time.valueOf, which needs the hh:mm:ss form, so "10:15" fails with a
	 * conversion error; TIMESTAMP is converted by TimestampHelper.toTime; TIME passes through.
	 * Null values of any kind yield null.
	 */
	public Time getTime(int columnIndex) throws LSDriverException
	{
		try
		{
			Time result;
			checkGetAccess(columnIndex);
			columnIndex--;
			try
			{
				switch (resultType.getColumnType(columnIndex))
				{
					case WrapperTypes.STRING :
					{
						String val = cursor.getString(columnIndex);
						if (val == null)
						{
							result = null;
							break;
						}
						result = Time.valueOf(val);
						break;
					}
					case WrapperTypes.TIMESTAMP :
					{
						Timestamp ts = cursor.getTimestamp(columnIndex);
						if (ts == null)
						{
							result = null;
							break;
						}
						result = TimestampHelper.toTime(ts);
						break;
					}
					case WrapperTypes.TIME :
						result = cursor.getTime(columnIndex);
						break;
					case WrapperTypes.NULL :
						cursor.getNull(columnIndex);
						result = null;
						break;
					default :
						throw new LSDriverException("Type of "
							+ (columnIndex + 1)
							+ " not compatible to Time");
				}
			}
			catch (IllegalArgumentException e)
			{
				throw new LSDriverException("Column "
					+ (columnIndex + 1)
					+ " could not be converted into Time");
			}
			rsController.call(RSController.APICALL_GET);
			return result;
		}
		catch (LeSelectException e)
		{
			TraceLog.Error(e,e);
			throw LSDriverExceptionHelper.create(e,connectionContext.getLocale());
		}
		catch (Exception e) {
			TraceLog.Error(e,e);
			LeSelectException lse = new LeSelectInternalException(e.getLocalizedMessage());
			lse.initCause(e);
			throw LSDriverExceptionHelper.create(lse,connectionContext.getLocale());			
		}

	}

	/**
	 * STRING is parsed by Timestamp.valueOf, which needs the yyyy-[m]m-[d]d hh:mm:ss[.f...] form.
	 * TIME and DATE values become Timestamps holding the same millisecond value. TIMESTAMP passes
	 * through, and null values yield null.
	 */
	public Timestamp getTimestamp(int columnIndex) throws LSDriverException
	{
		try
		{
			Timestamp result;
			checkGetAccess(columnIndex);
			columnIndex--;
			try
			{
				switch (resultType.getColumnType(columnIndex))
				{
					case WrapperTypes.STRING :
					{
						String val = cursor.getString(columnIndex);
						if (val == null)
						{
							result = null;
							break;
						}
						result = Timestamp.valueOf(val);
						break;
					}
					case WrapperTypes.TIMESTAMP :
						result = cursor.getTimestamp(columnIndex);
						break;
					case WrapperTypes.TIME :
					{
						Time t = cursor.getTime(columnIndex);
						result = (t == null) ? null : new Timestamp(t.getTime());
						break;
					}
					case WrapperTypes.DATE :
					{
						Date da = cursor.getDate(columnIndex);
						result = (da == null) ? null : new Timestamp(da.getTime());
						break;
					}
					case WrapperTypes.NULL :
						cursor.getNull(columnIndex);
						result = null;
						break;
					default :
						throw new LSDriverException("Type of column "
							+ (columnIndex + 1)
							+ " not compatible to Timestamp");
				}
			}
			catch (IllegalArgumentException e)
			{
				throw new LSDriverException("Column "
					+ (columnIndex + 1)
					+ " could not be converted into Timestamp");
			}
			rsController.call(RSController.APICALL_GET);
			return result;
		}
		catch (LeSelectException e)
		{
			TraceLog.Error(e,e);
			throw LSDriverExceptionHelper.create(e,connectionContext.getLocale());
		}
		catch (Exception e) {
			TraceLog.Error(e,e);
			LeSelectException lse = new LeSelectInternalException(e.getLocalizedMessage());
			lse.initCause(e);
			throw LSDriverExceptionHelper.create(lse,connectionContext.getLocale());			
		}
	}

	/**
	 * STRING values are encoded as UTF-8 and served from an in-memory stream, so a non-ASCII
	 * character takes two to four bytes. BINARY is delegated to getBinaryStream. In both cases the
	 * previously returned stream is closed first, and a close failure is only logged.
	 */
	public InputStream getAsciiStream(int columnIndex) throws LSDriverException
	{
		try
		{
			InputStream result;
			checkGetAccess(columnIndex);
			columnIndex--;
			switch (resultType.getColumnType(columnIndex))
			{
				case WrapperTypes.STRING :
					String val = cursor.getString(columnIndex);
					if (val == null)
					{
						result = null;
						break;
					}
					byte[] buffer;
					buffer = val.getBytes("UTF-8");

					if (theOpenedStream != null)
					{
						try
						{
							theOpenedStream.close();
						}
						catch (IOException e)
						{
							TraceLog.Error(e,e);
						}
					}
					// Keeping the new stream in theOpenedStream makes the next stream request,
					// next() or lsClose close it.
					theOpenedStream = new ByteArrayInputStream(buffer);
					result = theOpenedStream;
					break;

				case WrapperTypes.BINARY :
					if (theOpenedStream != null)
					{
						try
						{
							theOpenedStream.close();
						}
						catch (IOException e)
						{
							TraceLog.Error(e,e);
						}
					}
					// getBinaryStream replaces theOpenedStream itself and records its own GET call
					// before this method records another.
					theOpenedStream = getBinaryStream(columnIndex + 1);
					result = theOpenedStream;
					break;
				case WrapperTypes.NULL :
					cursor.getNull(columnIndex);
					result = null;
					break;
				default :
					throw new LSDriverException("Type of column "
						+ (columnIndex + 1)
						+ " not compatible to AsciiStream");
			}
			rsController.call(RSController.APICALL_GET);
			return result;
		}
		catch (LeSelectException e)
		{
			TraceLog.Error(e,e);
			throw LSDriverExceptionHelper.create(e,connectionContext.getLocale());
		}catch (Exception e) {
			TraceLog.Error(e,e);
			LeSelectException lse = new LeSelectInternalException(e.getLocalizedMessage());
			lse.initCause(e);
			throw LSDriverExceptionHelper.create(lse,connectionContext.getLocale());			
		}
	}

	/**
	 * Same conversions as getAsciiStream: STRING becomes an in-memory UTF-8 byte stream and BINARY
	 * comes from getBinaryStream. Here a failure closing the previous stream is ignored without
	 * logging.
	 */
	public InputStream getUnicodeStream(int columnIndex)
		throws LSDriverException
	{
		try
		{
			InputStream result;
			checkGetAccess(columnIndex);
			columnIndex--;
			switch (resultType.getColumnType(columnIndex))
			{
				case WrapperTypes.STRING :
					String val = cursor.getString(columnIndex);
					if (val == null)
					{
						result = null;
						break;
					}
					byte[] buffer;
					buffer = val.getBytes("UTF-8");
					if (theOpenedStream != null)
					{
						try
						{
							theOpenedStream.close();
						}
						catch (IOException e)
						{
						}
					}
					theOpenedStream = new ByteArrayInputStream(buffer);
					result = theOpenedStream;
					break;
				case WrapperTypes.BINARY :
					if (theOpenedStream != null)
					{
						try
						{
							theOpenedStream.close();
						}
						catch (IOException e)
						{
						}
					}
					// Uses the 1-based index again because getBinaryStream runs the full access
					// check itself.
					theOpenedStream = getBinaryStream(columnIndex + 1);
					result = theOpenedStream;
					break;
				case WrapperTypes.NULL :
					cursor.getNull(columnIndex);
					result = null;
					break;
				default :
					throw new LSDriverException("Type of column "
						+ (columnIndex + 1)
						+ " not compatible to UnicodeStream");
			}
			rsController.call(RSController.APICALL_GET);
			return result;
		}
		catch (LeSelectException e)
		{
			TraceLog.Error(e,e);
			throw LSDriverExceptionHelper.create(e,connectionContext.getLocale());
		}catch (Exception e) {
			TraceLog.Error(e,e);
			LeSelectException lse = new LeSelectInternalException(e.getLocalizedMessage());
			lse.initCause(e);
			throw LSDriverExceptionHelper.create(lse,connectionContext.getLocale());			
		}
	}

	/**
	 * BINARY and BLOB both come from the cursor's stream, which is kept in theOpenedStream so the
	 * next stream request, next() or lsClose closes it. A failure closing the previous stream is
	 * only logged, and NULL columns return null.
	 */
	public InputStream getBinaryStream(int columnIndex) throws LSDriverException
	{
		try
		{
			InputStream result;
			checkGetAccess(columnIndex);
			columnIndex--;
			switch (resultType.getColumnType(columnIndex))
			{
				case WrapperTypes.BINARY :
				case WrapperTypes.BLOB :
					if (theOpenedStream != null)
					{
						try
						{
							theOpenedStream.close();
						}
						catch (IOException e)
						{
							TraceLog.Error(e,e);
						}
					}
					theOpenedStream = cursor.getBinaryStream(columnIndex);
					result = theOpenedStream;
					break;
				case WrapperTypes.NULL :
					cursor.getNull(columnIndex);
					result = null;
					break;
				default :
					throw new LSDriverException("Type of "
						+ (columnIndex + 1)
						+ " not compatible to BinaryStream");
			}
			rsController.call(RSController.APICALL_GET);
			return result;
		}
		catch (LeSelectException e)
		{
			TraceLog.Error(e,e);
			throw LSDriverExceptionHelper.create(e,connectionContext.getLocale());
		}catch (Exception e) {
			TraceLog.Error(e,e);
			LeSelectException lse = new LeSelectInternalException(e.getLocalizedMessage());
			lse.initCause(e);
			throw LSDriverExceptionHelper.create(lse,connectionContext.getLocale());			
		}
	}

	/**
	 * Only BLOB columns yield a Blob, taken from the cursor as is; NULL gives null, and every
	 * other type, including BINARY, is a type error.
	 */
	public Blob getBlob(int columnIndex) throws LSDriverException
	{
		try
		{
			Blob result;
			checkGetAccess(columnIndex);
			columnIndex--;
			switch (resultType.getColumnType(columnIndex))
			{
				case WrapperTypes.BLOB :
					result = cursor.getBlob(columnIndex);
					break;
				case WrapperTypes.NULL :
					cursor.getNull(columnIndex);
					result = null;
					break;
				default :
					throw new LSDriverException("Type of "
						+ (columnIndex + 1)
						+ " not compatible to Blob");
			}
			rsController.call(RSController.APICALL_GET);
			return result;
		}
		catch (LeSelectException e)
		{
			TraceLog.Error(e,e);
			throw LSDriverExceptionHelper.create(e,connectionContext.getLocale());
		}catch (Exception e) {
			TraceLog.Error(e,e);
			LeSelectException lse = new LeSelectInternalException(e.getLocalizedMessage());
			lse.initCause(e);
			throw LSDriverExceptionHelper.create(lse,connectionContext.getLocale());			
		}
	}

	/**
	 * Returns the cursor's value in its natural Java type, boxing INTEGER, BOOLEAN and DOUBLE.
	 * BINARY goes through getBinaryStream, which adds its own GET record and makes the stream
	 * theOpenedStream. NULL returns whatever cursor.getNull gives. An unknown type raises
	 * LSDriverInternalException, and only LeSelectException is converted, without logging.
	 */
	public Object getObject(int columnIndex) throws LSDriverException
	{
		try
		{
			Object result;
			checkGetAccess(columnIndex);
			columnIndex--;
			int type = resultType.getColumnType(columnIndex);
			switch (type)
			{
				case WrapperTypes.INTEGER :
					result = new Integer(cursor.getInt(columnIndex));
					break;
				case WrapperTypes.BOOLEAN :
					result = new Boolean(cursor.getBoolean(columnIndex));
					break;
				case WrapperTypes.DOUBLE :
					result = new Double(cursor.getDouble(columnIndex));
					break;
				case WrapperTypes.STRING :
					result = cursor.getString(columnIndex);
					break;
				case WrapperTypes.BINARY :
					result = getBinaryStream(columnIndex + 1);
					break;
				case WrapperTypes.TIMESTAMP :
					result = cursor.getTimestamp(columnIndex);
					break;
				case WrapperTypes.TIME :
					result = cursor.getTime(columnIndex);
					break;
				case WrapperTypes.DATE :
					result = cursor.getDate(columnIndex);
					break;
				case WrapperTypes.NULL :
					result = cursor.getNull(columnIndex);
					break;
				case WrapperTypes.DECIMAL :
					result = cursor.getBigDecimal(columnIndex);
					break;
				case WrapperTypes.BLOB :
					result = cursor.getBlob(columnIndex);
					break;
				default :
					throw new LSDriverInternalException("Internal error: unknown type "
						+ type
						+ " in column "
						+ (columnIndex + 1));
			}

			rsController.call(RSController.APICALL_GET);
			return result;
		}
		catch (LeSelectException e)
		{
			throw LSDriverExceptionHelper.create(e,connectionContext.getLocale());
		}
	}

	/**
	 * Case-insensitive linear search that returns the first match as a 1-based index, so duplicate
	 * names resolve to the lowest index; with columns ID and Name, findColumn("name") returns 2. A
	 * null name matches nothing and ends in the not-found error. Only the closed state is checked,
	 * and no call is recorded with the controller.
	 */
	public int findColumn(String columnName) throws LSDriverException
	{
		checkNotClosed();
		int count;
		for (count = 0; count < getColumnsCount(); count++)
		{
			String colName = resultType.getColumnName(count);
			if (colName.equalsIgnoreCase(columnName))
			{
				return count + 1;
			}
		}
		throw new LSDriverException("LSResultSet:findColumn: column "
			+ columnName
			+ " not found");
	}

	/**
	 * Reports the cursor's null flag for the value read last; rsController.check decides whether
	 * the call is allowed in the current state before it is recorded.
	 */
	public boolean wasNull() throws LSDriverException
	{
		try
		{
			rsController.check(RSController.APICALL_WASNULL);
			rsController.call(RSController.APICALL_WASNULL);
			return cursor.wasNull();

		}
		catch (LeSelectException e)
		{
			TraceLog.Error(e,e);	
			throw LSDriverExceptionHelper.create(e,connectionContext.getLocale());
		}
		catch (Exception e) {
			TraceLog.Error(e,e);
			LeSelectException lse = new LeSelectInternalException(e.getLocalizedMessage());
			lse.initCause(e);
			throw LSDriverExceptionHelper.create(lse,connectionContext.getLocale());			
		}
	}

	/**
	 * Fails once closed; otherwise builds the metadata on first use and returns the cached object
	 * afterwards.
	 */
	public LSResultSetMetaData lsGetMetaData() throws LSDriverException
	{
		checkNotClosed();
		if (resultSetMetaData == null)
			resultSetMetaData =
				new LSResultSetMetaDataImpl(connectionContext, resultType);
		return resultSetMetaData;
	}

	/**
	 * Returns the same cached object as lsGetMetaData, typed as the JDBC interface.
	 */
	public ResultSetMetaData getMetaData() throws LSDriverException
	{
		return lsGetMetaData();
	}

	/**
	 * Advances to the next row. Once the end has been reported, later calls return false without
	 * touching the cursor. Each call closes the stream handed out for the previous row. The query
	 * info counts only real rows. On an engine or runtime failure the exception is stored in the
	 * query info and the cursor and context are closed before rethrowing.
	 */
	public boolean next() throws LSDriverException
	{
		try
		{
			// Runs on every call, including one that then returns false straight away.
			queryContext.startExecuting();

			rsController.check(RSController.APICALL_NEXT);
			// 256: the result set has already been fully read
			if (rsController.isSet(RSController.FLAG_NO_MORE_ROWS))
			{
				return false;
			}
			try
			{
				// A failure closing the old stream is ignored, and the field is cleared anyway, so
				// a stream from the previous row is never closed a second time.
				if (theOpenedStream != null)
				{
					theOpenedStream.close();
				}
			}
			catch (IOException e)
			{
			}
			theOpenedStream = null;
			boolean hasMore = cursor.next();
			// Called after every cursor advance, whether or not a row came back.
			queryContext.setReadyForNext();
			if (hasMore)
			{
				queryContext.getQueryInfo().incrementNbRows();
				currentRow++;
				rsController.call(RSController.APICALL_NEXT);
				return true;
			}
			// At the end, the row number drops back to 0, and the value 256 is passed with the
			// NEXT call.
			currentRow = 0;
			rsController.call(
				RSController.APICALL_NEXT,
				256);
			return false;
		}
		catch (LSDriverException e)
		{
			TraceLog.Error(e,e);
			// Driver exceptions are only logged and rethrown; unlike the cases below, the cursor
			// and query context stay open.
			throw e;
		}
		catch (LeSelectException e)
		{
			TraceLog.Error(e,e);
			// The failure is stored in the query info before the cursor and context are closed, so
			// whoever reads that info later can see why the query stopped.
			queryContext.getQueryInfo().setException(e);
			cursor.close();
			queryContext.close();
			throw LSDriverExceptionHelper.create(e,connectionContext.getLocale());
		} catch( Exception e)
		{
			TraceLog.Error(e,e);
			queryContext.getQueryInfo().setException(e);
			if(cursor != null)
				cursor.close();
			queryContext.close();
			LeSelectException lsException = new LeSelectInternalException(e.getMessage());
			lsException.initCause(e);
			throw LSDriverExceptionHelper.create(lsException,connectionContext.getLocale());
		}
		
	}

	/**
	 * 1-based current row, or 0 before the first row and after the end; it does not check whether
	 * the result set is closed.
	 */
	public int getRow()
	{
		return currentRow;
	}

	/**
	 * Closes, in order, the open stream, the cursor, the query, then marks the set closed and
	 * closes the query context. Any exception is logged and skips the remaining steps; if the
	 * stream close throws, for example, the cursor stays open and the set is not marked closed. A
	 * closed set skips straight to the final trace.
	 */
	public void lsClose()
	{
		if (!isClosed())
		{
			try
			{
				if (theOpenedStream != null)
				{
					theOpenedStream.close();
				}

				cursor.close();

				if (query != null)
					query.close();

				// Fields are cleared only after their resources are closed, and before setClosed,
				// so a later call sees null references rather than closed objects.
				query = null;
				cursor = null;
				resultSetMetaData = null;
				setClosed();
				if (queryContext != null)
					closeQuery(queryContext);
				if ( TraceLog.S.wouldTrace())
					TraceLog.S("Result set is closed");
			}
			catch (Exception e)
			{
				TraceLog.Error(e,e);
			}

		} 
		if ( TraceLog.S.wouldTrace())
			TraceLog.S("Result set is already closed");
	}

	/**
	 * When the object is collected, it calls the inherited close() before the superclass finalizer
	 * runs.
	 */
	protected void finalize() throws Throwable
	{
		close();
		super.finalize();
	}

	/**
	 * Guards the methods that do not go through rsController, such as findColumn and
	 * lsGetMetaData.
	 */
	private void checkNotClosed() throws LSDriverException
	{
		if (isClosed())
		{
			throw new LSDriverException("Result set is closed");
		}
	}

	/**
	 * The controller check runs first, so a call in the wrong state fails before the index is
	 * looked at. The index is 1-based: with 3 columns, 1 to 3 pass while 0 and 4 are rejected.
	 */
	private void checkGetAccess(int columnIndex) throws LSDriverException
	{
		rsController.check(RSController.APICALL_GET);
		if (columnIndex < 1 || columnIndex > getColumnsCount())
		{
			throw new LSDriverException("Column out of range: " + columnIndex);
		}
	}

	/**
	 * Locks on the context itself, so closing never overlaps other code that synchronizes on the
	 * same context object.
	 */
	public void closeQuery(ServerQueryContext queryContext)
	{
		synchronized (queryContext)
		{
			queryContext.close();
		}
	}

	/**
	 * This method and every method below it throw JdbcNotImplementedException named after the
	 * calling method, obtained from ExceptionHelper.getMethodName.
	 */
	public int getHoldability() throws SQLException
	{
		throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
	}

	public Reader getNCharacterStream(int columnIndex) throws SQLException
	{
		throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
	}

	public Reader getNCharacterStream(String columnLabel) throws SQLException
	{
		throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
	}

	public NClob getNClob(int columnIndex) throws SQLException
	{
		throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
	}

	public NClob getNClob(String columnLabel) throws SQLException
	{
		throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
	}

	public String getNString(int columnIndex) throws SQLException
	{
		throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
	}

	public String getNString(String columnLabel) throws SQLException
	{
		throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
	}

	public RowId getRowId(int columnIndex) throws SQLException
	{
		throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
	}

	public RowId getRowId(String columnLabel) throws SQLException
	{
		throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
	}

	public SQLXML getSQLXML(int columnIndex) throws SQLException
	{
		throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
	}

	public SQLXML getSQLXML(String columnLabel) throws SQLException
	{
		throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
	}

	/**
	 * No update method is supported in any overload, whether addressed by index or by label, with
	 * or without a length.
	 */
	public void updateAsciiStream(int columnIndex, InputStream inputStream)
		throws SQLException
	{
		throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
	}

	public void updateAsciiStream(String columnLabel, InputStream inputStream)
		throws SQLException
	{
		throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
	}

	public void updateAsciiStream(
		int columnIndex,
		InputStream inputStream,
		long length)
		throws SQLException
	{
		throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
	}

	public void updateAsciiStream(
		String columnLabel,
		InputStream inputStream,
		long length)
		throws SQLException
	{
		throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
	}

	public void updateBinaryStream(int columnIndex, InputStream inputStream)
		throws SQLException
	{
		throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
	}

	public void updateBinaryStream(String columnLabel, InputStream inputStream)
		throws SQLException
	{
		throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
	}

	public void updateBinaryStream(
		int columnIndex,
		InputStream inputStream,
		long length)
		throws SQLException
	{
		throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
	}

	public void updateBinaryStream(
		String columnLabel,
		InputStream inputStream,
		long length)
		throws SQLException
	{
		throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
	}

	public void updateBlob(int columnIndex, InputStream inputStream)
		throws SQLException
	{
		throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
	}

	public void updateBlob(String columnLabel, InputStream inputStream)
		throws SQLException
	{
		throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
	}

	public void updateBlob(
		int columnIndex,
		InputStream inputStream,
		long length)
		throws SQLException
	{
		throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
	}

	public void updateBlob(
		String columnLabel,
		InputStream inputStream,
		long length)
		throws SQLException
	{
		throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
	}

	public void updateCharacterStream(int columnIndex, Reader reader)
		throws SQLException
	{
		throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
	}

	public void updateCharacterStream(String columnLabel, Reader reader)
		throws SQLException
	{
		throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
	}

	public void updateCharacterStream(
		int columnIndex,
		Reader reader,
		long length)
		throws SQLException
	{
		throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
	}

	public void updateCharacterStream(
		String columnLabel,
		Reader reader,
		long length)
		throws SQLException
	{
		throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
	}

	public void updateClob(int columnIndex, Reader reader) throws SQLException
	{
		throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
	}

	public void updateClob(String columnLabel, Reader reader)
		throws SQLException
	{
		throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
	}

	public void updateClob(int columnIndex, Reader reader, long length)
		throws SQLException
	{
		throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
	}

	public void updateClob(String columnLabel, Reader reader, long length)
		throws SQLException
	{
		throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
	}

	public void updateNCharacterStream(int columnIndex, Reader reader)
		throws SQLException
	{
		throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
	}

	public void updateNCharacterStream(String columnLabel, Reader reader)
		throws SQLException
	{
		throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
	}

	public void updateNCharacterStream(
		int columnIndex,
		Reader reader,
		long length)
		throws SQLException
	{
		throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
	}

	public void updateNCharacterStream(
		String columnLabel,
		Reader reader,
		long length)
		throws SQLException
	{
		throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
	}

	/**
	 * The NClob, NString, RowId and SQLXML updaters are unsupported, matching the unsupported
	 * getters for those types above.
	 */
	public void updateNClob(int columnIndex, NClob nClob) throws SQLException
	{
		throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
	}

	public void updateNClob(String columnLabel, NClob nClob)
		throws SQLException
	{
		throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
	}

	public void updateNClob(int columnIndex, Reader reader)
		throws SQLException
	{
		throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
	}

	public void updateNClob(String columnLabel, Reader reader)
		throws SQLException
	{
		throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
	}

	public void updateNClob(int columnIndex, Reader reader, long length)
		throws SQLException
	{
		throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
	}

	public void updateNClob(String columnLabel, Reader reader, long length)
		throws SQLException
	{
		throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
	}

	public void updateNString(int columnIndex, String nString)
		throws SQLException
	{
		throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
	}

	public void updateNString(String columnLabel, String nString)
		throws SQLException
	{
		throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
	}

	public void updateRowId(int columnIndex, RowId rowId) throws SQLException
	{
		throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
	}

	public void updateRowId(String columnLabel, RowId rowId)
		throws SQLException
	{
		throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
	}

	public void updateSQLXML(int columnIndex, SQLXML xmlObject)
		throws SQLException
	{
		throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
	}

	public void updateSQLXML(String columnLabel, SQLXML xmlObject)
		throws SQLException
	{
		throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
	}

	/**
	 * Wrapper support is also unimplemented, so both isWrapperFor and unwrap throw instead of
	 * answering false or returning an object.
	 */
	public boolean isWrapperFor(Class<?> iface) throws SQLException
	{
		throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
	}

	public <T> T unwrap(Class<T> iface) throws SQLException
	{
		throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
	}

}
