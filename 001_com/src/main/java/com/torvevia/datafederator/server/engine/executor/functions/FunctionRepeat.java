/*
 * Implements the SQL repeat function, which concatenates the first argument with itself as many
 * times as the integer second argument says. compute turns a non-positive count into null and
 * refuses any result longer than the maximum string size reported by LSJdbcHelper.
 * computeOutputSize declares that same maximum, because the count is only known at run time.
 */
package com.torvevia.datafederator.server.engine.executor.functions;

import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.engine.common.QueryContext;
import com.torvevia.datafederator.server.engine.executor.holders.StringHolder;
import com.torvevia.datafederator.server.legacycore.LSJdbcHelper;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.util.collate.Collation;

import java.util.Locale;

/**
 * Repeat a strings multiple times
 */
public class FunctionRepeat extends AbstractFunction
{
	// _____________________________________________________________________________
	//
	//              Function Registration & Provider Implementation
	// _____________________________________________________________________________
	//

	// Function SQL name
	public static final String NAME = "repeat";
	/**
	 * Descriptionkey for the function
	 */
	private static final String DESCRIPTION_KEY = "DESCRIPTION_FN_REPEAT";
	/**
	 * The function's category
	 */
	private static final FunctionRepository.FunctionCategories CATEGORY = FunctionRepository.FunctionCategories.STRING;

	/**
	 * Creates a new repeat function.
	 * 
	 * @param args
	 *            Correct signature for repeat is: (String(s), count)
	 *            resultType : String of the maximal string size
	 */
	private FunctionRepeat(int resultType, ExpressionNode[] args) throws LeSelectException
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
		return FunctionRepository.REPEAT;
	}

	public void compute() throws LeSelectException
	{
		if (computeArguments())
			return;
		String oldStr = argumentHolders[0].stringValue();
		int count = argumentHolders[1].intValue();
		// A zero or negative count yields null, not an empty string.
		if(count <= 0)
		{
			result.isNull = true;
			return;
		}
		// The product is taken in long so a large count cannot wrap around: a 100,000-character
		// string repeated 30,000 times gives 3,000,000,000, which would overflow int but is
		// compared against the limit intact here.
		long length = (long) oldStr.length() * count;
		if(length > LSJdbcHelper.getMaxStringSize())
		{
			throw new LeSelectException("the result of the function 'repeat' exceeds the maximal string size");
		}
		// The cast stays within int range because length has passed the size check above.
		// Presetting the capacity avoids growing the buffer while appending.
		StringBuilder newStr = new StringBuilder((int) length);
		// An empty input skips the loop and leaves an empty, non-null result whatever the count.
		if(oldStr.length() > 0)
		{
			for(int i = 0; i < count; i++)
			{
				newStr.append(oldStr);
			}
		}
		((StringHolder) result).value = newStr.toString();
		return;
	}

	/**
	 * Declares the maximum string size because the real length depends on the count's value, which
	 * is not among the sizes passed in.
	 */
	public static int computeOutputSize(int[] argumentTypes, int[] argumentSizes, int[] argumentScales)
	{
		return LSJdbcHelper.getMaxStringSize();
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
				// Collation and context are ignored; repetition only copies characters and never
				// compares them.
				return new FunctionRepeat(resultType, values);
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
