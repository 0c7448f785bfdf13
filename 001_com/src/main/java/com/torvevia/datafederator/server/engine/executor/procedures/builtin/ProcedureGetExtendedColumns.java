/*
 * Exposes getExtendedColumns as a variant of the getColumns procedure. It reuses the parent's
 * result column names and types but declares four STRING inputs. The factory's getInstance()
 * builds a ProcedureGetColumns with the selected signature and arguments, so rows are produced by
 * ProcedureGetColumns code.
 */
package com.torvevia.datafederator.server.engine.executor.procedures.builtin;

import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureArgument;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureDescriptionHelper;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureEntry;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureExecution;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureSignature;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureSignatureImpl;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

import java.util.Locale;

/**
 * An implementation of getExtendedColumns()</br> This allows to request extra columns from getColumns(string, string, string )</br>
 */
public class ProcedureGetExtendedColumns extends ProcedureGetColumns {

	/**
	 * Hides any NAME declared in ProcedureGetColumns. Only this class's factory and SIGNATURE read
	 * this value.
	 */
	private static final String NAME = "getExtendedColumns";

	private static final String DESCRIPTION_KEY = "DESCRIPTION_GET_EXTENDED_COLUMNS";

	/**
	 * COLUMN_TYPES and COLUMN_NAMES resolve to the inherited ProcedureGetColumns constants, so
	 * result layout changes there carry over here. The fourth STRING input sets this signature
	 * apart from the three-string getColumns form named in the class comment.
	 */
	private static final ProcedureSignature SIGNATURE = new ProcedureSignatureImpl(
			NAME, new int[] { WrapperTypes.STRING, WrapperTypes.STRING, WrapperTypes.STRING, WrapperTypes.STRING },
			COLUMN_TYPES, COLUMN_NAMES);

	/**
	 * Factory Method for ProcedureGetExtendedColumns
	 * 
	 * @return ProcedureEntry
	 */
	public static ProcedureEntry getRoutineEntry() {
		// The factory builds its signatures array once and returns that same array on every
		// getSignatures() call.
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
				return new ProcedureGetColumns(selectedSignature, actualParams, ctx);
			}
		};
	}

	/**
	 * Constructor managed by {@link ProcedureEntry#getInstance(ProcedureSignature, ProcedureArgument[], ServerQueryContext)}
	 * 
	 * @param signature
	 * @param actualParams
	 * @param ctx
	 * @throws LeSelectException in case the construction fails
	 */
	public ProcedureGetExtendedColumns(ProcedureSignature signature, ProcedureArgument[] actualParams,
			ServerQueryContext ctx) throws LeSelectException {
		// Adds no state of its own; all argument handling happens in the ProcedureGetColumns
		// constructor.
		super(signature, actualParams, ctx);
	}

}
