/*
 * Lists the function signatures returned by FunctionRepository.signatureIterator() as rows, one
 * row per parameter of each signature. A signature with no parameters gets a single row whose
 * parameter columns are null. next() moves a cursor made of the repository iterator, a per-name
 * signature counter and a parameter index. fillHolders() turns the current position into seven
 * result columns, converting wrapper types to server type codes and names through LSJdbcHelper.
 * The constructor opens the iterator and sets the firstTime flag, and close() clears all cursor
 * state.
 */
package com.torvevia.datafederator.server.engine.executor.procedures.builtin;

import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.engine.executor.functions.FunctionRepository;
import com.torvevia.datafederator.server.engine.executor.functions.Signature;
import com.torvevia.datafederator.server.engine.executor.holders.IntHolder;
import com.torvevia.datafederator.server.engine.executor.holders.StringHolder;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureArgument;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureDescriptionHelper;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureEntry;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureExecution;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureSignature;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureSignatureImpl;
import com.torvevia.datafederator.server.legacycore.LSJdbcHelper;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

import java.util.Iterator;
import java.util.Locale;

/**
 * Return all available function signature (overloading)
 */
public class ProcedureGetFunctionSignatures extends AbstractBuiltInProcedure {
	/**
	 * Procedure name shared by the factory entry and getName().
	 */
	private static final String NAME = "getFunctionSignatures";

	private static final String DESCRIPTION_KEY = "DESCRIPTION_GET_FUNCTION_SIGNATURES";

	/**
	 * SIGNATURE_SEQ numbers the overloads of one name from 1. PARAMETER_SEQ numbers parameters
	 * from 1 and, like the two parameter type columns, is null for a signature with no parameters.
	 */
	private static final String[] COLUMN_NAMES = { "FUNCTION_NAME", "SIGNATURE_SEQ", "RETURN_DATA_TYPE",
		"RETURN_TYPE_NAME", "PARAMETER_SEQ", "PARAMETER_DATA_TYPE", "PARAMETER_TYPE_NAME" };

	private static final int[] COLUMN_TYPES = { WrapperTypes.STRING, WrapperTypes.INTEGER, WrapperTypes.INTEGER, WrapperTypes.STRING,
		WrapperTypes.INTEGER, WrapperTypes.INTEGER, WrapperTypes.STRING };

	/**
	 * Takes no input arguments. The result columns follow COLUMN_NAMES, and fillHolders() writes
	 * them in the same order.
	 */
	private static final ProcedureSignature SIGNATURE = new ProcedureSignatureImpl(NAME, new int[] {},
			COLUMN_TYPES, COLUMN_NAMES);

	/**
	 * Instantiate internal procedure factory
	 * 
	 * @return store internal procedure factory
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
				return new ProcedureGetFunctionSignatures(selectedSignature, actualParams, ctx);
			}
		};
	}

	// Iterator over available function signature
	// Initialized in constructor
	// Set to null in close()
	private Iterator<Signature> signatures = null;

	// Signature info put in valuesHolders by fillHolders()
	// Set in next()
	// Set to null in close()
	private Signature signature;

	// Signature index on a name
	// Updated in next()
	// Set to 0 in close()
	private int indexOfSignature = 0;

	// Parameter index in a signature
	// Updated in next()
	// Set to 0 in close()
	private short indexOfParameter = 0;

	/**
	 * 
	 * @param signature
	 * @param actualParams
	 * @param ctx
	 * @throws LeSelectException in case of iterator construction failure
	 * @see ProcedureEntry#getInstance(ProcedureSignature, ProcedureArgument[], ServerQueryContext)
	 */
	public ProcedureGetFunctionSignatures(ProcedureSignature signature, ProcedureArgument[] actualParams,
			ServerQueryContext ctx) throws LeSelectException {
		super(signature, actualParams, ctx);
		// The iterator is opened here only once; next() only advances it.
		signatures = FunctionRepository.signatureIterator();
		// Tells next() that no signature has been read yet, so the first call fetches one instead
		// of testing the previous signature's parameters.
		firstTime = true;
	}

	public void cancel() {
	}

	public void close() {
		// Drops the iterator and the current signature and resets both counters.
		signatures = null;
		signature = null;
		indexOfSignature = 0;
		indexOfParameter = 0;
		firstTime = false;
	}

	/**
	 * True from construction until the first next(); it is declared here but set in the
	 * constructor.
	 */
	private boolean firstTime;

	/**
	 * @see ProcedureExecution#next()
	 */
	public boolean next() throws LeSelectException {
		// First row: take the first signature with both counters at 0. An empty iterator yields no
		// rows at all.
		if (firstTime) {
			firstTime = false;
			if (!signatures.hasNext()) {
				return false;
			}
			indexOfParameter = 0;
			indexOfSignature = 0;
			signature = signatures.next();
			fillHolders();
			return true;
		}
		// Moves on once the last parameter has been emitted. Example with 2 parameters: rows for
		// index 0 and 1, then 1 >= 2 - 1 moves on. With 0 parameters, 0 >= -1 holds at once, so
		// the single null-parameter row is the only one.
		if (indexOfParameter >= signature.getParametersCount() - 1) {
			// end of parameter for this signature

			if (!signatures.hasNext()) {
				return false;
			}

			String currentName = signature.getName();
			signature = signatures.next();
			// The counter rises only while consecutive signatures share a name. Overloads are
			// therefore numbered 1, 2 and so on only when the iterator yields them next to each
			// other, and a new name restarts at 0, reported as 1.
			if (!currentName.equals(signature.getName())) {
				indexOfSignature = 0;
			} else {
				indexOfSignature++;
			}
			// Every new signature starts at its first parameter, or at the null-parameter row if
			// it has none.
			indexOfParameter = 0;
			fillHolders();
			return true;
		}

		// Same signature, next parameter. The test above ensures the new index is still below
		// getParametersCount().
		indexOfParameter++;
		fillHolders();
		return true;
	}

	/**
	 * @see ProcedureExecution#getName()
	 */
	public String getName() {
		return NAME;
	}

	/**
	 * Put values in the holders.
	 * 
	 * @throws LeSelectException in case a type cannot be converted
	 */
	private void fillHolders() throws LeSelectException {
		((StringHolder) valueHolders[0]).isNull = false;
		((StringHolder) valueHolders[0]).value = signature.getName();

		((IntHolder) valueHolders[1]).isNull = false;
		((IntHolder) valueHolders[1]).value = indexOfSignature + 1;

		((IntHolder) valueHolders[2]).isNull = false;
		((IntHolder) valueHolders[2]).value = LSJdbcHelper.wrapperTypeToLeSelectType(signature.getOutputType());

		((StringHolder) valueHolders[3]).isNull = false;
		((StringHolder) valueHolders[3]).value = LSJdbcHelper.leSelectTypeName(LSJdbcHelper
				.wrapperTypeToLeSelectType(signature.getOutputType()));

		((IntHolder) valueHolders[4]).isNull = indexOfParameter >= signature.getParametersCount();
		((IntHolder) valueHolders[4]).value = indexOfParameter >= signature.getParametersCount() ? 0
				: indexOfParameter + 1;

		((IntHolder) valueHolders[5]).isNull = indexOfParameter >= signature.getParametersCount();
		((IntHolder) valueHolders[5]).value = indexOfParameter >= signature.getParametersCount() ? 0
				: LSJdbcHelper.wrapperTypeToLeSelectType(signature.getParameterType(indexOfParameter));

		((StringHolder) valueHolders[6]).isNull = indexOfParameter >= signature.getParametersCount();
		((StringHolder) valueHolders[6]).value = indexOfParameter >= signature.getParametersCount() ? null
				: LSJdbcHelper.leSelectTypeName(LSJdbcHelper.wrapperTypeToLeSelectType(signature
						.getParameterType(indexOfParameter)));
	}

}
