package com.torvevia.datafederator.server.engine.executor.functions;

import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.engine.common.QueryContext;
import com.torvevia.datafederator.server.engine.executor.expressions.AbstractExpNode;
import com.torvevia.datafederator.server.engine.executor.holders.StringHolder;
import com.torvevia.datafederator.server.engine.executor.holders.ValueHolder;
import com.torvevia.datafederator.server.legacycore.LSJdbcHelper;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.util.collate.Collation;
import com.sap.tracelog.TraceLog;

import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements permuteGroups(string, inputRegex, outputPattern): the whole string must match the
 * regex, and each {n} in the output pattern is replaced by capture group n. A non-match yields
 * null.
 */
public class FunctionPermuteGroups
		extends AbstractFunction
{

	public static final String NAME = "permuteGroups";

	private static final String DESCRIPTION_KEY = "DESCRIPTION_FN_PERMUTEGROUPS";

	private static final FunctionRepository.FunctionCategories CATEGORY = FunctionRepository.FunctionCategories.STRING;

	/**
	 * List of group IDs in the order to be printed in case the pattern is
	 * constant.
	 */
	private int[] groups = null;

	/**
	 * List of positions in the output pattern to insert captured string in case
	 * the pattern is constant.
	 */
	private int[] insertionPoints = null;

	/**
	 * Processed output pattern (with the {n} placeholders removed)
	 */
	private String pOutput = null;

	private FunctionPermuteGroups(int resultType, ExpressionNode[] args) throws LeSelectException
	{
		super(resultType, args);
	}

	@Override
	public short getFunctionId()
	{
		// The function id must stay unique among the registered functions.
		return FunctionRepository.PERMUTE_GROUPS;
	}

	@Override
	public String getName()
	{
		return NAME;
	}

	@Override
	public void compute() throws LeSelectException, ArithmeticException
	{

		final ValueHolder stringArg = argumentHolders[0];
		final ValueHolder iPatternArg = argumentHolders[1];
		final ValueHolder rPatternArg = argumentHolders[2];
		final AbstractExpNode iPatternNode = arguments[1];
		final AbstractExpNode rPatternNode = arguments[2];

		if (computeArguments())
		{
			return;
		}

		final String string = stringArg.stringValue();
		final String outputPattern = rPatternArg.stringValue();
		String sPattern = null;

		Pattern pattern = null;

		// Both branches compile the regex on every call, since the local pattern is always null
		// here. A constant regex gets no caching.
		if (iPatternNode.isConstant())
		{
			if (pattern == null)
			{
				sPattern = iPatternArg.stringValue();
				pattern = Pattern.compile(sPattern);
			}
		}
		else
		{
			sPattern = iPatternArg.stringValue();
			pattern = Pattern.compile(sPattern);
		}
		final Matcher matcher = pattern.matcher(string);
		if (!matcher.matches())
		{
			if (TraceLog.S.wouldTrace())
			{
				TraceLog.S("string " + string + " does not match with pattern " + sPattern);
			}
			result.isNull = true;
			return;
		}

		// A non-constant output pattern is parsed again for each row.
		if (!rPatternNode.isConstant())
		{
			((StringHolder) result).value = replacePatternByGroups(outputPattern, matcher);
			return;
		}

		// Handle the constant pattern case

		// Compile pattern on first call to compute() with constant pattern
		if (this.groups == null)
		{
			compileOutput(outputPattern);
		}

		final StringBuffer ret = new StringBuffer(this.pOutput);

		// Insertions go from the last placeholder to the first, so earlier insertion points,
		// recorded against the placeholder-free text, still hold. Example: pOutput "ab" with
		// points {1, 2} gets position 2 filled before position 1 shifts it.
		for (int i = groups.length - 1; i >= 0; i--)
		{
			final int groupId = groups[i];
			// Check group is within range
			if (groupId < 0 || groupId > matcher.groupCount())
			{
				throw new LeSelectException("groupId " + groupId
						+ " is not in the range [0-" + matcher.groupCount() + "]");
			}
			final String capture = matcher.group(groupId);
			// A group that did not take part in the match adds nothing rather than the text
			// "null".
			if (capture != null)
			{
				// If the insertion point is at or beyond the current length of the string,
				// we do an append rather than an insert

				if (insertionPoints[i] >= ret.length())
				{
					ret.append(capture);
				}
				else
				{
					ret.insert(insertionPoints[i], capture);
				}
			}
		}
		((StringHolder) result).value = ret.toString();
	}

	/**
	 * Outputs the output pattern by replacing all {n} occurrences with the
	 * correspondent n-th captured group
	 * 
	 * @param outputPattern
	 *            The output pattern
	 * @param matcher
	 *            The current Matcher, containing all captured groups
	 * @return The output pattern with all capture groups replaced by the
	 *         corresponding captured string
	 * @throws LeSelectException
	 *             If a group ID is not a positive integer or is out of range
	 */
	private String replacePatternByGroups(final String outputPattern, final Matcher matcher)
			throws LeSelectException
	{
		// A "\{" adds a literal brace and skips it. A backslash before any other character is kept
		// as is, and a '}' outside a placeholder is copied unchanged.
		int cIndex = 0;   // Current index
		int sIndex = 0;   // Start index
		int lIndex = 0;   // Last index
		int groupId = 0;
		final StringBuffer sb = new StringBuffer();

		while (true)
		{
			sIndex = outputPattern.indexOf("{", cIndex);
			// Only the single character before '{' is checked, so "\\{" is still read as an
			// escaped brace.
			if (sIndex > 0 && outputPattern.charAt(sIndex - 1) == '\\')
			{
				// It is an escaped brace
				sb.append(outputPattern.substring(cIndex, sIndex - 1));
				sb.append("{");
				cIndex = sIndex + 1;
				continue;
			}
			else if (sIndex < 0)
			{
				// No more groups
				sb.append(outputPattern.substring(cIndex, outputPattern.length()));
				break;
			}

			sb.append(outputPattern.substring(cIndex, sIndex));
			lIndex = outputPattern.indexOf("}", sIndex);

			if (lIndex < 0)
			{
				throw new LeSelectException("'{' must be followed by a positive integer and a '}'");
			}

			try
			{
				// Text such as "{ 1}" or "{}" fails parseInt and is reported as a bad group. A
				// negative number parses and is rejected by the range check below.
				groupId = Integer.parseInt(outputPattern.substring(sIndex + 1, lIndex));
			}
			catch (final NumberFormatException e)
			{
				throw new LeSelectException("Expecting positive integer for group: '"
						+ outputPattern.substring(sIndex + 1, lIndex) + "'");
			}

			// Check group is within range
			if (groupId < 0 || groupId > matcher.groupCount())
			{
				throw new LeSelectException("groupId " + groupId
						+ " is not in the range [0-" + matcher.groupCount() + "]");
			}
			final String capture = matcher.group(groupId);
			if (capture != null)
			{
				sb.append(capture);
			}
			cIndex = lIndex + 1;
		}
		return sb.toString();
	}

	/**
	 * Saves the pattern data
	 * 
	 * @param outputPattern
	 *            The output pattern in which {i} occurrences are replaced with
	 *            captured string i-th
	 * @throws LeSelectException
	 *             If the output pattern contains problems
	 */
	private void compileOutput(final String outputPattern) throws LeSelectException
	{
		// The initial capacity of 10 is only a starting size. The arrays double when full, so any
		// number of placeholders is accepted.
		int[] groupsT = new int[10];
		int[] insertionPointsT = new int[10];

		int counter = 0;
		final StringBuffer output = new StringBuffer();
		int cIndex = 0;   // Current index
		int sIndex = 0;   // Start index
		int lIndex = 0;   // Last index
		int groupId = 0;

		while (true)
		{
			sIndex = outputPattern.indexOf("{", cIndex);
			if (sIndex > 0 && outputPattern.charAt(sIndex - 1) == '\\')
			{
				// It is an escaped brace
				output.append(outputPattern.substring(cIndex, sIndex - 1));
				output.append("{");
				cIndex = sIndex + 1;
				continue;
			}
			else if (sIndex < 0)
			{
				// No more groups
				output.append(outputPattern.substring(cIndex, outputPattern.length()));
				break;
			}
			output.append(outputPattern.substring(cIndex, sIndex));
			lIndex = outputPattern.indexOf("}", sIndex);

			if (lIndex < 0)
			{
				throw new LeSelectException("'{' must be followed by a positive integer and a '}'");
			}

			try
			{
				// Group ids are not range-checked here because the regex, and therefore its group
				// count, is only known in compute().
				groupId = Integer.parseInt(outputPattern.substring(sIndex + 1, lIndex));
			}
			catch (final NumberFormatException e)
			{
				throw new LeSelectException("Expecting positive integer for group: '"
						+ outputPattern.substring(sIndex + 1, lIndex) + "'");
			}

			// Grow the temporary arrays when full
			if (counter == groupsT.length)
			{
				groupsT = Arrays.copyOf(groupsT, counter * 2);
				insertionPointsT = Arrays.copyOf(insertionPointsT, counter * 2);
			}
			groupsT[counter] = groupId;
			// The point is the length of the stripped output at the placeholder, so it indexes
			// into pOutput. Example: "x{2}y{1}" gives pOutput "xy" with points {1, 2}.
			insertionPointsT[counter++] = output.length();
			cIndex = lIndex + 1;
		}

		this.groups = new int[counter];
		this.insertionPoints = new int[counter];
		System.arraycopy(groupsT, 0, this.groups, 0, counter);
		System.arraycopy(insertionPointsT, 0, this.insertionPoints, 0, counter);
		this.pOutput = output.toString();
	}

	/**
	 * The result size does not depend on the arguments, since the output can be longer than any
	 * input.
	 */
	public static int computeOutputSize(int argumentTypes[], int argumentSizes[],
			int argumentScales[])
	{
		// The output size is fixed to the maximum string size.

		return LSJdbcHelper.getMaxStringSize();
	}

	@Override
	public int getOutputSize()
	{
		return computeOutputSize(this.argumentTypes, this.argumentSizes, this.argumentScales);
	}

	public static FunctionEntry getFunctionEntry()
	{
		return new FunctionEntry()
		{
			// String, String, String -> String
			private final Signature[] signatures =
			{
					new SignatureImpl(ScalarTypeId.STRING, NAME, new int[]
					{
							ScalarTypeId.STRING,
							ScalarTypeId.STRING,
							ScalarTypeId.STRING
					}),
			};

			@Override
			public String getName()
			{
				return NAME;
			}

			@Override
			public String getDescription(final Locale locale)
			{
				return FunctionDescriptionHelper.getDescription(DESCRIPTION_KEY, locale);
			}

			@Override
			public String getCategory(final Locale locale)
			{
				return FunctionDescriptionHelper.getDescription(CATEGORY.getFunctionCategoryKey(), locale);
			}

			@Override
			public Signature[] getSignatures()
			{
				return signatures;
			}

			@Override
			public ExpressionNode getInstance(final int conversionType,
					@SuppressWarnings("unused") final Collation collation,
					final ExpressionNode[] arguments,
					@SuppressWarnings("unused") final QueryContext queryContext) throws LeSelectException
					{
				return new FunctionPermuteGroups(conversionType, arguments);
					}
		};
	}
}
