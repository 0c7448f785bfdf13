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

/**
 * Function user
 * 
 */
public class FunctionUser extends AbstractSystemFunction {

    public static final String NAME = "user";

    /**
     * Constructor
     * 
     * @param resultType the result type
     * @param args the arguments of the function
     * @param queryContext the query context
     * @throws LeSelectException in case of error
     */
    private FunctionUser(final int resultType, final ExpressionNode[] args, final QueryContext queryContext) throws LeSelectException {
	super(resultType, args);
	// The user name is captured once at construction from the connection, so every row of the
	// query sees the same value.
	this.holder.value = queryContext.getConnectionContext().getUser().getName();
    }

    /**
     * @return function id
     */
    public short getFunctionId() {
	return FunctionRepository.USER;
    }

    /**
     * Returns the function name
     * 
     * @return function name
     */
    public String getName() {
	return NAME;
    }

    /**
     * Computes the function
     */
    public void compute() throws LeSelectException, ArithmeticException {
    }

    private StringHolder holder = new StringHolder();

    /**
     * @see com.torvevia.datafederator.server.engine.executor.functions.AbstractSystemFunction#getValue()
     */
    ValueHolder getValue() {
	return holder;
    }

    /**
     * Returns the holder.
     * 
     * @param variables value elements
     */
    public ValueHolder connectOutputHolders(final ValueHolder[] variables) throws LeSelectException {
	// Callers are handed the shared holder, not a fresh copy, so they all observe this function's
	// single value.
	return holder;
    }

    /** Category of the function */
    private static final FunctionRepository.FunctionCategories CATEGORY = FunctionRepository.FunctionCategories.SYSTEM;

    /** Key of the description */
    private static final String DESCRIPTION_KEY = "DESCRIPTION_FN_USER";

    /**
     * @return function entry
     */
    static FunctionEntry getFunctionEntry() {
	return new FunctionEntry() {

	    // Function name
	    public String getName() {
		return NAME;
	    }

	    // Description
	    public String getDescription(final Locale locale) {
		return FunctionDescriptionHelper.getDescription(DESCRIPTION_KEY, locale);
	    }

	    // Category
	    public String getCategory(final Locale locale) {
		return FunctionDescriptionHelper.getDescription(CATEGORY.getFunctionCategoryKey(), locale);
	    }

	    // Signatures
	    public Signature[] getSignatures() {
		// A new array is built on each call. There are no parameters, and the result is type 4.
		return new Signature[] { new SignatureImpl(ScalarTypeId.STRING, getName(), new int[] {}) };
	    }

	    // Instance
	    public ExpressionNode getInstance(final int conversionType, final Collation collation, final ExpressionNode[] arguments, final QueryContext queryContext)
		    throws LeSelectException {
		return new FunctionUser(conversionType, arguments, queryContext);
	    }
	};
    }

    /**
     * Translates the user name into a string literal for the wrapper
     */
    public String toString(final WrapperExpressionTranslator wrapperTranslator, final String[] input) throws WrapperException {
	// When the function is sent to a wrapper, it is emitted as a string literal of the captured
	// user name rather than as a function call.
	return wrapperTranslator.stringToString(this.holder.value, false);
    }
}
