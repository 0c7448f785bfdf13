package com.torvevia.datafederator.server.engine.request.handler;

import com.torvevia.datafederator.server.engine.JavaCCException;
import com.torvevia.datafederator.server.engine.request.parser.NameValuePair;
import com.torvevia.datafederator.server.engine.request.parser.ParseException;
import com.torvevia.datafederator.server.engine.request.parser.RequestParser;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.metadata.InputStatisticsValueHolder;
import com.torvevia.datafederator.server.metadata.MetaDataManager;
import com.torvevia.datafederator.server.metadata.StatisticsManagement;
import com.torvevia.datafederator.server.metadata.StatisticsType;
import com.torvevia.datafederator.server.metadata.StatisticsUsagePolicyType;
import com.torvevia.datafederator.server.metadata.StatisticsValueHolder;

import java.util.ArrayList;
import java.util.List;

/**  
 * 
 * This class implements a specific management of statistics concerning the policy for management of statistics for a given column or the cardinality of a table.
 *   List of Parameters : 
 *         columnName = NULL to indicate that the command is on a table, otherwise the name of the column for which the statistics must be stored
 *         value = the name of a StatisticsUsagePolicyType value; parameters with any other value are recorded in the failure list
 *
 */
public class SetStatisticsPolicyHandler extends AbstractStatisticsCommandHandler
{
       private List<InputStatisticsValueHolder> invalidParamList;
    
    /**
     * 
     * @see AbstractStatisticsCommandHandler#parseParameter()
     */
    @Override
    protected List<NameValuePair> parseParameter() throws JavaCCException
    {
        try 
        {
            RequestParser  parser = new RequestParser (getRequest().getQuery());
            return parser.getNameValuePairList();
        }
        catch (ParseException e) 
        {   
            // The token after the last one consumed is where parsing failed, so its kind, position
            // and text, plus the expected sequences, build the error message.
            Object [] arguments = JavaCCException.constructExpectedMessage(e.currentToken.next.kind,e.currentToken.next.beginLine,e.currentToken.next.beginColumn,e.currentToken.next.image,e.expectedTokenSequences,e.tokenImage);    
            throw new JavaCCException(arguments);
        }
    }

    /**
     * Execute a single operation (for example set/update one statistics value for a specific column)
     * 
     * @see AbstractStatisticsCommandHandler#executeSingleOperation(String, List<? extends InputStatisticsValueHolder>)
     */
    @Override
    protected List<? extends StatisticsValueHolder> executeSingleOperation(String catalogName, List<? extends InputStatisticsValueHolder> inputList) throws LeSelectException
    {
        // A new list on each call, so getFailureList reports only the parameters rejected by the
        // latest execution.
        invalidParamList = new ArrayList<InputStatisticsValueHolder>();
        
        
        InputStatisticsValueHolder param=null;
        for(int paramIndex = 0; paramIndex < inputList.size(); paramIndex++)
        {
            param = inputList.get(paramIndex);
            String value = param.getValue();
            try
            {
                // Only the result of the check is used: valueOf throws IllegalArgumentException
                // when the text is not exactly the name of a StatisticsUsagePolicyType constant.
                StatisticsUsagePolicyType.valueOf(value);
            }
            catch(IllegalArgumentException e)
            {
                param.setValue("Invaild value: "+value);
                invalidParamList.add(param);
                // Invalid parameters leave inputList, so only recognised policies reach the
                // manager; the list passed in is changed in place.
                inputList.remove(paramIndex);
                // Removing shifts the later items down by one, so stepping back keeps the next
                // item from being skipped. For example, removing index 2 of 5 puts the old index 3
                // at 2, and the loop's increment returns to 2.
                paramIndex--;
            }
            
            // A null column means the policy applies to the table cardinality, otherwise to the
            // column's distinct-value count.
            if(param.getColumnName() == null)
                param.setStatisticsType(StatisticsType.CARDINALITY);
            else
                param.setStatisticsType(StatisticsType.NB_DISTINCT_VALUES);
        }
        
        // The statistics manager is taken for the current query session.
        StatisticsManagement statManager = MetaDataManager.getInstance().getStatisticManagement(getQueryContext().getQuerySession());
        
        // the real set of policy is done thanks to the method addOrUpdateStatisticsUsagePolicyType
        return statManager.addOrUpdateStatisticsUsagePolicyType(catalogName, inputList); 
        
    }

    @Override
    protected List<InputStatisticsValueHolder> getFailureList()
    {
        // Null until executeSingleOperation has run at least once.
        return invalidParamList;
    }

}
