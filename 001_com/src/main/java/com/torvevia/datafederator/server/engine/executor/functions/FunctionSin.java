/*
 * Implements SIN on one DOUBLE argument and returns Math.sin of that value as a DOUBLE. The
 * FunctionEntry has just that one signature and builds the node through the private constructor.
 */
package com.torvevia.datafederator.server.engine.executor.functions;

import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.engine.common.QueryContext;
import com.torvevia.datafederator.server.engine.executor.holders.DoubleHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.util.collate.Collation;

import java.util.Locale;

public class FunctionSin extends AbstractFunction {
	public static final String NAME = "sin"; //$NON-NLS-1$
	private static final String DESCRIPTION_KEY = "DESCRIPTION_FN_SIN"; //$NON-NLS-1$
	private static final FunctionRepository.FunctionCategories CATEGORY = FunctionRepository.FunctionCategories.NUMERIC;

	private FunctionSin(int resultType, ExpressionNode[] arguments) throws LeSelectException {
		super(resultType, arguments);
	}

	public String getName() {
		return NAME;
	}

	public short getFunctionId() {
		return FunctionRepository.SIN;
	}

	public void compute() throws LeSelectException {
		// When computeArguments returns true, compute returns before the result holder is written.
		if (computeArguments())
			return;
		
		((DoubleHolder) result).value = Math.sin(argumentHolders[0].doubleValue());
	}

	public static FunctionEntry getFunctionEntry() {
		return new FunctionEntry() {
			// This is the only signature. Math.sin reads the argument as radians and returns NaN
			// for NaN or infinite input.
			private final Signature[] signatures = { new SignatureImpl(ScalarTypeId.DOUBLE, NAME, new int[] { ScalarTypeId.DOUBLE }) };

			public String getName() {
				return NAME;
			}

			public String getDescription(Locale locale) {
				return FunctionDescriptionHelper.getDescription(DESCRIPTION_KEY, locale);
			}

			public String getCategory(Locale locale) {
				return FunctionDescriptionHelper.getDescription(CATEGORY.getFunctionCategoryKey(), locale);
			}

			public Signature[] getSignatures() {
				return signatures;
			}

			public ExpressionNode getInstance(int resultType, Collation collation, ExpressionNode[] arguments, QueryContext context)
					throws LeSelectException {
				// The collation and query context are not used.
				return new FunctionSin(resultType, arguments);
			}
		};
	}
}
