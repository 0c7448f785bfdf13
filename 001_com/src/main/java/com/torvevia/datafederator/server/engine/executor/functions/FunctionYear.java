/*
 * Implements the year function, returning the calendar year of a DATE or TIMESTAMP argument as an
 * INTEGER. compute creates a new Calendar on each call in the JVM's default time zone and locale
 * and reads its YEAR field, so a timestamp close to a year boundary counts toward the year it
 * falls in within that default zone. getFunctionEntry returns the registry entry with two
 * overloads and a factory that ignores the collation and query context.
 */
package com.torvevia.datafederator.server.engine.executor.functions;

import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.engine.common.QueryContext;
import com.torvevia.datafederator.server.engine.executor.holders.IntHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.util.collate.Collation;

import java.util.Calendar;
import java.util.Locale;

public class FunctionYear extends AbstractFunction
{
    public static final String    NAME = "year";

    private static final String DESCRIPTION_KEY = "DESCRIPTION_FN_YEAR";
    private static final FunctionRepository.FunctionCategories CATEGORY = FunctionRepository.FunctionCategories.DATETIME;

    private FunctionYear(int resultType, ExpressionNode[] arguments) throws LeSelectException
    {
        super(resultType, arguments);
    }

    public String getName()
    {
        return NAME;
    }

    public short getFunctionId()
    {
        return FunctionRepository.YEAR;
    }

    public void compute() throws LeSelectException
    {
    	// When computeArguments() returns true the method returns without writing result.
    	if ( computeArguments())
    	{
    		return;
    	}
        // A fresh calendar per call, so no calendar state is shared between calls or instances.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime( argumentHolders[0].dateValue());
        ((IntHolder)result).value = calendar.get( Calendar.YEAR);
    }

    public static FunctionEntry getFunctionEntry() 
    { 
    	return new FunctionEntry() 
    	{
    		// Both overloads are read in compute through the same dateValue() accessor.
    		private final Signature[] signatures = 
    			{
    					new SignatureImpl( ScalarTypeId.INTEGER, NAME, new int[] { ScalarTypeId.DATE}),
    					new SignatureImpl( ScalarTypeId.INTEGER, NAME, new int[] { ScalarTypeId.TIMESTAMP}),
    			};
    		
    		public String getName() 
    		{ 
    			return NAME; 
    		}
  
    		public String getDescription(Locale locale)
    		{
    			return FunctionDescriptionHelper.getDescription(DESCRIPTION_KEY, locale);
    		}
    		
    		public String getCategory(Locale locale)
    		{
    			return FunctionDescriptionHelper.getDescription(CATEGORY.getFunctionCategoryKey(), locale);	
    		}
    		
    		public Signature[] getSignatures()
    		{ 
    			return signatures; 
    		}
    		
    		public com.torvevia.datafederator.server.engine.ExpressionNode getInstance( int retType, Collation collation, com.torvevia.datafederator.server.engine.ExpressionNode[] childs, QueryContext queryContext) 
    		throws LeSelectException 
    		{ 
    			return new FunctionYear( retType, childs); 
    		}
    	}; 

    }

}
