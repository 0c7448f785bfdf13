/*
 * Implements the SQL radians function, which converts an angle in degrees to radians with
 * Math.toRadians. getFunctionEntry registers one signature each for integer, double and decimal
 * input, all returning double. Every signature builds the same class, because compute reads the
 * argument through doubleValue whatever its declared type.
 */
package com.torvevia.datafederator.server.engine.executor.functions;

import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.engine.common.QueryContext;
import com.torvevia.datafederator.server.engine.executor.holders.DoubleHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.util.collate.Collation;

import java.util.Locale;

/**
 * Converts degrees to radians.
 */
public class FunctionRadians extends AbstractFunction
{
	// _____________________________________________________________________________
	//
	//              Function Registration & Provider Implementation
	// _____________________________________________________________________________
	//

	// Function SQL name
	public static final String NAME = "radians";
	/**
	 * Descriptionkey for the function
	 */
	private static final String DESCRIPTION_KEY = "DESCRIPTION_FN_RADIANS";
	/**
	 * The function's category
	 */
	private static final FunctionRepository.FunctionCategories CATEGORY = FunctionRepository.FunctionCategories.NUMERIC;

	/**
	 * Creates a new FunctionRadians function.
	 * 
	 * @param args
	 *            a single numeric argument, the angle in degrees.
	 */
	private FunctionRadians(int resultType, ExpressionNode[] args) throws LeSelectException
	{
		super(resultType, args);
		return;
	}

	// _____________________________________________________________________________
	//
	//                       Function Computing Management
	// _____________________________________________________________________________
	//

	public String getName()
	{
		return NAME;
	}

	public short getFunctionId()
	{
		return FunctionRepository.RADIANS;
	}

	/**
	 * When computeArguments reports true, compute returns at once and leaves result as it is.
	 * Otherwise the argument is read as a double and multiplied by pi/180, so 180 gives about
	 * 3.14159 and 90 about 1.5708; the value is stored into the result holder cast to
	 * DoubleHolder, matching the double result type of every signature.
	 */
	public void compute() throws LeSelectException
	{
		if (computeArguments())
			return;

		((DoubleHolder) result).value = Math.toRadians(argumentHolders[0].doubleValue());

		return;
	}

	// _____________________________________________________________________________
	//
	//                            Function Entry point
	// _____________________________________________________________________________

	public static FunctionEntry getFunctionEntry()
	{
		// Each call returns a new anonymous entry holding its own signature array, whose three
		// entries differ only in the argument type they accept.
		return new FunctionEntry()
		{
			/**
			 * Signature for this function.
			 */
			private final Signature[] signatures = new Signature[]
			{
				new SignatureImpl(ScalarTypeId.DOUBLE, NAME, new int[]
				{ ScalarTypeId.INTEGER }),

				new SignatureImpl(ScalarTypeId.DOUBLE, NAME, new int[]
				{ ScalarTypeId.DOUBLE }),

				new SignatureImpl(ScalarTypeId.DOUBLE, NAME, new int[]
				{ ScalarTypeId.DECIMAL })

			};

			public Signature[] getSignatures()
			{
				return signatures;
			}

			/**
			 * @see com.torvevia.datafederator.server.engine.executor.functions.FunctionEntry#getInstance(int, Collation, ExpressionNode[], QueryContext)
			 */
			public ExpressionNode getInstance(int resultType, Collation collation, ExpressionNode[] values, QueryContext context)
			        throws LeSelectException
			{
				// The collation and context are ignored, as the conversion is purely numeric and
				// needs no string comparison rules.
				return new FunctionRadians(resultType, values);
			}

			public String getName()
			{
				return NAME;
			}

			public String getDescription(Locale locale)
			{
				return FunctionDescriptionHelper.getDescription(DESCRIPTION_KEY, locale);
			}

			public String getCategory(Locale locale)
			{
				return FunctionDescriptionHelper.getDescription(CATEGORY.getFunctionCategoryKey(), locale);
			}
		};
	}
}
