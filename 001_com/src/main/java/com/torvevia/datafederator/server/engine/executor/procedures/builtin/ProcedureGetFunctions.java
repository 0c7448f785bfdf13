package com.torvevia.datafederator.server.engine.executor.procedures.builtin;

import com.torvevia.datafederator.server.api.ConnectionContext;
import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.engine.executor.functions.FunctionEntry;
import com.torvevia.datafederator.server.engine.executor.functions.FunctionRepository;
import com.torvevia.datafederator.server.engine.executor.holders.StringHolder;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureArgument;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureDescriptionHelper;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureEntry;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureExecution;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureSignature;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureSignatureImpl;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

import java.util.Iterator;
import java.util.Locale;

/**
 * An api that allow to request the server for its functions list.<br>
 * <br>
 * Return values :<br>
 * <code>FUNCTION_NAME, FUNCTION_DESCRIPTION, FUNCTION_CATEGORY</code><br>
 */
public class ProcedureGetFunctions extends AbstractBuiltInProcedure {
	private static final String NAME = "getFunctions";

	private static final String DESCRIPTION_KEY = "DESCRIPTION_GET_FUNCTIONS";

	/**
	 * Column order must match the holder indexes in fillHolders().
	 */
	private static final String[] COLUMN_NAMES = { "FUNCTION_NAME", "FUNCTION_DESCRIPTION", "FUNCTION_CATEGORY" };

	private static final int[] COLUMN_TYPES = { WrapperTypes.STRING, WrapperTypes.STRING, WrapperTypes.STRING };

	private static final ProcedureSignature SIGNATURE = new ProcedureSignatureImpl(NAME, new int[] {},
			COLUMN_TYPES, COLUMN_NAMES);

	/**
	 * Build internal procedure signature
	 * 
	 * @return {@link ProcedureEntry} for this internal procedure with signature created.
	 */
	public static ProcedureEntry getRoutineEntry() {
		return new ProcedureEntry() {
			private final ProcedureSignature[] signatures = { SIGNATURE };

			public String getName() {
				return NAME;
			}

			public String getDescription(Locale locale) {
				return ProcedureDescriptionHelper.getDescription(DESCRIPTION_KEY, locale);
			}

			public ProcedureSignature[] getSignatures() {
				return signatures;
			}

			public ProcedureExecution getInstance(ProcedureSignature selectedSignature,
					ProcedureArgument[] actualParams, ServerQueryContext ctx) throws LeSelectException {
				return new ProcedureGetFunctions(selectedSignature, actualParams, ctx);
			}
		};
	}

	// Actual catalog function
	// Updated in next()
	// Set to null in close()
	private FunctionEntry currentFunction = null;

	// Iterator over available catalog functions.
	// Initialised in constructor
	// Set to null in close()
	private Iterator<FunctionEntry> functionEntryIterator = null;

	// Connection context, set in constructor
	private ConnectionContext connectionContext = null;

	// Locale for translation
	private Locale locale;

	/**
	 * Constructor managed by {@link ProcedureEntry#getInstance(ProcedureSignature, ProcedureArgument[], ServerQueryContext)}
	 * 
	 * @param signature
	 * @param actualParams
	 * @param ctx
	 * @throws LeSelectException in case of collection getter call failure
	 */
	public ProcedureGetFunctions(ProcedureSignature signature, ProcedureArgument[] actualParams,
			ServerQueryContext ctx) throws LeSelectException {
		super(signature, actualParams, ctx);
		// The connection locale is captured once, so all rows of one call use the same translation
		// language.
		connectionContext = ctx.getConnectionContext();

		locale = connectionContext.getLocale();
		// Iteration order is whatever FunctionRepository returns; this procedure applies no
		// sorting or filtering.
		functionEntryIterator = FunctionRepository.functionEntryIterator();
	}

	public void cancel() {
	}

	public void close() {
		// Drops the references only; a next() after close() would fail on the null iterator.
		functionEntryIterator = null;
		currentFunction = null;
	}

	public boolean next() throws LeSelectException {
		// Holders change only when another function exists, so after false they keep the last row.
		if (functionEntryIterator.hasNext()) {
			currentFunction = functionEntryIterator.next();
			fillHolders();
			return true;
		}
		return false;
	}

	public String getName() {
		return NAME;
	}

	/**
	 * Put value in the holders
	 */
	private void fillHolders() {
		((StringHolder) valueHolders[0]).isNull = false;
		((StringHolder) valueHolders[0]).value = currentFunction.getName();

		((StringHolder) valueHolders[1]).isNull = false;
		((StringHolder) valueHolders[1]).value = currentFunction.getDescription(locale);

		((StringHolder) valueHolders[2]).isNull = false;
		((StringHolder) valueHolders[2]).value = currentFunction.getCategory(locale);
	}
}
