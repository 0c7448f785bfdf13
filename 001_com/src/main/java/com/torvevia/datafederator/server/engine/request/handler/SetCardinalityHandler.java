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
import com.torvevia.datafederator.server.metadata.StatisticsValueHolder;

import java.util.List;

/**  
 * 
 * This class implements a specific management of statistics concerning the number of distinct value for a given column or the cardinality of a table.
 *         List of Parameters : 
 *               columnName = NULL to indicate that the command is on a table, otherwise the name of the column for which the statistics must be stored
 *
 */
public class SetCardinalityHandler extends AbstractStatisticsCommandHandler
{
    
    /**
     * 
     * @see AbstractStatisticsCommandHandler#parseParameter()
     */
    @Override
    protected List<NameValuePair> parseParameter() throws JavaCCException
    {
        try 
        {
            // The whole query text is parsed into name/value pairs; the base class turns them into
            // the input holders passed to executeSingleOperation.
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
        // Each holder's statistics type follows its column name: a null column means the value is
        // a table cardinality, otherwise a per-column distinct-value count.
        for(int paramIndex = 0; paramIndex < inputList.size(); paramIndex++)
        {
            InputStatisticsValueHolder param = inputList.get(paramIndex);
            if(param.getColumnName() == null)
                param.setStatisticsType(StatisticsType.CARDINALITY);
            else
                param.setStatisticsType(StatisticsType.NB_DISTINCT_VALUES);
        }
        
        // The statistics manager is taken for the current query session, so the stored values
        // belong to that session's metadata context.
        StatisticsManagement statManager = MetaDataManager.getInstance().getStatisticManagement(getQueryContext().getQuerySession());
        
        // All holders go in one call, after every type has been set; setting types after this call
        // would store them without one.
        return statManager.addOrUpdateStatisticsUserValue(catalogName, inputList);
        
    }

    /**
     * Retrieve the list of invalid parameter to record in the failure list
     *      
     * @see AbstractStatisticsCommandHandler#getFailureList()
     */
    @Override
    protected List<InputStatisticsValueHolder> getFailureList()
    {
        return null;
    }

}
