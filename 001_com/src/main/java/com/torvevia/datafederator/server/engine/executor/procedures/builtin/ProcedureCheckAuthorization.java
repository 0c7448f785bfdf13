/*
 * Implements a built-in procedure that takes a catalog name and an action name and returns one row
 * saying whether the current connection may perform that action on that catalog. getRoutineEntry
 * exposes the name, the localized description and one signature, and its getInstance builds a new
 * instance for each call. The constructor validates both arguments and computes the authorization
 * result straight away, storing it in allowed. next then emits that stored result as a single row
 * and reports no further rows.
 */
package com.torvevia.datafederator.server.engine.executor.procedures.builtin;

import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.engine.executor.holders.BooleanHolder;
import com.torvevia.datafederator.server.engine.executor.holders.StringHolder;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureArgument;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureDescriptionHelper;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureEntry;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureExceptionHelper;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureExecution;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureSignature;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureSignatureImpl;
import com.torvevia.datafederator.server.legacycore.DBAction;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

import java.util.Locale;

public class ProcedureCheckAuthorization extends AbstractBuiltInProcedure {
	// constants
	private static final String NAME = "checkAuthorization";
	/**
	 * Set by the first next call so that the single result row is produced only once; every later
	 * call returns false.
	 */
	private boolean nextCalled = false;
	private boolean allowed;
	private static final String DESCRIPTION_KEY = "DESCRIPTION_CHECK_AUTHORIZATION";
	private static final String[] COLUMN_NAMES = { "ACTION", "ALLOWED" };
	private static final int[] COLUMN_TYPES = {	// LeSelect type codes
	WrapperTypes.STRING,
			WrapperTypes.BOOLEAN };

	/**
	 * Two string inputs, catalog then action, and a result row made of an ACTION string and an
	 * ALLOWED boolean.
	 */
	private static final ProcedureSignature SIGNATURE = new ProcedureSignatureImpl(
			NAME, new int[] { WrapperTypes.STRING,
					WrapperTypes.STRING },
			COLUMN_TYPES, COLUMN_NAMES);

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
				return signatures;
			}

			@Override
			public ProcedureExecution getInstance(
					ProcedureSignature signature,
					ProcedureArgument[] arguments,
					ServerQueryContext queryContext) throws LeSelectException {
				return new ProcedureCheckAuthorization(signature, arguments,
						queryContext);
			}
		};
	}

	public ProcedureCheckAuthorization(ProcedureSignature signature,
			ProcedureArgument[] arguments, ServerQueryContext queryContext)
			throws LeSelectException {
		super(signature, arguments, queryContext);

		// check for null catalog
		if (arguments[0].isNull()) {
			// A null catalog is rejected before any authorization lookup takes place.
			throw ProcedureExceptionHelper.invalidArgumentValue("catalog",
					arguments[0].stringValue());
		}

		// determine the Action passed in argument
		DBAction action = DBAction.fromName(arguments[1].stringValue());
		// An action name that DBAction.fromName cannot map comes back as null and is rejected with
		// the same kind of invalid-argument error.
		if (action == null) {
			throw ProcedureExceptionHelper.invalidArgumentValue("action",
					arguments[1].stringValue());
		}

		// ...then compute the authorization result
		String catalog = arguments[0].stringValue();
		// The check runs once, at construction, so the row reports the authorization as it stood
		// when the procedure was instantiated, not when rows are fetched.
		this.allowed = queryContext.getConnectionContext()
				.checkAuthorization(action, catalog);

	}

	@Override
	public void cancel() {
		// should be a no-op for this procedure
	}

	@Override
	public void close() {
		// no closing of objects opened here
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public boolean next() throws LeSelectException {
		if (!this.nextCalled) // dummy next behaviour, 1st time only
		{
			// The ACTION column echoes the action argument string exactly as passed, not the
			// resolved DBAction.
			this.nextCalled = true;
			((StringHolder) valueHolders[0]).isNull = false;
			((StringHolder) valueHolders[0]).value = arguments[1].stringValue();
			((BooleanHolder) valueHolders[1]).isNull = false;
			((BooleanHolder) valueHolders[1]).value = this.allowed;
			return true;
		}
		// Second and later calls return false, which ends the one-row result.
		return false;
	}
}
