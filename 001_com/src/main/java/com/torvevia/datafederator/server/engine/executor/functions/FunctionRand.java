/*
 * Implements the SQL rand function, returning a double drawn from a single Random generator shared
 * by every instance of the class. With no argument, each compute call takes the next value of that
 * shared sequence; with an integer argument, the generator is reseeded first on every call.
 * getFunctionEntry registers both the seeded and the argument-free signature.
 */
package com.torvevia.datafederator.server.engine.executor.functions;

import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.engine.common.QueryContext;
import com.torvevia.datafederator.server.engine.executor.holders.DoubleHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.util.collate.Collation;

import java.util.Locale;
import java.util.Random;

/**
 * Function rand
 */
public class FunctionRand extends AbstractFunction
{
	// _____________________________________________________________________________
	//
	//              Function Registration & Provider Implementation
	// _____________________________________________________________________________
	//

	// Function SQL name
	public static final String NAME = "rand";
	/**
	 * Descriptionkey for the function
	 */
	private static final String DESCRIPTION_KEY = "DESCRIPTION_FN_RAND";
	/**
	 * The function's category
	 */
	private static final FunctionRepository.FunctionCategories CATEGORY = FunctionRepository.FunctionCategories.NUMERIC;

	/**
	 * Static, so all rand instances in every query draw from and reseed the same sequence. A seed
	 * set by one call changes the values that later calls anywhere else receive.
	 */
	private static Random randGenerator = new Random();

	/**
	 * Creates a new rand function.
	 * 
	 * @param resultType
	 */
	private FunctionRand(int resultType, ExpressionNode[] args) throws LeSelectException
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
		return FunctionRepository.RAND;
	}

	/**
	 * compute leaves result untouched when computeArguments reports true. Otherwise the stored
	 * value comes from Random.nextDouble, so it lies between 0 inclusive and 1 exclusive.
	 */
	public void compute() throws LeSelectException
	{
		if (computeArguments())
			return;
		// Reseeding right before drawing means a fixed seed yields the same value on every call;
		// for example rand(5) returns one constant for every row, while a varying seed gives a
		// value determined by each seed.
		if (argumentHolders.length == 1)
		{
			randGenerator.setSeed(argumentHolders[0].intValue());
		}

		((DoubleHolder) result).value = randGenerator.nextDouble();

		return;
	}

	// _____________________________________________________________________________
	//
	//                            Function Entry point
	// _____________________________________________________________________________

	public static FunctionEntry getFunctionEntry()
	{
		return new FunctionEntry()
		{
			/**
			 * Signature for this function.
			 */
			private final Signature[] signatures = new Signature[]
			{
			        // With a seed
			        new SignatureImpl(ScalarTypeId.DOUBLE, NAME, new int[]
			        { ScalarTypeId.INTEGER }),
                    // No argument
			        new SignatureImpl(ScalarTypeId.DOUBLE, NAME, new int[]
			        { }) };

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
				// Collation and context are ignored, and the argument array may be empty, matching
				// the argument-free signature.
				return new FunctionRand(resultType, values);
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
