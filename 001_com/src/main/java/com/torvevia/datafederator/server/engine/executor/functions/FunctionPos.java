/*
 * Reports the position of one string inside another, matched through the collation given to the
 * instance, which is why it extends the collation-sensitive base class. There are two signatures:
 * (String, String) searches the whole text, and (String, String, Int) also passes a start
 * position. compute tells them apart by the number of argument holders. getInstance keeps the
 * collation it receives and hands it to the constructor, and compute later reads it through the
 * collation field.
 */
package com.torvevia.datafederator.server.engine.executor.functions;

import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.engine.common.QueryContext;
import com.torvevia.datafederator.server.engine.executor.holders.IntHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.util.collate.Collation;

import java.util.Locale;

/**
 * Computes the position of a substring in a string.
 * 
 */
public class FunctionPos
    extends AbstractCollationSensitiveFunction
{
    public static final String     NAME = "pos";
    private static final String    DESCRIPTION_KEY = "DESCRIPTION_FN_POS";
    private static final FunctionRepository.FunctionCategories CATEGORY = FunctionRepository.FunctionCategories.STRING;

    private FunctionPos(int resultType, Collation collation, ExpressionNode[] args)
        throws LeSelectException
    {
        // The collation goes to the base class together with the result type and arguments.
        super (resultType, collation, args);
    }

    public String getName()
    {
        return NAME;
    }

    @Override
    public short getFunctionId()
    {
    	return FunctionRepository.POS;
    }
    
    /**
     * Nothing is written to the result when computeArguments returns true.
     */
    public void compute() throws LeSelectException
    {
        // Compute arguments
        if (computeArguments())
        {
            return;
        }

        // An empty first argument gives 0 at once, without calling the collation. Otherwise holder
        // 1 is passed to collation.indexOf before holder 0, and 1 is added to the returned index
        // to form the reported position. In the three-argument form, the start argument is lowered
        // by 1 before it reaches indexOf, which mirrors the 1 added to the result. For example, a
        // start of 3 is passed as 2.
        if (argumentHolders[0].stringValue().length() == 0){
            ((IntHolder) result).value = 0;
        }
        else if (argumentHolders.length == 2){
            ((IntHolder) result).value = 1 + 
            collation.indexOf(argumentHolders[1].stringValue(), argumentHolders[0].stringValue());
        }
        else {
            ((IntHolder) result).value = 1 + 
            collation.indexOf(argumentHolders[1].stringValue(), argumentHolders[0].stringValue(), 
                (argumentHolders[2].intValue() - 1));
        }

    }

    /**
     * get a holder for the expression representing this function.
     *
     * @return a function instance holder.
     */
    public static FunctionEntry getFunctionEntry()
    {
        return new FunctionEntry()
        {
            // List of signatures for functions with this name.
            private final Signature[] signatures =
            {
                // String, String -> Int
                new SignatureImpl(ScalarTypeId.INTEGER, NAME,
                    new int[] {ScalarTypeId.STRING, ScalarTypeId.STRING}),
                // String, String, Int -> Int
                new SignatureImpl(ScalarTypeId.INTEGER, NAME,
                    new int[] {ScalarTypeId.STRING, ScalarTypeId.STRING,
                    ScalarTypeId.INTEGER}),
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
                int conversionType, Collation collation, ExpressionNode[] arguments,
                @SuppressWarnings("unused") QueryContext queryContext)
                throws LeSelectException
            {
                // Unlike most functions here, the collation is not discarded; it is what makes the
                // matching collation-aware.
                return new FunctionPos(conversionType, collation, arguments);
            }
        };
    }
}
