/*
 * Implements weekL, returning the week-of-year number of a DATE or TIMESTAMP argument as an
 * INTEGER under the week rules of a locale. The entry's getInstance takes the locale from the
 * collation it receives, and the constructor builds one Calendar for that locale. compute only
 * sets that calendar's time and reads WEEK_OF_YEAR, so the first day of the week and the minimal
 * days in the first week are whatever the locale's Calendar defines. compute reads only the first
 * argument; the STRING second parameter in the signatures is not read here.
 */
package com.torvevia.datafederator.server.engine.executor.functions;

import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.engine.common.QueryContext;
import com.torvevia.datafederator.server.engine.executor.holders.IntHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.util.collate.Collation;

import java.util.Calendar;
import java.util.Locale;

public class FunctionWeekL extends AbstractLocaleSensitiveFunction
{
    public static final String    NAME = "weekL";
    /**
     * Created once per instance and reused by every compute call; setTime replaces the date each
     * time, so no date carries over between calls.
     */
    private Calendar calendar;

    private static final String DESCRIPTION_KEY = "DESCRIPTION_FN_WEEKL";
    private static final FunctionRepository.FunctionCategories CATEGORY = FunctionRepository.FunctionCategories.DATETIME;
    private FunctionWeekL( int resultType, Locale locale, ExpressionNode[] arguments) throws LeSelectException
    {
        super( resultType, locale, arguments);
        // Calendar.getInstance(locale) takes its week-start and minimal-days rules from the
        // locale, so the same date can map to different week numbers under different locales.
        calendar = Calendar.getInstance( locale);
    }

    public String getName()
    {
        return NAME;
    }

    public short getFunctionId()
    {
        return FunctionRepository.WEEK_L;
    }

    public void compute() throws LeSelectException
    {
    	// When computeArguments() returns true the method returns without writing result.
    	if ( computeArguments())
    	{
    		return;
    	}
        calendar.setTime( argumentHolders[0].dateValue());
        ((IntHolder)result).value = calendar.get( Calendar.WEEK_OF_YEAR);
    }
    
    public static com.torvevia.datafederator.server.engine.executor.functions.FunctionEntry getFunctionEntry() 
    { 
    	return new FunctionEntry() 
    	{
    		private final Signature[] signatures = 
    			{
    					new SignatureImpl( ScalarTypeId.INTEGER, NAME, new int[] { ScalarTypeId.DATE, ScalarTypeId.STRING}),
    					new SignatureImpl( ScalarTypeId.INTEGER, NAME, new int[] { ScalarTypeId.TIMESTAMP, ScalarTypeId.STRING}),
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
    			return new FunctionWeekL( retType, collation.getLocale(), childs); 
    		}
    	}; 

    }

}
