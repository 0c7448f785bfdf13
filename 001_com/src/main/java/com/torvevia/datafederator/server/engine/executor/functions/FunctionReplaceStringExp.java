package com.torvevia.datafederator.server.engine.executor.functions;

import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.engine.common.QueryContext;
import com.torvevia.datafederator.server.engine.executor.holders.StringHolder;
import com.torvevia.datafederator.server.legacycore.LSJdbcHelper;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.util.collate.Collation;

import java.util.Locale;

/**
 * substitution in a string in using java regular expressions
 */
public class FunctionReplaceStringExp extends AbstractFunction
{
	// _____________________________________________________________________________
	//
	//              Function Registration & Provider Implementation
	// _____________________________________________________________________________
	//
	
	/**
	 * the value of the holder
	 */
	private StringHolder value = new StringHolder();

	// Function SQL name
	public static final String NAME = "replaceStringExp";
	
	/**
	 * Descriptionkey for the function
	 */
	private static final String DESCRIPTION_KEY = "DESCRIPTION_FN_REPLACESTRINGEXP";
	/**
	 * The function's category
	 */
	private static final FunctionRepository.FunctionCategories CATEGORY = FunctionRepository.FunctionCategories.STRING;

	/**
	 * Creates a new FunctionReplaceStringExp function.
	 * 
	 * Syntax: replaceStringExp(varchar(n), varchar(m), varchar(o)) => varchar(nom/mo) Returns
	 * n with all occurrences of m (an java regular expression) , occurrences being replaced with o
	 * 
	 * @param args
	 *        Correct signature for replaceStringExp is:
	 *        <pre>
	 *        varchar(n), varchar(m), varchar(o) => returns varchar(something)
	 *        </pre>
	 */
	public FunctionReplaceStringExp(int resultType, ExpressionNode[] args) throws LeSelectException
	{
		// No collation is passed in, so matching follows the regular expression rules rather than
		// the query's collation.
		super(resultType, args);
		return;
	}

	public short getFunctionId()
	{
		return FunctionRepository.REPLACE_STRING_EXP;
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

	public void compute() throws LeSelectException, ArithmeticException
	{
		if (computeArguments())
			return;
		String string = argumentHolders[0].stringValue();
		String replacement = argumentHolders[2].stringValue();
		String sPattern = argumentHolders[1].stringValue();
		
		// An empty input returns empty at once, and an empty pattern returns the input unchanged
		// without running the regular expression.
		if (string.length() == 0)
		{
			((StringHolder) result).value = "";
			return;
		}
		
		if (sPattern.length() == 0)
		{
			((StringHolder) result).value = string;
			return;
		}

		((StringHolder) result).value = string.replaceAll(sPattern,replacement);
		
		return;
	}
	
	public static int computeOutputSize(int[] argumentTypes, int[] argumentSizes, int[] argumentScales)
	{
		// The estimate is input size times replacement size, capped at the maximum string size;
		// sizes 10 and 5 give 50.
		return Math.min(LSJdbcHelper.getMaxStringSize(),argumentSizes[0]*argumentSizes[2]);
	}

	public int getOutputSize()
	{
		return computeOutputSize(argumentTypes, argumentSizes, argumentScales);
	}


	public static FunctionEntry getFunctionEntry()
	{
		return new FunctionEntry()
		{
			/**
			 * Signature for this function.
			 */
			private final Signature[] signatures = new Signature[]
			{ new SignatureImpl(ScalarTypeId.STRING, NAME, new int[]
			{ ScalarTypeId.STRING, ScalarTypeId.STRING, ScalarTypeId.STRING }) };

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
				return new FunctionReplaceStringExp(resultType, values);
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
