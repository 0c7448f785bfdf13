/*
 * Supplies a function with no arguments that returns the double constant Math.PI. getFunctionEntry
 * builds the registry entry that advertises the single () -> Double signature and creates
 * instances through getInstance. compute then writes Math.PI into the DoubleHolder result each
 * time it runs past computeArguments. The class keeps no state of its own.
 */
package com.torvevia.datafederator.server.engine.executor.functions;

import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.engine.common.QueryContext;
import com.torvevia.datafederator.server.engine.executor.holders.DoubleHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.util.collate.Collation;

import java.util.Locale;

/**
 * Computes PI
 * 
 */
public class FunctionPi
    extends AbstractFunction
{
    /**
     * Constant for the function name.
     */
    public static final String          NAME = "pi";
    /**
     * Key passed to FunctionDescriptionHelper to fetch the localized description text.
     */
    private static final String         DESCRIPTION_KEY = "DESCRIPTION_FN_PI";
    /**
     * Category whose key getCategory resolves to localized text for the function catalog.
     */
    private static final FunctionRepository.FunctionCategories CATEGORY = FunctionRepository.FunctionCategories.NUMERIC;

    private FunctionPi(int resultType, ExpressionNode[] args) throws LeSelectException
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
    	return FunctionRepository.PI;
    }
    
    /**
     * computeArguments is still called even though the signature declares no arguments, so the
     * shared handling in AbstractFunction runs as it does for other functions. When it returns
     * true, compute returns at once and the result holder is left as it is.
     */
    public void compute() throws LeSelectException
    {
        // Compute arguments
        if (computeArguments())
        {
            return;
        }

        ((DoubleHolder) result).value = Math.PI;
    }
    /**
     * get a holder for the expression representing this function.
     *
     * @return a function instance holder.
     */
    public static FunctionEntry getFunctionEntry()
    {
        // The signature array is built once per entry object, and getSignatures hands out that
        // same array.
        return new FunctionEntry()
        {
            // List of signatures for functions with this name.
            private final Signature[] signatures =
            {
                // () -> Double
                new SignatureImpl(ScalarTypeId.DOUBLE, NAME, 
                    new int[] {}),
            };

            // Entry methods
            public String getName()              { return NAME;      }
            @SuppressWarnings("unused")
            public String getDescription(Locale locale)
            {
                return FunctionDescriptionHelper.getDescription(DESCRIPTION_KEY, locale);
            }
            @SuppressWarnings("unused")
            public String getCategory(Locale locale){
                return FunctionDescriptionHelper.getDescription(CATEGORY.getFunctionCategoryKey(), locale);
            }
            public Signature[] getSignatures()   { return signatures;}
            public ExpressionNode getInstance(
                int conversionType, @SuppressWarnings("unused") Collation collation, ExpressionNode[] arguments, 
                @SuppressWarnings("unused") QueryContext queryContext)
                throws LeSelectException
            {
                // The collation and query context are ignored because the function reads no input
                // values.
                return new FunctionPi(conversionType, arguments);
            }
        };
    }
}
