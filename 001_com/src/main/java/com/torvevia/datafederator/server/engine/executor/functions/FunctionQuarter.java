/*
 * Maps a DATE or TIMESTAMP value to its calendar quarter, from 1 to 4. compute loads the value
 * into a Calendar obtained from Calendar.getInstance, which uses the JVM default time zone and
 * locale. It then derives the quarter from the month field of that Calendar. getFunctionEntry
 * registers one INTEGER-returning signature for each of the two input types.
 */
package com.torvevia.datafederator.server.engine.executor.functions;

import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.engine.common.QueryContext;
import com.torvevia.datafederator.server.engine.executor.holders.IntHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.util.collate.Collation;

import java.util.Calendar;
import java.util.Locale;

/**
 * Quarter function.
 * 
 */
@SuppressWarnings("deprecation")
public class FunctionQuarter
		extends AbstractFunction
{
	@SuppressWarnings("hiding")
	public static final String NAME = "quarter";
	private static final String DESCRIPTION_KEY = "DESCRIPTION_FN_QUARTER";
	private static final FunctionRepository.FunctionCategories CATEGORY = FunctionRepository.FunctionCategories.DATETIME;

	private FunctionQuarter(int resultType, ExpressionNode[] args) throws LeSelectException
	{
		super(resultType, args);
	}

	public String getName()
	{
		return NAME;
	}

	@Override
	public short getFunctionId()
	{
		return FunctionRepository.QUARTER;
	}

	public void compute() throws LeSelectException
	{
		// Compute arguments
		if (computeArguments())
		{
			// When computeArguments returns true, the result is left untouched.
			return;
		}

		// A new Calendar is created on every call, so no calendar state is shared between rows or
		// instances.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(argumentHolders[0].dateValue());

		// Calendar.MONTH counts from 0 for January to 11 for December, so dividing by 3 groups the
		// months in threes. For example, May gives 4 / 3 + 1 = 2, and December gives 11 / 3 + 1 =
		// 4.
		int month = calendar.get(Calendar.MONTH);
		((IntHolder) result).value = (month / 3) + 1;
	}

	/**
	 * get a holder for the expression representing this function.
	 * 
	 * @return a function instance holder.
	 */
	public static FunctionEntry getFunctionEntry()
	{
		// Both signatures run the same compute path, which reads either type through dateValue().
		return new FunctionEntry()
		{
			// List of signatures for functions with this name.
			private final Signature[] signatures =
			{
					new SignatureImpl(ScalarTypeId.INTEGER, NAME, new int[]
					{ ScalarTypeId.DATE }),

					new SignatureImpl(ScalarTypeId.INTEGER, NAME, new int[]
					{ ScalarTypeId.TIMESTAMP }),

			};

			// Entry methods
			public String getName()
			{
				return NAME;
			}

			@SuppressWarnings("unused")
			public String getDescription(Locale locale)
			{
				return FunctionDescriptionHelper.getDescription(DESCRIPTION_KEY, locale);
			}

			@SuppressWarnings("unused")
			public String getCategory(Locale locale)
			{
				return FunctionDescriptionHelper.getDescription(CATEGORY.getFunctionCategoryKey(), locale);
			}

			public Signature[] getSignatures()
			{
				return signatures;
			}

			public ExpressionNode getInstance(
					int conversionType, @SuppressWarnings("unused") Collation collation,
					ExpressionNode[] arguments, @SuppressWarnings("unused") QueryContext queryContext)
					throws LeSelectException
			{
				return new FunctionQuarter(conversionType, arguments);
			}
		};
	}
}
