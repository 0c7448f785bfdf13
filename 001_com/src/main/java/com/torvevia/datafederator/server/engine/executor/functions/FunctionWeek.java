/*
 * Implements the week function, returning the week-of-year number of a DATE or TIMESTAMP argument
 * as an INTEGER. compute builds a fresh Calendar on each call in the JVM's default time zone and
 * locale, then fixes Sunday as the first day of the week and one day as the minimal first week, so
 * the numbering does not follow the default locale's week rules. getFunctionEntry supplies the two
 * overloads and a factory that creates instances.
 */
package com.torvevia.datafederator.server.engine.executor.functions;

import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.engine.common.QueryContext;
import com.torvevia.datafederator.server.engine.executor.holders.IntHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.util.collate.Collation;

import java.util.Calendar;
import java.util.Locale;

public class FunctionWeek extends AbstractFunction
{
    public static final String    NAME = "week";

    private static final String DESCRIPTION_KEY = "DESCRIPTION_FN_WEEK";
    private static final FunctionRepository.FunctionCategories CATEGORY = FunctionRepository.FunctionCategories.DATETIME;

    /**
     * Takes no collation; the entry's getInstance drops the one it receives.
     */
    private FunctionWeek(int resultType, ExpressionNode[] arguments) throws LeSelectException
    {
        super(resultType, arguments);
    }

    public String getName()
    {
        return NAME;
    }

    public short getFunctionId()
    {
        return FunctionRepository.WEEK;
    }

    public void compute() throws LeSelectException
    {
    	// When computeArguments() returns true the method returns without writing result.
    	if ( computeArguments())
    	{
    		return;
    	}
        Calendar calendar = Calendar.getInstance();
        calendar.setTime( argumentHolders[0].dateValue());
        // With Sunday as first day and a minimal first week of one day, week 1 is the
        // Sunday-to-Saturday week holding January 1: if January 1 is a Saturday it is week 1 and
        // the next day is week 2.
        calendar.setFirstDayOfWeek( Calendar.SUNDAY);
        calendar.setMinimalDaysInFirstWeek( 1);
        ((IntHolder)result).value = calendar.get( Calendar.WEEK_OF_YEAR);
    }

    public static FunctionEntry getFunctionEntry() 
    { 
    	return new FunctionEntry() 
    	{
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
    			return new FunctionWeek( retType, childs); 
    		}
    	}  ;
    }

}
