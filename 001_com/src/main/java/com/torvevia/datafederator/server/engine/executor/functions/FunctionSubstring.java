/*
 * Implements SUBSTRING(str, pos [, len]) with a 1-based start position. It returns at most len
 * characters, or the rest of the string when len is left out. compute yields NULL for a
 * non-positive length, or for a start position below 1 or past the end. Otherwise it clamps the
 * end to the string length and turns the 1-based bounds into Java substring indexes. The declared
 * output size is the source string's size, since the result can never be longer.
 */
package com.torvevia.datafederator.server.engine.executor.functions;

import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.engine.common.QueryContext;
import com.torvevia.datafederator.server.engine.executor.holders.StringHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.util.collate.Collation;

import java.util.Locale;

public class FunctionSubstring extends AbstractFunction {
	public static final String NAME = "substring"; //$NON-NLS-1$
	private static final String DESCRIPTION_KEY = "DESCRIPTION_FN_SUBSTRING"; //$NON-NLS-1$
	private static final FunctionRepository.FunctionCategories CATEGORY = FunctionRepository.FunctionCategories.STRING;

	private FunctionSubstring(int resultType, ExpressionNode[] arguments) throws LeSelectException {
		super(resultType, arguments);
	}

	public String getName() {
		return NAME;
	}

	public short getFunctionId() {
		return FunctionRepository.SUBSTRING;
	}

	public void compute() throws LeSelectException {
		if(computeArguments())
			return;
		
		String strSource = argumentHolders[0].stringValue();
		int pos = argumentHolders[1].intValue();
		// Without a length argument, maxLen is the source length. From any valid position that
		// always reaches the end.
		int maxLen = strSource.length(); // without the optional "length"
		// parameter, take the rest of the string
		if (arguments.length > 2) {
			maxLen = argumentHolders[2].intValue();
		}

		// These cases give NULL. For example, with source 'abc': pos 4, pos 0 and length 0 each
		// give NULL. An empty source always gives NULL, because every pos of 1 or more is past its
		// end.
		if ((maxLen <= 0) || (pos > strSource.length()) || (pos <= 0)) {
			result.isNull = true;
			((StringHolder) result).value = null;
			return;
		}

		int begin = 0;
		int end = 0;
		// The long cast stops pos + maxLen from overflowing int when the length is large. For
		// 'abcdef', pos 3 and length 10: 13 > 7, so end = 6 and begin = 2, giving "cdef". For pos
		// 2 and length 3: 5 is not above 7, so end = 4, giving "bcd".
		if ((long) pos + maxLen > strSource.length() + 1) { // pos is 1-based:
			// clamp the end to the string length
			end = strSource.length();
		} else {
			end = pos + maxLen - 1;
		}
		begin = pos - 1;
		((StringHolder) result).value = strSource.substring(begin, end); // exclusive
	}

	/**
	 * The result is a piece of the source, so the source's declared size is its upper bound.
	 */
	public static int computeOutputSize(int[] argumentTypes, int[] argumentsSizes, int[] argumentScales) {
		return argumentsSizes[0];
	}

	public int getOutputSize() {
		return FunctionSubstring.computeOutputSize(argumentTypes, argumentSizes, argumentScales);
	}

	public static FunctionEntry getFunctionEntry() {
		return new FunctionEntry() {
			// There are two signatures, one with and one without the trailing INTEGER length.
			private final Signature[] signatures = { new SignatureImpl(ScalarTypeId.STRING, NAME, new int[] { ScalarTypeId.STRING, ScalarTypeId.INTEGER, ScalarTypeId.INTEGER }),
					new SignatureImpl(ScalarTypeId.STRING, NAME, new int[] { ScalarTypeId.STRING, ScalarTypeId.INTEGER }) };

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
				return new FunctionSubstring(resultType, arguments);
			}
		};
	}
}
