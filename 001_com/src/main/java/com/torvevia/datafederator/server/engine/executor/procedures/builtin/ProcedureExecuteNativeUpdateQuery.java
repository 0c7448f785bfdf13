/*
 * Implements a built-in procedure that takes a connector name and a native update statement, runs
 * the statement on that connector and returns one row holding the affected-row count. The
 * constructor rejects null arguments, checks catalog access and wraps the text in a minimal
 * WrapperQuery. It then executes the query through a statement created on a fresh wrapper session
 * and closes both before returning. next emits the stored count once, so close and cancel have
 * nothing left to release.
 */
package com.torvevia.datafederator.server.engine.executor.procedures.builtin;

import com.torvevia.datafederator.server.core.WrapperReference;
import com.torvevia.datafederator.server.core.WrapperSession;
import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.engine.executor.WrapperQueryContextImpl;
import com.torvevia.datafederator.server.engine.executor.holders.IntHolder;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureArgument;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureDescriptionHelper;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureEntry;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureExceptionHelper;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureExecution;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureSignature;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureSignatureImpl;
import com.torvevia.datafederator.server.legacycore.DBAction;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.spi.wrapper.InvalidUnionQueryException;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperQuery;
import com.torvevia.datafederator.spi.wrapper.WrapperQueryContext;
import com.torvevia.datafederator.spi.wrapper.WrapperQueryParameterSet;
import com.torvevia.datafederator.spi.wrapper.WrapperStatement;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;
import com.torvevia.datafederator.spi.wrapper.WrapperUnionQuery;
import com.sap.tracelog.TraceLog;

import java.util.Locale;

public class ProcedureExecuteNativeUpdateQuery extends
		AbstractBuiltInProcedure {

	// constants
	private static final String NAME = "executeNativeUpdateQuery";

	// row description
	private static final String DESCRIPTION_KEY = "DESCRIPTION_EXECUTE_NATIVE_UPDATE_QUERY";

	private static final String[] COLUMN_NAMES = { "AFFECTED_ROWS" };

	private static final int[] COLUMN_TYPES = { // LeSelect type codes
	WrapperTypes.INTEGER };

	// prototype
	private static final ProcedureSignature SIGNATURE = new ProcedureSignatureImpl(
			NAME, new int[] { WrapperTypes.STRING,
					WrapperTypes.STRING
			}, COLUMN_TYPES, COLUMN_NAMES);

	public static ProcedureEntry getRoutineEntry() {
		return new ProcedureEntry() {
			private final ProcedureSignature[] signatures = new ProcedureSignature[] { ProcedureExecuteNativeUpdateQuery.SIGNATURE };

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
				return new ProcedureExecuteNativeUpdateQuery(signature,
						arguments, queryContext);
			}
		};
	}

	// members
	private String connector;
	/**
	 * Count returned by executeUpdate during construction and reported unchanged by next.
	 */
	int affectedRows;
	/**
	 * True until the single result row has been emitted.
	 */
	boolean initialFetch = true;

	@Override
	public String getName() {
		return NAME;
	}

	public ProcedureExecuteNativeUpdateQuery(ProcedureSignature signature,
			ProcedureArgument[] arguments, ServerQueryContext queryContext)
			throws LeSelectException {
		super(signature, arguments, queryContext);

		this.connector = this.arguments[0].stringValue();
		if (arguments[0].isNull()) {// reject a null connector name
			throw ProcedureExceptionHelper.invalidArgumentValue("connector",
					arguments[0].stringValue());
		}

		// The native query text must also be non-null, since it is handed to the connector as-is.
		if (arguments[1].isNull()) {
			throw ProcedureExceptionHelper.invalidArgumentValue("native query",
					arguments[1].stringValue());
		}

		// first check if the user is authorized to
		// access the catalog:
		if (!queryContext.getConnectionContext().checkAuthorization(
				DBAction.ACCESS_CATALOG, this.connector)) {
			throw ProcedureExceptionHelper
					.insufficientPrivilege(getSignature());
		}

		// Wraps the raw text; the connector receives it unparsed through getSQLString.
		WrapperQuery query = createWrapperQuery(arguments[1].stringValue());
		WrapperStatement wStatement = null;

		// The session is obtained before the try, so the finally below closes it on both success
		// and failure.
		WrapperSession wSession = queryContext.getQuerySession()
				.getWrapperSession(new WrapperReference(this.connector));
		try {
			wStatement = wSession.getConnection().createStatement();
			// The wrapper query context carries the query ID from the server context, with null
			// passed as its second argument.
			WrapperQueryContext wrapperQueryContext = new WrapperQueryContextImpl(
					queryContext.getQueryID(), null, queryContext);

			this.affectedRows = wStatement.executeUpdate(query,
					wrapperQueryContext);

		} catch (WrapperException e) {
			// Connector errors surface as a native-query execution error naming the connector,
			// unlike the generic wrapper conversion used by the other procedures here.
			throw ProcedureExceptionHelper.errorWhileExecutingNativeQuery(
					this.connector, e);
		} finally {
			// close everything
			if (wStatement != null) {
				// A failure to close the statement is only traced, so the session is still closed
				// afterwards.
				try {
					wStatement.close();
				} catch (WrapperException e) {
					TraceLog.Error(e, e.getMessage());
				}
			}
			if (wSession != null) {
				wSession.close();
				wSession = null;
			}
		}
	}

	@Override
	public void cancel() {
	}

	@Override
	public void close() {
	}

	@Override
	public boolean next() throws LeSelectException {
		// Example: an update touching 5 rows yields one row with AFFECTED_ROWS = 5 on the first
		// call; the second call returns false.
		if (this.initialFetch) {
			IntHolder colHolder = (IntHolder) this.valueHolders[0];
			colHolder.isNull = false;
			colHolder.value = this.affectedRows;
			this.initialFetch = false;
			return true;
		}
		return false;
	}

	/**
	 * Adapter that returns the given text as the SQL for any parameter set, reports no expected
	 * result types or sizes, answers false to isSimple and refuses conversion to a union query.
	 */
	private WrapperQuery createWrapperQuery(final String sql) {
		return new WrapperQuery() {
			@Override
			public int[] getExpectedResultTypes() {
				return null;
			}

			@Override
			public String getPartialOpTreeQuery() {
				return null;
			}

			@Override
			public String getSQLString() {
				return sql;
			}

			@Override
			public String getSQLString(WrapperQueryParameterSet parameterSet) {
				return sql;
			}

			@Override
			public boolean isSimple() {
				return false;
			}

			@Override
			public WrapperUnionQuery toUnionQuery()
					throws InvalidUnionQueryException {
				// Always throws, so any caller that tries to treat this statement as a union query
				// gets InvalidUnionQueryException.
				throw new InvalidUnionQueryException();
			}

			@Override
			public int[] getExpectedResultSizes() {
				return null;
			}

		};
	}

}
