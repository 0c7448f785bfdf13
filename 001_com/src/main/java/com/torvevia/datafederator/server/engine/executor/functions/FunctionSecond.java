/*
 * Implements SECOND on TIME and TIMESTAMP values and returns the seconds field as an INTEGER from
 * 0 to 59. compute converts the argument to a time, loads it into a Calendar and reads
 * Calendar.SECOND. The FunctionEntry lists both argument types with an INTEGER result and builds
 * the node.
 */
package com.torvevia.datafederator.server.engine.executor.functions;

import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.engine.common.QueryContext;
import com.torvevia.datafederator.server.engine.executor.holders.IntHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.util.collate.Collation;

import java.util.Calendar;
import java.util.Locale;

public class FunctionSecond extends AbstractFunction {
	public static final String NAME = "second"; //$NON-NLS-1$
	private static final String DESCRIPTION_KEY = "DESCRIPTION_FN_SECOND"; //$NON-NLS-1$
	private static final FunctionRepository.FunctionCategories CATEGORY = FunctionRepository.FunctionCategories.DATETIME;

	private FunctionSecond(int resultType, ExpressionNode[] arguments) throws LeSelectException {
		super(resultType, arguments);
	}

	public String getName() {
		return NAME;
	}

	public short getFunctionId() {
		return FunctionRepository.SECOND;
	}

	public void compute() throws LeSelectException {
		if (computeArguments())
			return;
		
		// A new Calendar is made on every call, in the default time zone and locale, so no
		// calendar state is shared between rows.
		Calendar calendar = Calendar.getInstance();
		// Both signatures read the argument through timeValue. For example, a value of 12:34:56
		// gives 56.
		calendar.setTime(argumentHolders[0].timeValue());
		((IntHolder) result).value = calendar.get(Calendar.SECOND);
	}

	public static FunctionEntry getFunctionEntry() {
		return new FunctionEntry() {
			// There are two signatures, one per input type, and both return INTEGER.
			private final Signature[] signatures = { new SignatureImpl(ScalarTypeId.INTEGER, NAME, new int[] { ScalarTypeId.TIME }),
					new SignatureImpl(ScalarTypeId.INTEGER, NAME, new int[] { ScalarTypeId.TIMESTAMP }) };

			public String getName() {
				return NAME;
			}

			public String getDescription(Locale locale) {
				return FunctionDescriptionHelper.getDescription(DESCRIPTION_KEY, locale);
			}

			public String getCategory(Locale locale) {
				return FunctionDescriptionHelper.getDescription(CATEGORY.getFunctionCategoryKey(), locale);
			}

			public Signature[] getSignatures() {
				return signatures;
			}

			public ExpressionNode getInstance(int resultType, Collation collation, ExpressionNode[] arguments, QueryContext context)
					throws LeSelectException {
				return new FunctionSecond(resultType, arguments);
			}
		};
	}
}
