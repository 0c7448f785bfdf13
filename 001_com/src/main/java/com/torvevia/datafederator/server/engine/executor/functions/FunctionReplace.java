package com.torvevia.datafederator.server.engine.executor.functions;

import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.engine.common.QueryContext;
import com.torvevia.datafederator.server.engine.executor.holders.StringHolder;
import com.torvevia.datafederator.server.legacycore.LSJdbcHelper;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.util.collate.Collation;

import java.util.Locale;

/**
 * substitution in a string
 */
public class FunctionReplace extends AbstractCollationSensitiveFunction
{
	// _____________________________________________________________________________
	//
	//              Function Registration & Provider Implementation
	// _____________________________________________________________________________
	//

	// Function SQL name
	public static final String NAME = "replace";

	/**
	 * Descriptionkey for the function
	 */
	private static final String DESCRIPTION_KEY = "DESCRIPTION_FN_REPLACE";
	/**
	 * The function's category
	 */
	private static final FunctionRepository.FunctionCategories CATEGORY = FunctionRepository.FunctionCategories.STRING;

	/**
	 * Creates a new FunctionReplace function.
	 * 
	 * Syntax: replace(varchar(n), varchar(m), varchar(o)) => varchar(nom/mo) Returns
	 * n with all occurrences of m, occurrences being replaced with o
	 * 
	 * Note that if occurrences of the search string overlap, only the left-most
	 * occurrence of the pair is replaced. The search is carried out by
	 * scanning sequentially and the result string is built up incrementally;
	 * the search resumes right after each replaced occurrence.
	 * 
	 * @param args
	 *        Correct signature for replace is:
	 *        <pre>
	 *        varchar(n), varchar(m), varchar(o) => returns varchar(something)
	 *        </pre>
	 */
	public FunctionReplace(int resultType, Collation collation, ExpressionNode[] args) throws LeSelectException
	{
		super(resultType, collation, args);
		return;
	}

	public short getFunctionId()
	{
		return FunctionRepository.REPLACE;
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
		
		// An empty input returns empty at once, even when the pattern is empty.
		if (string.length() == 0)
		{
			((StringHolder) result).value = "";
			return;
		}
		
		// An empty pattern returns the input unchanged; without this check cPos would never
		// advance and the loop would not end.
		if (sPattern.length() == 0)
		{
			((StringHolder) result).value = string;
			return;
		}

		// Matches are found through the collation from cPos onward, and the scan resumes just
		// after each match, so overlapping matches are not replaced twice: replacing "aa" in "aaa"
		// with "b" gives "ba".
		StringBuffer res = new StringBuffer();
		int cPos = 0;

		int fIndex = 0;
		while (cPos < string.length())
		{
			fIndex = collation.indexOf(string, sPattern, cPos);
			if (fIndex == -1)
			{
				res.append(string.substring(cPos));
				break;
			}
			res.append(string.substring(cPos, fIndex));
			res.append(replacement);
			cPos = fIndex + sPattern.length();
		}
		((StringHolder) result).value = res.toString();
		return;
	}
	
	public static int computeOutputSize(int[] argumentTypes, int[] argumentSizes, int[] argumentScales)
	{
		// The estimate is input size over pattern size times replacement size, never below the
		// input size, capped at the maximum string size; sizes 10, 2 and 5 give 25.
		return Math.min(LSJdbcHelper.getMaxStringSize(),Math.max(argumentSizes[0],(int)Math.ceil((((double)argumentSizes[0])/argumentSizes[1])*argumentSizes[2])));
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
				return new FunctionReplace(resultType, collation, values);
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
