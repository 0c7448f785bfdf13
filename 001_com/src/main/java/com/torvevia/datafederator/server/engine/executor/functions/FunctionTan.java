/*
 * Implements the SQL tan function on one DOUBLE argument. The anonymous FunctionEntry from
 * getFunctionEntry advertises one DOUBLE-to-DOUBLE signature and builds instances through the
 * private constructor. compute then writes sin/cos of the argument into the result holder, or
 * marks the result NULL when the cosine is exactly zero.
 */
package com.torvevia.datafederator.server.engine.executor.functions;

import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.engine.common.QueryContext;
import com.torvevia.datafederator.server.engine.executor.holders.DoubleHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.util.collate.Collation;

import java.util.Locale;

/**
 * Tangent.
 */
public class FunctionTan extends AbstractFunction {
	// NAME, DESCRIPTION, CATEGORY

	public static final String NAME = "tan";
	private static final String DESCRIPTION_KEY = "DESCRIPTION_FN_TAN";
	private static final FunctionRepository.FunctionCategories CATEGORY = FunctionRepository.FunctionCategories.NUMERIC;

	private FunctionTan(final int returnType, final ExpressionNode[] arguments) throws LeSelectException {
		super(returnType, arguments);
	}

	public String getName() {
		return NAME;
	}

	public short getFunctionId() {
		return FunctionRepository.TAN;
	}

	/**
	 * When computeArguments() returns true, compute stops before it reads any argument holder.
	 * Otherwise it derives the tangent as sin(x) divided by cos(x).
	 */
	public void compute() throws LeSelectException {
		if (computeArguments()) {
			return;
		}
		double value = argumentHolders[0].doubleValue();
		double cos = Math.cos(value);
		// Only an exact 0.0 cosine takes this branch. At x = Math.PI/2 the double cosine is about
		// 6.1e-17, so that input gives a very large finite value rather than NULL.
		if (cos == 0) {
			result.isNull = true;
		} else {
			((DoubleHolder)result).value = Math.sin(value) / cos;
		}
	}

	public static FunctionEntry getFunctionEntry() {
		return new FunctionEntry() {
			// The single signature takes a DOUBLE and returns a DOUBLE, which matches the
			// DoubleHolder cast on result in compute.
			private final Signature[] SIGNATURES = new Signature[] { new SignatureImpl(ScalarTypeId.DOUBLE, NAME,
					new int[] { ScalarTypeId.DOUBLE }), };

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

			public ExpressionNode getInstance(final int returnType, final Collation collation, final ExpressionNode[] arguments, final QueryContext queryContext)
					throws LeSelectException {
				return new FunctionTan(returnType, arguments);
			}
		};

	}

}
