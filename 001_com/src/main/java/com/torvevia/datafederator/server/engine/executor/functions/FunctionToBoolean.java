/*
 * Converts a BOOLEAN, STRING or NULL-typed argument to BOOLEAN. compute turns a blank string into
 * NULL and otherwise copies the argument into the result holder through setFrom, so the conversion
 * itself is left to the holder. Instances come from the anonymous FunctionEntry.
 */
package com.torvevia.datafederator.server.engine.executor.functions;

import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.engine.common.QueryContext;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.util.collate.Collation;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

import java.util.Locale;

public class FunctionToBoolean extends AbstractFunction {
	// NAME, DESCRIPTION, CATEGORY

	public static final String NAME = "toBoolean";
	private static final String DESCRIPTION_KEY = "DESCRIPTION_FN_TOBOOLEAN";
	private static final FunctionRepository.FunctionCategories CATEGORY = FunctionRepository.FunctionCategories.CONVERSION;

	private FunctionToBoolean(final int returnType, final ExpressionNode[] arguments) throws LeSelectException {
		super(returnType, arguments);
	}

	public String getName() {
		return NAME;
	}

	public short getFunctionId() {
		return FunctionRepository.TO_BOOLEAN;
	}

	/**
	 * Returns before any conversion when computeArguments() reports true.
	 */
	public void compute() throws LeSelectException {
		if (computeArguments()) {
			return;
		}

		// Empty string means NULL
		if (argumentTypes[0] == ScalarTypeId.STRING) {
			// trim() makes whitespace-only strings, such as three spaces, count as empty. They
			// give NULL instead of reaching setFrom.
			if (argumentHolders[0].stringValue().trim().length() == 0) {
				result.isNull = true;
				return;
			}
		}

		// The same call serves all three argument types. Any type-specific handling happens in the
		// result holder, not here.
		result.setFrom(argumentHolders[0]);
	}

	public static FunctionEntry getFunctionEntry() {
		return new FunctionEntry() {
			// There are three one-argument signatures, all returning BOOLEAN. The NULL-typed one
			// lets an argument of type WrapperTypes.NULL match this function.
			private final Signature[] SIGNATURES = new Signature[] {
					new SignatureImpl(ScalarTypeId.BOOLEAN, NAME, new int[] { ScalarTypeId.BOOLEAN }),
					new SignatureImpl(ScalarTypeId.BOOLEAN, NAME, new int[] { ScalarTypeId.STRING }),
					new SignatureImpl(ScalarTypeId.BOOLEAN, NAME, new int[] { WrapperTypes.NULL }) };

			public String getName() {
				return NAME;
			}

			public String getDescription(final Locale locale) {
				return FunctionDescriptionHelper.getDescription(DESCRIPTION_KEY, locale);
			}

			public String getCategory(final Locale locale) {
				return FunctionDescriptionHelper.getDescription(CATEGORY.getFunctionCategoryKey(), locale);
			}

			public Signature[] getSignatures() {
				return SIGNATURES;
			}

			public ExpressionNode getInstance(final int returnType, final Collation collation,
					final ExpressionNode[] arguments, final QueryContext queryContext) throws LeSelectException {
				return new FunctionToBoolean(returnType, arguments);
			}
		};
	}

}
