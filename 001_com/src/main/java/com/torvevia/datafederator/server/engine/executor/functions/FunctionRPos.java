package com.torvevia.datafederator.server.engine.executor.functions;

import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.engine.common.QueryContext;
import com.torvevia.datafederator.server.engine.executor.holders.IntHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.util.collate.Collation;

import java.util.Locale;

/**
 *  Function : rPos(m,n)
 */
public class FunctionRPos extends AbstractCollationSensitiveFunction
{
	// _____________________________________________________________________________
	//
	//              Function Registration & Provider Implementation
	// _____________________________________________________________________________
	//

	// Function SQL name
	public static final String NAME = "rPos";
	/**
	 * Descriptionkey for the function
	 */
	private static final String DESCRIPTION_KEY = "DESCRIPTION_FN_RPOS";
	/**
	 * The function's category
	 */
	private static final FunctionRepository.FunctionCategories CATEGORY = FunctionRepository.FunctionCategories.STRING;

	/**
	 * Creates a new rPos function.
	 * 
	 * Syntax: find the last position of m in n (1-based, 0 when not found
	 * or when m is empty)
	 * 
	 * @param args
	 * 
	 *            Correct signature for rPos is: (m: VarChar(s1), n:
	 *            VarChar(s2)). resultType : INT
	 */
	private FunctionRPos(int resultType, Collation collation, ExpressionNode[] args) throws LeSelectException
	{
		super(resultType, collation, args);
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
		// The identifier 55 is returned as a fixed constant for this function.
		return FunctionRepository.RPOS;
	}

	public void compute() throws LeSelectException
	{
		// When computeArguments returns true the result is left as it stands and no search is
		// made.
		if (computeArguments())
			return;

		// An empty search string short-circuits to 0 rather than reaching lastIndexOf, so rPos('',
		// 'abc') is 0 and not a position at the end of 'abc'.
		if (argumentHolders[0].stringValue().length() == 0)
		{
			((IntHolder) result).value = 0;
		}
		else
		{
			//note the swap: the first value is searched within the second one.
			int pos = collation.lastIndexOf(argumentHolders[1].stringValue(), argumentHolders[0].stringValue());
			
			//collation.lastIndexOf is 0-based (-1 when not found), the result is 1-based (0 when not found)
			((IntHolder) result).value = pos+1;
		}
		
		return;
	}

	// _____________________________________________________________________________
	//
	//                            Function Entry point
	// _____________________________________________________________________________

	public static FunctionEntry getFunctionEntry()
	{
		// The single signature takes two arguments of type 4 and returns type 1; the two arguments
		// reach compute in this order, m first and n second.
		return new FunctionEntry()
		{
			/**
			 * Signature for this function.
			 */
			private final Signature[] signatures = new Signature[]
			{ new SignatureImpl(ScalarTypeId.INTEGER, NAME, new int[]
				{ ScalarTypeId.STRING, ScalarTypeId.STRING }), };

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
				// The collation passed at instantiation is the one lastIndexOf uses, so matching
				// follows the query's collation rather than plain char equality.
				return new FunctionRPos(resultType, collation, values);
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
