/*
 * Implements SPACE(n), which returns a string of n space characters. compute checks the count
 * against zero and against LSJdbcHelper's maximum string size, then builds the string. Because the
 * length is known only at run time, the declared output size is always that maximum. The
 * FunctionEntry registers one signature, INTEGER in and STRING out.
 */
package com.torvevia.datafederator.server.engine.executor.functions;

import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.engine.common.QueryContext;
import com.torvevia.datafederator.server.engine.executor.holders.StringHolder;
import com.torvevia.datafederator.server.legacycore.LSJdbcHelper;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.util.collate.Collation;

import java.util.Locale;

public class FunctionSpace extends AbstractFunction {
	public static final String NAME = "space"; //$NON-NLS-1$
	private static final String DESCRIPTION_KEY = "DESCRIPTION_FN_SPACE"; //$NON-NLS-1$
	private static final FunctionRepository.FunctionCategories CATEGORY = FunctionRepository.FunctionCategories.STRING;

	/**
	 * The fill character is public, so other code can refer to it.
	 */
	public static final char SPACE_CHAR = ' ';

	private FunctionSpace(int resultType, ExpressionNode[] arguments) throws LeSelectException {
		super(resultType, arguments);
	}

	public String getName() {
		return NAME;
	}

	public short getFunctionId() {
		return FunctionRepository.SPACE;
	}

	public void compute() throws LeSelectException {
		if (computeArguments()) return;
		
		int repeat = argumentHolders[0].intValue();

		// A zero or negative count gives NULL, not an empty string. For example, SPACE(0) is NULL.
		if (repeat <= 0) {
			result.isNull = true;
			return;
		}

		// The limit is checked before the builder is allocated, so an oversized count raises an
		// error without reserving that memory.
		if (repeat > LSJdbcHelper.getMaxStringSize())
			throw new LeSelectException("String size exceeded when computing SPACE");

		// The capacity equals the final length, so the builder never grows.
		StringBuilder padding = new StringBuilder(repeat);
		for (int i = 0; i < repeat; i++) {
			padding.append(SPACE_CHAR);
		}

		((StringHolder) result).value = padding.toString();
	}

	/**
	 * The argument values are ignored, and the global maximum is always returned as a safe upper
	 * bound.
	 */
	public static int computeOutputSize(int[] argumentTypes, int[] argumentsSizes, int[] argumentScales) {
		// don't attempt to be clever: we must return an upper
		// bound whatever information we get
		return LSJdbcHelper.getMaxStringSize();
	}

	public int getOutputSize() {
		return FunctionSpace.computeOutputSize(argumentTypes, argumentSizes, argumentScales);
	}

	public static FunctionEntry getFunctionEntry() {
		return new FunctionEntry() {
			private final Signature[] signatures = { new SignatureImpl(ScalarTypeId.STRING, NAME, new int[] { ScalarTypeId.INTEGER }) };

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
				return new FunctionSpace(resultType, arguments);
			}
		};
	}
}
