/*
 * Implements the SQL ROUND function for INTEGER, DOUBLE and DECIMAL values, with an optional
 * integer scale. The FunctionEntry's signatures give each form the same result type as its first
 * argument, and getInstance builds the node for that type. compute reads the evaluated argument
 * holders and writes into a result holder cast to that same type. The declared output size and
 * scale copy a DECIMAL argument's own size and scale; for other types they come from LSJdbcHelper.
 */
package com.torvevia.datafederator.server.engine.executor.functions;

import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.engine.common.QueryContext;
import com.torvevia.datafederator.server.engine.executor.holders.DecimalHolder;
import com.torvevia.datafederator.server.engine.executor.holders.DoubleHolder;
import com.torvevia.datafederator.server.engine.executor.holders.IntHolder;
import com.torvevia.datafederator.server.engine.executor.holders.ValueHolder;
import com.torvevia.datafederator.server.legacycore.DoubleHelper;
import com.torvevia.datafederator.server.legacycore.LSJdbcHelper;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectInternalException;
import com.torvevia.datafederator.server.util.DecimalHelper;
import com.torvevia.datafederator.server.util.collate.Collation;

import java.util.Locale;

public class FunctionRound extends AbstractFunction {
	public static final String NAME = "round"; //$NON-NLS-1$
	private static final String DESCRIPTION_KEY = "DESCRIPTION_FN_ROUND"; //$NON-NLS-1$
	private static final FunctionRepository.FunctionCategories CATEGORY = FunctionRepository.FunctionCategories.NUMERIC;

	private FunctionRound(int resultType, ExpressionNode[] arguments) throws LeSelectException {
		super(resultType, arguments);
	}

	public String getName() {
		return NAME;
	}

	public short getFunctionId() {
		return FunctionRepository.ROUND;
	}

	public void compute() throws LeSelectException {
		// When computeArguments returns true, compute stops at once and does not write the result
		// holder.
		if (computeArguments())
			return;
		
		ValueHolder _number = argumentHolders[0];
		// The one-argument form uses scale 0, so ROUND(x) rounds to a whole number.
		int _scale = 0;
		if (argumentHolders.length == 2) {
			_scale = argumentHolders[1].intValue();
		}
		double dValue;
		// The switch is on the argument's type. The casts of result below depend on the signatures
		// pairing each argument type with the same result type.
		switch (_number.getType()) {
		case ScalarTypeId.INTEGER:
			if (_scale >= 0) // an integer has no decimal places to round: return number
				((IntHolder) result).value = _number.intValue();
			else { // negative scale: drop last digits and
				// round result
				dValue = DoubleHelper.round(_number.doubleValue(), _scale);
				// With a negative scale the integer is rounded as a double, and the result can
				// leave the int range. For example, rounding a value close to Integer.MAX_VALUE up
				// to the next multiple of ten goes past it. A plain (int) cast would quietly clamp
				// such a value, so it is rejected here instead.
				if ((dValue > Integer.MAX_VALUE) || (dValue < Integer.MIN_VALUE))
					throw new LeSelectException("Numeric overflow when computing ROUND");
				((IntHolder) result).value = (int) dValue;
			}
			break;
		case ScalarTypeId.DOUBLE:
			dValue = DoubleHelper.round(_number.doubleValue(), _scale);
			((DoubleHolder) result).value = dValue;
			break;
		case ScalarTypeId.DECIMAL:
			((DecimalHolder) result).value = DecimalHelper.round(_number.decimalValue(), _scale);
			break;
		default:
			// No signature offers any other first-argument type.
			throw new LeSelectInternalException("Internal error: " + resultType);
		}
	}

	/**
	 * A DECIMAL result keeps the declared size of its input. Other types ask LSJdbcHelper for the
	 * column size of the type, passing -1.
	 */
	public static int computeOutputSize(int[] argumentTypes, int[] argumentsSizes, int[] argumentScales) {
		if (argumentTypes[0] == ScalarTypeId.DECIMAL)
			return argumentsSizes[0];
		else
			return LSJdbcHelper.wrapperTypeColumnSize(argumentTypes[0], -1);
	}

	public int getOutputSize() {
		return computeOutputSize(argumentTypes, argumentSizes, argumentScales);
	}

	/**
	 * A DECIMAL result keeps the input's declared scale, even when the scale argument asks for
	 * fewer decimal places.
	 */
	public static int computeOutputScale(int[] argumentTypes, int[] argumentsSizes, int[] argumentScales) {
		if (argumentTypes[0] == ScalarTypeId.DECIMAL)
			return argumentScales[0];
		else
			return LSJdbcHelper.wrapperTypeScale(argumentTypes[0], -1);
	}

	public static FunctionEntry getFunctionEntry() {
		return new FunctionEntry() {
			// Each numeric type has a one-argument form and a two-argument form, six signatures in
			// all. The second argument is always INTEGER.
			private final Signature[] signatures = { new SignatureImpl(ScalarTypeId.INTEGER, NAME, new int[] { ScalarTypeId.INTEGER }),
					new SignatureImpl(ScalarTypeId.DOUBLE, NAME, new int[] { ScalarTypeId.DOUBLE }), new SignatureImpl(ScalarTypeId.DECIMAL, NAME, new int[] { ScalarTypeId.DECIMAL }),
					new SignatureImpl(ScalarTypeId.INTEGER, NAME, new int[] { ScalarTypeId.INTEGER, ScalarTypeId.INTEGER }),
					new SignatureImpl(ScalarTypeId.DOUBLE, NAME, new int[] { ScalarTypeId.DOUBLE, ScalarTypeId.INTEGER }),
					new SignatureImpl(ScalarTypeId.DECIMAL, NAME, new int[] { ScalarTypeId.DECIMAL, ScalarTypeId.INTEGER }) };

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
				// The collation and query context are not used for this function.
				return new FunctionRound(resultType, arguments);
			}
		};
	}
}
