/*
 * Implements the SQL function exp, which raises e to a double argument. The single signature takes
 * and returns a double. compute evaluates the argument, applies Math.exp and stores the value in a
 * DoubleHolder, rejecting results that overflow to infinity.
 */
package com.torvevia.datafederator.server.engine.executor.functions;

import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.engine.common.QueryContext;
import com.torvevia.datafederator.server.engine.executor.holders.DoubleHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.util.collate.Collation;

import java.util.Locale;

/*******************************************************************************
 * function exp()
 ******************************************************************************/
public class FunctionExp extends AbstractFunction
{
	/** Function name */
	public static final String NAME = "exp";

	/** Function description key */
	private static final String DESCRIPTION_KEY = "DESCRIPTION_FN_" + NAME.toUpperCase();

	/** Function category */
	private static final FunctionRepository.FunctionCategories CATEGORY = FunctionRepository.FunctionCategories.NUMERIC;

	private FunctionExp(int outputType, ExpressionNode[] args) throws LeSelectException
	{
		super(outputType, args);
	}

	public String getName()
	{
		return NAME;
	}

	public short getFunctionId()
	{
		return FunctionRepository.EXP;
	}

	public void compute() throws LeSelectException
	{
		// When computeArguments reports true, the method returns before any computation and the
		// result holder is not written.
		if (computeArguments()) { return; }

		double res = Math.exp(argumentHolders[0].doubleValue());

		// Math.exp returns positive infinity once its argument exceeds about 709.78, so exp(710)
		// throws here. Large negative arguments underflow to 0.0, and a NaN argument gives NaN;
		// both are stored as they are.
		if (res == Double.POSITIVE_INFINITY) {
			throw new LeSelectException("Numeric overflow when computing  exp(" + argumentHolders[0].doubleValue() + ")");
    }

		((DoubleHolder) result).value = res;
  }

	public static FunctionEntry getFunctionEntry()
	{
		// The entry's getInstance ignores the collation and query context and builds the node from
		// the output type and arguments only.
		return new FunctionEntry()
		{
			// type code 3: double
			private final Signature[] signatures = new Signature[]
			{
				new SignatureImpl(ScalarTypeId.DOUBLE, NAME, new int[]
				{
					ScalarTypeId.DOUBLE
				})
			};

			public String getName()
			{
				return FunctionExp.NAME;
			}

			public String getDescription(Locale locale)
			{
				return FunctionDescriptionHelper.getDescription(FunctionExp.DESCRIPTION_KEY, locale);
			}

			public String getCategory(Locale locale)
			{
				return FunctionDescriptionHelper.getDescription(FunctionExp.CATEGORY.getFunctionCategoryKey(), locale);
			}

			public Signature[] getSignatures()
			{
				return signatures;
			}

			public ExpressionNode getInstance(int outputType, Collation outputCollation, ExpressionNode[] args, QueryContext context) throws LeSelectException
			{
				return new FunctionExp(outputType, args);
			}
		};
	}
}
