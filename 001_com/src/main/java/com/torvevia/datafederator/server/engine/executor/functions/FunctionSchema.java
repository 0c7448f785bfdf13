/*
 * Implements SCHEMA(), which takes no arguments and returns the current connection's schema name
 * as a string. The name is read once, in the constructor, from the query context's connection
 * context and kept in a private StringHolder. compute does nothing, and connectOutputHolders
 * returns that same holder. Every evaluation therefore sees the value fixed when the node was
 * built. toString passes the stored value to a wrapper translator so the function can be written
 * out as a string value.
 */
package com.torvevia.datafederator.server.engine.executor.functions;

import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.engine.common.QueryContext;
import com.torvevia.datafederator.server.engine.executor.holders.StringHolder;
import com.torvevia.datafederator.server.engine.executor.holders.ValueHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.util.collate.Collation;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperExpressionTranslator;

import java.util.Locale;

public class FunctionSchema extends AbstractSystemFunction {

	public static final String NAME = "schema"; //$NON-NLS-1$
	private static final String DESCRIPTION_KEY = "DESCRIPTION_FN_SCHEMA"; //$NON-NLS-1$
	private static final FunctionRepository.FunctionCategories CATEGORY = FunctionRepository.FunctionCategories.SYSTEM;

	/**
	 * Only the constructor sets this holder. getValue, connectOutputHolders and toString all read
	 * it.
	 */
	private StringHolder holder = new StringHolder();

	private FunctionSchema(int resultType, ExpressionNode[] arguments, QueryContext context) throws LeSelectException {
		super(resultType, arguments);
		
		this.holder.value = context.getConnectionContext().getSchema();
		// A missing schema sets the holder's null flag, so SCHEMA() evaluates to SQL NULL.
		this.holder.isNull = (this.holder.value == null);
	}

	ValueHolder getValue() {
		return this.holder;
	}

	public short getFunctionId() {
		return FunctionRepository.SCHEMA;
	}

	public String getName() {
		return NAME;
	}

	public void compute() throws LeSelectException, ArithmeticException {
		// system function => no need to repeat the computation
	}

	/**
	 * The outputs array is ignored, and callers get the holder filled at construction.
	 */
	public ValueHolder connectOutputHolders(ValueHolder[] outputs) throws LeSelectException {
		// system function => no need to connect
		return this.holder;
	}

	static FunctionEntry getFunctionEntry() {
		return new FunctionEntry() {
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
				// There is a single signature, with an empty argument list. A new array is built
				// on each call.
				return new Signature[] { new SignatureImpl(ScalarTypeId.STRING, NAME, new int[] {}) };
			}

			public ExpressionNode getInstance(int resultType, Collation collation, ExpressionNode[] arguments,
					QueryContext context) throws LeSelectException {
				return new FunctionSchema(resultType, arguments, context);
			}
		};
	}
	
	/**
	 * The stored value and its null flag go to the translator together, so a null schema is
	 * rendered as null and not as a string.
	 */
	public String toString(WrapperExpressionTranslator translator, String[] sourceColumns) throws WrapperException {
		return translator.stringToString(this.holder.value, this.holder.isNull);
	}
}
