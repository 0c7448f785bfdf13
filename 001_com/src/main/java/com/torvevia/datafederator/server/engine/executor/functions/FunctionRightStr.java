/*
 * Implements the SQL rightStr function, which returns the last n characters of the first argument,
 * n being the integer second argument. compute caps n at the string length and treats a
 * non-positive n as null. computeOutputSize reports the first argument's declared size, which the
 * result can never exceed.
 */
package com.torvevia.datafederator.server.engine.executor.functions;

import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.engine.common.QueryContext;
import com.torvevia.datafederator.server.engine.executor.holders.StringHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.util.collate.Collation;

import java.util.Locale;

/**
 * Returns the rightmost n characters of a string
 */
public class FunctionRightStr extends AbstractFunction
{
	// _____________________________________________________________________________
	//
	//              Function Registration & Provider Implementation
	// _____________________________________________________________________________
	//

	// Function SQL name
	public static final String NAME = "rightStr";
	
	/**
	 * Descriptionkey for the function
	 */
	private static final String DESCRIPTION_KEY = "DESCRIPTION_FN_RIGHTSTR";
	/**
	 * The function's category
	 */
	private static final FunctionRepository.FunctionCategories CATEGORY = FunctionRepository.FunctionCategories.STRING;

	/**
	 * Creates a new rightStr function.
	 * 
	 * @param args
	 *            Correct signature for rightStr is: (String(s), count)
	 *            resultType : String(s)
	 */
	private FunctionRightStr(int resultType, ExpressionNode[] args) throws LeSelectException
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
		return FunctionRepository.RIGHTSTR;
	}

	public void compute() throws LeSelectException
	{
		// When computeArguments reports true, the method returns before reading either argument
		// and result is left untouched.
		if (computeArguments())
			return;
		// Lengths and indexes count UTF-16 chars, so a character outside the basic plane counts as
		// two.
		String string = argumentHolders[0].stringValue();
		int index = argumentHolders[1].intValue();
		// Three cases follow. An n of zero or less sets isNull without changing value, and an n
		// beyond the length returns the whole string. Otherwise the substring starts at length
		// minus n, so "abcdef" with 3 takes indexes 3 to 6, that is "def".
		if(index <= 0)
			result.isNull = true;
		else if (index > string.length())
			((StringHolder) result).value = string;
		else
			((StringHolder) result).value =string.substring(string.length()-index,string.length());
		return;
	}

	/**
	 * The result is always a suffix of the first argument, so that argument's declared size is an
	 * upper bound.
	 */
	public static int computeOutputSize(int[] argumentTypes, int[] argumentSizes, int[] argumentScales)
	{
		return argumentSizes[0];
	}

	public int getOutputSize()
	{
		return computeOutputSize(argumentTypes, argumentSizes, argumentScales);
	}

	// _____________________________________________________________________________
	//
	//                            Function Entry point
	// _____________________________________________________________________________

	public static FunctionEntry getFunctionEntry()
	{
		// Registers a single signature taking a string and an integer and returning a string.
		return new FunctionEntry()
		{
			/**
			 * Signature for this function.
			 */
			private final Signature[] signatures = new Signature[]
			{ new SignatureImpl(ScalarTypeId.STRING, NAME, new int[]
			{ ScalarTypeId.STRING, ScalarTypeId.INTEGER }) };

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
				// The collation and context are not passed on, because characters are counted,
				// never compared.
				return new FunctionRightStr(resultType, values);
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
