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
 * 
 * INTERNAL FUNCTION . Returns the catalog of the current connection.
 * 
 * <pre>
 * LeSelect syntax :
 * function "&lt;&lt; LeSelect.catalog &gt;&gt;"
 * arguments none
 * </pre>
 * 
 * 
 */
public class FunctionCatalog extends AbstractSystemFunction
{
    /**
     * reference name for this function
     */
    public static final String NAME = "catalog";

    // Key of the localized description of this function.
    private final static String DESCRIPTION_KEY = "DESCRIPTION_FN_CATALOG";

    private final static FunctionRepository.FunctionCategories CATEGORY = FunctionRepository.FunctionCategories.SYSTEM;

    /**
     * the unique row value holder
     */
    private StringHolder value_ = new StringHolder();

    /**
     * Factory method for this function.
     * 
     * @param resultType_
     *            the type of result required for the result
     * @param arguments_
     *            the argument expressions of the function : empty array as it does not require any
     *            argument.
     * @param aParserContext
     *            the context providing the connection catalog.
     */
    private FunctionCatalog(int resultType_, ExpressionNode arguments_[], QueryContext aParserContext)
    throws LeSelectException
    {
        super(resultType_, arguments_);
        // The catalog is read once, when the expression is built, so every row of the query sees
        // the same value even if the connection's catalog changes later.
        value_.value = aParserContext.getConnectionContext().getCatalog();
        // A null catalog is reported as an SQL null rather than as an empty string.
        value_.isNull = (value_.value == null);
    }

    /**
     * Returns the internal holder that register the computed function value for each row.
     * 
     * @return the value holder
     */
    ValueHolder getValue()
    {
        // This is the same holder for every row, because the value is fixed at construction time.
        return value_;
    }

    /**
     * provides a unique ordinal identifying the function (between 0 and 65535) as used inside
     * serialized expressions. To ensure forward compatibility with future versions, this ordinal
     * cannot be changed after it has been declared the first time, and ranges for future functions
     * are already reserved.
     * 
     * @return function id.
     */
    public short getFunctionId()
    {
        // The serialized expression format depends on this id, so changing it breaks expressions
        // that were already stored.
        return FunctionRepository.CATALOG;
    }

    /**
     * Gives the name of the LE_SELECT function associated with this expression node.
     * 
     * @return the name of the LE_SELECT function associated with this expression node
     */
    public String getName()
    {
        return NAME;
    }

    /**
     * does nothing in this particular case
     * 
     * @throws ArithmeticException
     *             never.
     */
    public void compute() throws LeSelectException,
    ArithmeticException
    {
    }

    /**
     * Overrides the basic implementation for this optimized function. Actually,
     * always return the unique value holder. Ignores the variable input as this function needs
     * nothing about the rows.
     * 
     * @param fakeInput_
     *            ignored.
     * @return <{@link #value_}>.
     */
    public ValueHolder connectOutputHolders(ValueHolder[] fakeInput_) throws LeSelectException
    {
        // The argument holders are not connected because the function has no inputs. Callers get
        // the shared holder, which compute never writes to.
        return value_;
    }

    /**
     * Return a factory object for this function. The factory objects are used by the function
     * registry, in order to hold the static information about the function and to give out instance
     * objects.
     * 
     * @return the factory object for this function.
     */
    static FunctionEntry getFunctionEntry()
    {
        return new FunctionEntry()
        {
            public String getName()
            {
                return NAME;
            }

            public String getDescription(Locale requestedLocale_)
            {
                return FunctionDescriptionHelper.getDescription(DESCRIPTION_KEY, requestedLocale_);
            }

            public String getCategory(Locale requestedLocale_)
            {
                return FunctionDescriptionHelper.getDescription(CATEGORY.getFunctionCategoryKey(), requestedLocale_);
            }

            public Signature[] getSignatures()
            {
                int[] empty_ = new int[0];
                // There is one signature with no arguments. It returns type 4, the same type code
                // that the string functions in this package return.
                return new Signature[] { new SignatureImpl(ScalarTypeId.STRING, NAME, empty_) };
            }

            public ExpressionNode getInstance(int resultType_, Collation collation_,
                    ExpressionNode[] arguments_, QueryContext aParserContext) throws LeSelectException
            {
                // The parser context has to be passed on here because the constructor reads the
                // connection's catalog from it. The collation is ignored.
                return new FunctionCatalog(resultType_, arguments_, aParserContext);
            }
        };
    }

    /**
     * Export a wrapper SQL expression corresponding to this function.
     */
    public String toString(WrapperExpressionTranslator expressionTranslator, String[] arguments_)
    throws WrapperException
    {
        // The exported SQL is the catalog value as a string literal, or null, so the wrapper never
        // evaluates a function for it.
        return expressionTranslator.stringToString(value_.value, value_.isNull);
    }

}
