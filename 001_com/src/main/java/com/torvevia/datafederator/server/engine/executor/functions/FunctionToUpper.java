package com.torvevia.datafederator.server.engine.executor.functions;

import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.engine.common.QueryContext;
import com.torvevia.datafederator.server.engine.executor.holders.StringHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.util.collate.Collation;

import java.util.Locale;

/**
 * Function toUpper
 */
public class FunctionToUpper extends AbstractFunction {
	public static final String NAME = "toUpper";

	private FunctionToUpper(final int resultType, final ExpressionNode[] args) throws LeSelectException {
		super(resultType, args);
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public short getFunctionId() {
		return FunctionRepository.TO_UPPER;
	}

	@Override
	public void compute() throws LeSelectException {
		// This cast fails early with a ClassCastException if the result holder is not a
		// StringHolder.
		final StringHolder value = (StringHolder) result;
		if (computeArguments()) {
			return;
		}
		((StringHolder) result).value = argumentHolders[0].stringValue().toUpperCase(Locale.US);
	}

	/** Category of the function */
	private static final FunctionRepository.FunctionCategories CATEGORY = FunctionRepository.FunctionCategories.STRING;

	/** Key of the description */
	private static final String DESCRIPTION_KEY = "DESCRIPTION_FN_TOUPPER";

	/**
	 * Implementation-specific method to compute the output size for the function
	 * 
	 * @param argumentTypes Types of the arguments
	 * @param argumentSizes Sizes of the arguments
	 * @param argumentScales Scales of the arguments
	 * @return output size
	 */
	public static int computeOutputSize(final int[] argumentTypes, final int[] argumentSizes, final int[] argumentScales) {
		// The output size is the input size, even though upper-casing some characters can lengthen
		// the string.
		return argumentSizes[0];
	}

	/**
	 * Get the output size of the function [Overridden to use a static method]
	 * 
	 * @return output size
	 */
	@Override
	public int getOutputSize() {
		return computeOutputSize(argumentTypes, argumentSizes, argumentScales);
	}

	/**
	 * Get the function entry
	 * 
	 * @return function entry
	 */
	public static FunctionEntry getFunctionEntry() {
		return new FunctionEntry() {
			private final Signature[] signatures = { new SignatureImpl(ScalarTypeId.STRING, getName(), new int[] { ScalarTypeId.STRING }),

			};

			// Function name
            @Override
			public String getName() {
				return NAME;
			}

			// Description
            @Override
			public String getDescription(final Locale locale) {
				return FunctionDescriptionHelper.getDescription(DESCRIPTION_KEY, locale);
			}

			// Category
            @Override
			public String getCategory(final Locale locale) {
				return FunctionDescriptionHelper.getDescription(CATEGORY.getFunctionCategoryKey(), locale);
			}

			// Signatures
            @Override
			public Signature[] getSignatures() {
				return signatures;
			}

			// Instance
            @Override
			public ExpressionNode getInstance(final int conversionType, final Collation collation, final ExpressionNode[] arguments, final QueryContext queryContext)
			        throws LeSelectException {
				return new FunctionToUpper(conversionType, arguments);
			}
		};
	}
}
