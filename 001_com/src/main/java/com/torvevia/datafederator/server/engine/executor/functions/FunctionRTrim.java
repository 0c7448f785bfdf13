/*
 * Implements the SQL rTrim function: compute strips trailing characters from the first argument,
 * using either the built-in set of space, carriage return and tab or a single character given as
 * the second argument. getFunctionEntry publishes the one- and two-argument string signatures and
 * builds instances through the private constructor. computeOutputSize reports the first argument's
 * declared size, since trimming can only shorten a string.
 */
package com.torvevia.datafederator.server.engine.executor.functions;

import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.engine.common.QueryContext;
import com.torvevia.datafederator.server.engine.executor.holders.StringHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.util.collate.Collation;

import java.util.Locale;

/**
 * Removes trailing spaces, carriage returns and tabs (or a given character) from a String
 */
public class FunctionRTrim extends AbstractFunction
{
	// _____________________________________________________________________________
	//
	//              Function Registration & Provider Implementation
	// _____________________________________________________________________________
	//

	/**
	 * characters to eliminate during the trim
	 */
	private static final String TO_ELIM = new String(" \r\t");
	
	// Function SQL name
	public static final String NAME = "rTrim";

	/**
	 * Descriptionkey for the function
	 */
	private static final String DESCRIPTION_KEY = "DESCRIPTION_FN_RTRIM";
	/**
	 * The function's category
	 */
	private static final FunctionRepository.FunctionCategories CATEGORY = FunctionRepository.FunctionCategories.STRING;

	/**
	 * Creates a new rTrim function.
	 * 
	 * @param args
	 *            Correct signatures for rTrim are: (String(s)) and
	 *            (String(s), single character string). resultType : String(s)
	 */
	private FunctionRTrim(int resultType, ExpressionNode[] args) throws LeSelectException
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
		return FunctionRepository.RTRIM;
	}

	public void compute() throws LeSelectException
	{
		if (computeArguments())
			return;
		String str = argumentHolders[0].stringValue();
		boolean moreDelim = true;
		int cursor = str.length();
		
		String delimitators = null;
		// With one argument the built-in set is used. A second argument must be exactly one
		// character long, so an empty string or a longer one ends in the exception below, and this
		// check runs again on every compute call.
		if(this.argumentHolders.length == 1)
		{
			delimitators = TO_ELIM;
		}
		else if(this.argumentHolders[1].stringValue().length() == 1)
		{
			delimitators = this.argumentHolders[1].stringValue().charAt(0)+"";
		}
		else
		{
			throw new LeSelectException("the second argument of the function 'rTrim' must be a single character");
		}
		
		// The cursor starts at the length and is decremented before each test, so it ends on the
		// last character that is not a delimiter, or at -1 when every character is one. For "ab"
		// followed by a space and a tab, indexes 3 and 2 match, index 1 stops the loop, and the
		// substring up to cursor+1 gives "ab".
		while(moreDelim && cursor >= 0)
		{
			cursor--;
			moreDelim = false;
			if(cursor < 0)
				break;
			char currentChar = str.charAt(cursor);
			// A linear scan of the delimiter set, which holds three characters or one.
			for(int i = 0; i < delimitators.length(); i++)
			{
				if(currentChar == delimitators.charAt(i))
				{
					moreDelim = true;
					break;
				}
			}
		}
		((StringHolder) result).value = str.substring(0,cursor+1);
		// An empty input, or one made only of delimiters, trims to the empty string. It is then
		// reported as null rather than as an empty value.
		if(((StringHolder) result).value.length() == 0)
		{
			result.isNull = true;
			return;
		}
		return;
	}

	/**
	 * Trimming never lengthens the input, so the first argument's declared size bounds the result.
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
		return new FunctionEntry()
		{
			/**
			 * Signature for this function.
			 */
			private final Signature[] signatures = new Signature[]
			{
				// String
				new SignatureImpl(ScalarTypeId.STRING, NAME, new int[]
				{ ScalarTypeId.STRING }),
				   new SignatureImpl(ScalarTypeId.STRING, NAME, new int[]   
				   { ScalarTypeId.STRING , ScalarTypeId.STRING})
				   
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
				// The collation and query context are not used, because characters are matched by
				// exact value.
				return new FunctionRTrim(resultType, values);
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
