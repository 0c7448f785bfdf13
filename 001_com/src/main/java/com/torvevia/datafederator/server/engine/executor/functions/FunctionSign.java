/*
 * Implements SIGN for INTEGER, DOUBLE and DECIMAL arguments. It always writes -1, 0 or 1 into an
 * INTEGER result holder. compute branches on the argument's runtime type and compares the value
 * with zero; a DECIMAL uses signum. The FunctionEntry offers one signature per numeric type and
 * builds the node.
 */
package com.torvevia.datafederator.server.engine.executor.functions;

import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.engine.common.QueryContext;
import com.torvevia.datafederator.server.engine.executor.holders.IntHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectInternalException;
import com.torvevia.datafederator.server.util.collate.Collation;

import java.math.BigDecimal;
import java.util.Locale;

public class FunctionSign extends AbstractFunction {
	public static final String NAME = "sign"; //$NON-NLS-1$
	private static final String DESCRIPTION_KEY = "DESCRIPTION_FN_SIGN"; //$NON-NLS-1$
	private static final FunctionRepository.FunctionCategories CATEGORY = FunctionRepository.FunctionCategories.NUMERIC;

	private FunctionSign(int resultType, ExpressionNode[] arguments) throws LeSelectException {
		super(resultType, arguments);
	}

	public String getName() {
		return NAME;
	}

	public short getFunctionId() {
		return FunctionRepository.SIGN;
	}

	public void compute() throws LeSelectException {
		if (computeArguments())
			return;
		
		// Each case writes into an IntHolder, because every signature returns INTEGER whatever the
		// argument type.
		switch (argumentHolders[0].getType()) {
		case ScalarTypeId.INTEGER:
			int i = argumentHolders[0].intValue();
			if (i > 0)
				((IntHolder) result).value = 1;
			else if (i < 0)
				((IntHolder) result).value = -1;
			else
				((IntHolder) result).value = 0;
			break;

		case ScalarTypeId.DOUBLE:
			double d = argumentHolders[0].doubleValue();
			// -0.0 compares equal to 0.0, so it gives 0. NaN fails both comparisons and also gives
			// 0.
			if (d > 0.0)
				((IntHolder) result).value = 1;
			else if (d < 0.0)
				((IntHolder) result).value = -1;
			else
				((IntHolder) result).value = 0;
			break;

		case ScalarTypeId.DECIMAL:
			BigDecimal bd = argumentHolders[0].decimalValue();
			((IntHolder) result).value = bd.signum();
			break;
			
		default:
			// No signature offers any other argument type.
			throw new LeSelectInternalException("Internal error: " + resultType);
		}
	}

	public static FunctionEntry getFunctionEntry() {
		return new FunctionEntry() {
			// There are three single-argument signatures, one per numeric type, and each has an
			// INTEGER result.
			private final Signature[] signatures = { new SignatureImpl(ScalarTypeId.INTEGER, NAME, new int[] { ScalarTypeId.INTEGER }),
					new SignatureImpl(ScalarTypeId.INTEGER, NAME, new int[] { ScalarTypeId.DOUBLE }),
					new SignatureImpl(ScalarTypeId.INTEGER, NAME, new int[] { ScalarTypeId.DECIMAL }) };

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
				return new FunctionSign(resultType, arguments);
			}
		};
	}
}
