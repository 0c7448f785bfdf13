/*
 * Converts a STRING, TIMESTAMP, DATE or NULL-typed argument to DATE. compute turns a blank string
 * into NULL and otherwise copies the argument into the result holder with setFrom, so any
 * conversion is done by the holder. Instances are created only through the anonymous
 * FunctionEntry.
 */
package com.torvevia.datafederator.server.engine.executor.functions;

import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.engine.common.QueryContext;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.util.collate.Collation;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

import java.util.Locale;

public class FunctionToDate extends AbstractFunction {
	// NAME, DESCRIPTION, CATEGORY

	public static final String NAME = "toDate";
	private static final String DESCRIPTION_KEY = "DESCRIPTION_FN_TODATE";
	private static final FunctionRepository.FunctionCategories CATEGORY = FunctionRepository.FunctionCategories.CONVERSION;

	private FunctionToDate(final int returnType, final ExpressionNode[] arguments) throws LeSelectException {
		super(returnType, arguments);
	}

	public String getName() {
		return NAME;
	}

	public short getFunctionId() {
		return FunctionRepository.TO_DATE;
	}

	/**
	 * Skips conversion entirely when computeArguments() returns true.
	 */
	public void compute() throws LeSelectException {
		if (computeArguments()) {
			return;
		}

		// Empty string means NULL
		if (argumentTypes[0] == ScalarTypeId.STRING) {
			// Checked only for STRING inputs. A whitespace-only value, such as a single tab,
			// becomes NULL instead of being handed to setFrom.
			if (argumentHolders[0].stringValue().trim().length() == 0) {
				result.isNull = true;
				return;
			}
		}

		// The same call serves all four argument types. Any type-specific handling happens in the
		// result holder, not here.
		result.setFrom(argumentHolders[0]);
	}

	public static FunctionEntry getFunctionEntry() {
		return new FunctionEntry() {
			// There are four one-argument signatures, all returning DATE. The NULL-typed one lets
			// an argument of type WrapperTypes.NULL match.
			private final Signature[] SIGNATURES = new Signature[] {
					new SignatureImpl(ScalarTypeId.DATE, NAME, new int[] { ScalarTypeId.STRING }),
					new SignatureImpl(ScalarTypeId.DATE, NAME, new int[] { ScalarTypeId.TIMESTAMP }),
					new SignatureImpl(ScalarTypeId.DATE, NAME, new int[] { ScalarTypeId.DATE }),
					new SignatureImpl(ScalarTypeId.DATE, NAME, new int[] { WrapperTypes.NULL }), };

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
				// The collation and query context are not used by this function.
				return new FunctionToDate(returnType, arguments);
			}
		};
	}

}
