/*
 * Exposes the server's system parameters as a seven-column result, one row per parameter key, and
 * only administrators may run it. getRoutineEntry gives the procedure registry one no-argument
 * signature and a factory that builds a new instance for each call. The constructor checks admin
 * rights and captures the key array from SystemParameters. Each next() moves a row index through
 * that array, and fillHolders writes the current key's value, default, origin, read-only flag,
 * localized category and localized description into the inherited value holders. close() drops the
 * references, so it has to be the last call.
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
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.params.ParameterLocalizationHelper;
import com.torvevia.datafederator.server.params.Parameters;
import com.torvevia.datafederator.server.params.SystemParameters;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

import java.util.Locale;

public class ProcedureGetSystemParameters extends AbstractBuiltInProcedure {

	private static final String NAME = "getSystemParameters"; //$NON-NLS-1$

	private static final String DESCRIPTION_KEY = "DESCRIPTION_GET_SYSTEM_PARAMETERS"; //$NON-NLS-1$

	/**
	 * Parallel with COLUMN_TYPES: index i of each describes result column i. fillHolders casts
	 * valueHolders[i] to the holder class for that type, so READ_ONLY at index 4, the only
	 * BOOLEAN, needs a BooleanHolder. READ_ONLY is true when getPermission returns 2 or
	 * getEffectPolicy returns 1.
	 */
	private static final String[] COLUMN_NAMES = new String[] {
			"NAME", "VALUE", "DEFAULT_VALUE", "ORIGIN", "READ_ONLY", "CATEGORY", "DESCRIPTION" }; //$NON-NLS-1$   
	private static final int[] COLUMN_TYPES = new int[] { WrapperTypes.STRING, WrapperTypes.STRING, WrapperTypes.STRING, WrapperTypes.STRING, WrapperTypes.BOOLEAN, WrapperTypes.STRING, WrapperTypes.STRING };
	/**
	 * The empty argument-type array makes this a call with no parameters.
	 */
	private static final ProcedureSignature SIGNATURE = new ProcedureSignatureImpl(NAME, new int[0], COLUMN_TYPES, COLUMN_NAMES);

	public static ProcedureEntry getRoutineEntry() {
		return new ProcedureEntry() {

			private final ProcedureSignature[] signatures = new ProcedureSignature[] { SIGNATURE };

			public String getName() {
				return NAME;
			}

			public String getDescription(Locale locale) {
				return ProcedureDescriptionHelper.getDescription(DESCRIPTION_KEY, locale);
			}

			public ProcedureSignature[] getSignatures() {
				return signatures;
			}

			// Each execution gets its own instance, so the row index is never shared between
			// calls.
			public ProcedureExecution getInstance(ProcedureSignature signature, ProcedureArgument[] arguments,
					ServerQueryContext queryContext) throws LeSelectException {
				return new ProcedureGetSystemParameters(signature, arguments, queryContext);
			}
		};
	}

	private SystemParameters sysParams;
	private String[] paramsKeys;
	/**
	 * Row index into paramsKeys. It starts at -1 so that the first next() lands on index 0.
	 */
	private int currentRow;

	public ProcedureGetSystemParameters(ProcedureSignature signature, ProcedureArgument[] arguments,
			ServerQueryContext queryContext) throws LeSelectException {
		super(signature, arguments, queryContext);
		// The privilege check runs before any parameter is read, so a non-admin caller gets an
		// error at creation rather than rows.
		if (!queryContext.getConnectionContext().isAdmin()) {
			throw ProcedureExceptionHelper.insufficientPrivilege(getSignature());
		}
		sysParams = SystemParameters.getInstance();
		// The number of rows is fixed here by the array length, while each row's values are read
		// only when next() reaches that row.
		paramsKeys = sysParams.keys();
		currentRow = -1;
	}

	/**
	 * @see com.torvevia.datafederator.server.engine.executor.procedures.builtin.AbstractBuiltInProcedure#cancel()
	 */
	public void cancel() {
		//no-op processing
	}

	/**
	 * @see com.torvevia.datafederator.server.engine.executor.procedures.builtin.AbstractBuiltInProcedure#close()
	 */
	public void close() {
		// After this, next() would dereference a null key array.
		sysParams = null;
		paramsKeys = null;
	}

	/**
	 * @see com.torvevia.datafederator.server.engine.executor.procedures.builtin.AbstractBuiltInProcedure#next()
	 */
	public boolean next() throws LeSelectException {
		// The index is incremented before the bound check. With 3 keys, calls return true for rows
		// 0, 1 and 2, then false once currentRow reaches 3. An empty key array yields no rows.
		currentRow++;
		if (currentRow < paramsKeys.length) {
			fillHolders();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * @see com.torvevia.datafederator.server.engine.executor.procedures.builtin.AbstractBuiltInProcedure#getName()
	 */
	public String getName() {
		return NAME;
	}

	/**
	 * Fills in the data for the current row.
	 *
	 * @throws LeSelectException if a problem occurs
	 */
	private void fillHolders() throws LeSelectException {
		((StringHolder) valueHolders[0]).isNull = false;
		((StringHolder) valueHolders[0]).value = paramsKeys[currentRow];
		((StringHolder) valueHolders[1]).isNull = false;
		((StringHolder) valueHolders[1]).value = sysParams.getString(paramsKeys[currentRow]);
		((StringHolder) valueHolders[2]).isNull = false;
		((StringHolder) valueHolders[2]).value = sysParams.getDefaultValue(paramsKeys[currentRow]);
		((StringHolder) valueHolders[3]).isNull = false;
		((StringHolder) valueHolders[3]).value = Parameters.intOriginToString(sysParams.getValueOrigin(paramsKeys[currentRow]));
		((BooleanHolder) valueHolders[4]).isNull = false;
		((BooleanHolder) valueHolders[4]).value = sysParams.getPermission(paramsKeys[currentRow]) == 2
				|| sysParams.getEffectPolicy(paramsKeys[currentRow]) == 1;
		// Category is the one column here that can be SQL NULL. A parameter without a category
		// sets isNull and clears value, so no category from the previous row is left in the reused
		// holder. Otherwise the enum constant's name is used as a localization key for the
		// connection's locale, and the description key in the last column is localized the same
		// way.
		Parameters.ParameterCategory pc = sysParams.getCategory(paramsKeys[currentRow]);
		if (pc == null) {
			((StringHolder) valueHolders[5]).isNull = true;
			((StringHolder) valueHolders[5]).value = null;
		} else {
			((StringHolder) valueHolders[5]).isNull = false;
			((StringHolder) valueHolders[5]).value = ParameterLocalizationHelper.getLocalizedMessage(pc.name(), queryContext
					.getConnectionContext().getLocale());
		}
		((StringHolder) valueHolders[6]).isNull = false;
		((StringHolder) valueHolders[6]).value = ParameterLocalizationHelper.getLocalizedMessage(sysParams
				.getDescriptionKey(paramsKeys[currentRow]), queryContext.getConnectionContext().getLocale());
	}

}
