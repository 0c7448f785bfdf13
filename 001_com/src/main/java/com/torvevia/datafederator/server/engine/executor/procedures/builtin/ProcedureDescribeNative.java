/*
 * Implements a built-in procedure that takes a connector name and a native query text and asks
 * that connector to describe the query without running it. It returns one row per result column,
 * giving the column's name, type code, type name, size and decimal digits. The constructor checks
 * catalog access, opens a wrapper session and statement, fetches the result metadata and records
 * the column count. If the connector fails or returns no metadata, the constructor closes what it
 * opened before throwing. next walks the metadata with a one-based cursor, and fillHolders,
 * computeSize and computeScale convert each column's wrapper-level description through
 * LSJdbcHelper.
 */
package com.torvevia.datafederator.server.engine.executor.procedures.builtin;

import com.torvevia.datafederator.server.core.WrapperReference;
import com.torvevia.datafederator.server.core.WrapperSession;
import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.engine.executor.holders.IntHolder;
import com.torvevia.datafederator.server.engine.executor.holders.StringHolder;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureArgument;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureDescriptionHelper;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureEntry;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureExceptionHelper;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureExecution;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureSignature;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureSignatureImpl;
import com.torvevia.datafederator.server.legacycore.DBAction;
import com.torvevia.datafederator.server.legacycore.LSJdbcHelper;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectExceptionHelper;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperResultSetMetaData;
import com.torvevia.datafederator.spi.wrapper.WrapperStatement;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;
import com.sap.tracelog.TraceLog;

import java.util.Locale;

public class ProcedureDescribeNative extends AbstractBuiltInProcedure {
	// constants
	private static final String NAME = "describeNative";

	// members, column indexes used with the metadata start from one
	private int columnCount = 0;

	/**
	 * Last metadata column emitted: 0 before the first row, and incremented before reading, so the
	 * first row uses column 1 and the last uses columnCount.
	 */
	private int columnIndex = 0;

	private String connector;

	/**
	 * Result metadata from the connector, read by every next call; it is kept alongside the
	 * statement and session, which stay open until close.
	 */
	private WrapperResultSetMetaData wrsmd = null;

	private WrapperSession wSession;
	private WrapperStatement wStatement;

	// row description
	private static final String DESCRIPTION_KEY = "DESCRIPTION_DESCRIBE_NATIVE_QUERY";

	private static final String[] COLUMN_NAMES = { "COLUMN_NAME", "DATA_TYPE", "TYPE_NAME", "COLUMN_SIZE",
			"DECIMAL_DIGITS" };

	private static final int[] COLUMN_TYPES = { // LeSelect type codes
	WrapperTypes.STRING,
			WrapperTypes.INTEGER,
			WrapperTypes.STRING,
			WrapperTypes.INTEGER,
			WrapperTypes.INTEGER };

	// prototype
	private static final ProcedureSignature SIGNATURE = new ProcedureSignatureImpl(
			NAME, new int[] { WrapperTypes.STRING,
					WrapperTypes.STRING
			}, COLUMN_TYPES, COLUMN_NAMES);

	public static ProcedureEntry getRoutineEntry() {
		return new ProcedureEntry() {
			private final ProcedureSignature[] signatures = new ProcedureSignature[] { SIGNATURE };

			@Override
			public String getName() {
				return NAME;
			}

			@Override
			public String getDescription(Locale locale) {
				return ProcedureDescriptionHelper.getDescription(
						DESCRIPTION_KEY, locale);
			}

			@Override
			public ProcedureSignature[] getSignatures() {
				return this.signatures;
			}

			@Override
			public ProcedureExecution getInstance(
					ProcedureSignature signature,
					ProcedureArgument[] arguments,
					ServerQueryContext queryContext) throws LeSelectException {
				return new ProcedureDescribeNative(signature, arguments,
						queryContext);
			}
		};
	}

	public ProcedureDescribeNative(ProcedureSignature signature,
			ProcedureArgument[] arguments, ServerQueryContext queryContext)
			throws LeSelectException {
		super(signature, arguments, queryContext);
		// The connector name serves both as the catalog name for the authorization check and as
		// the wrapper reference.
		this.connector = arguments[0].stringValue();
		// first check if the user is authorized to access the catalog:
		if (!queryContext.getConnectionContext().checkAuthorization(
				DBAction.ACCESS_CATALOG, this.connector)) {
			throw ProcedureExceptionHelper
					.insufficientPrivilege(getSignature());
		}

		String query = arguments[1].stringValue();

		try {
			// Session and statement are held in fields rather than locals because the metadata is
			// still read later by next; close releases them.
			this.wSession = queryContext.getQuerySession()
					.getWrapperSession(new WrapperReference(this.connector));
			this.wStatement = wSession.getConnection().createStatement();
			this.wrsmd = this.wStatement.describe(query);

			// A null description means the connector does not support describe, so the resources
			// just opened are released before the error is thrown.
			if (this.wrsmd == null) {
				close();
				throw ProcedureExceptionHelper
						.describeIsNotSupported(this.connector);
			}

			this.columnCount = this.wrsmd.getColumnCount();
		} catch (WrapperException e) {
			// Connector errors also release the session and statement before being converted into
			// a LeSelect exception tagged with the connector reference.
			close();
			throw LeSelectExceptionHelper.createFromWrapper(
					new WrapperReference(this.connector), e);
		}
	}

	@Override
	public void cancel() {
		// should be a no-op for this procedure
	}

	@Override
	public void close() {
		// A failure to close the statement is only traced, so the session below is still closed.
		if (this.wStatement != null) {
			try {
				this.wStatement.close();
			} catch (WrapperException e) {
				TraceLog.Error(e, e.getMessage());
			}
		}
		if (this.wSession != null) {
			this.wSession.close();
			this.wSession = null;
		}
	}

	@Override
	public String getName() {
		return NAME;
	}

	/*
	 * One row per column described by the native query.
	 */
	@Override
	public boolean next() throws LeSelectException {
		// Example: with 3 described columns, successive calls see columnIndex 0, 1 and 2 and
		// return rows for columns 1 to 3; the fourth call finds 3 < 3 false and ends the result.
		if (this.columnIndex < this.columnCount) {
			try {
				fillHolders();
				return true;
			} catch (WrapperException e) {
				throw LeSelectExceptionHelper.createFromWrapper(
						new WrapperReference(this.connector), e);
			}
		}
		return false;
	}

	private void fillHolders() throws WrapperException, LeSelectException {
		this.columnIndex++;

		StringHolder colHolder = (StringHolder) valueHolders[0];

		colHolder.isNull = false;
		colHolder.value = this.wrsmd.getColumnName(this.columnIndex);

		// The wrapper type code is mapped to a LeSelect type code, and TYPE_NAME is derived from
		// that mapped code rather than taken from the connector.
		int colType = LSJdbcHelper.wrapperTypeToLeSelectType(this.wrsmd
				.getColumnType(this.columnIndex));

		IntHolder colTypeHolder = (IntHolder) valueHolders[1];

		colTypeHolder.isNull = false;
		colTypeHolder.value = colType;

		StringHolder typeNameHolder = (StringHolder) valueHolders[2];
		typeNameHolder.isNull = false;
		typeNameHolder.value = LSJdbcHelper.leSelectTypeName(colType);

		IntHolder precisionHolder = (IntHolder) valueHolders[3];

		int pres = computeSize();
		precisionHolder.isNull = false;
		precisionHolder.value = pres;

		IntHolder scaleHolder = (IntHolder) valueHolders[4];

		// a negative scale is reported as null
		int scale = computeScale();
		scaleHolder.isNull = (scale < 0);
		scaleHolder.value = (scale >= 0 ? scale : 0);
	}

	/**
	 * LSJdbcHelper adjusts the raw column size according to the wrapper type; both values are read
	 * at the current columnIndex, so this must run after fillHolders has advanced it.
	 */
	private int computeSize() throws LeSelectException, WrapperException {
		// compute precision/size
		int size = this.wrsmd.getColumnSize(this.columnIndex);
		int wrappertype = this.wrsmd.getColumnType(this.columnIndex);

		return LSJdbcHelper.wrapperTypeColumnSize(wrappertype, size);
	}

	/**
	 * Same pattern as computeSize but for the scale; a negative result is turned into a null by
	 * fillHolders.
	 */
	private int computeScale() throws LeSelectException, WrapperException {
		int scale = this.wrsmd.getColumnScale(this.columnIndex);
		int wrappertype = this.wrsmd.getColumnType(this.columnIndex);

		return LSJdbcHelper.wrapperTypeScale(wrappertype, scale);
	}

}
