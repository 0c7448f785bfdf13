package com.torvevia.datafederator.server.engine.request.handler;

import com.torvevia.datafederator.common.api.LSResultSet;
import com.torvevia.datafederator.common.communication.siteinterface.SiteException;
import com.torvevia.datafederator.common.communication.siteinterface.SiteResultSet;
import com.torvevia.datafederator.server.clustermanager.ClusterManager;
import com.torvevia.datafederator.server.clustermanager.ClusterManagerException;
import com.torvevia.datafederator.server.clustermanager.ServerResultSetHolder;
import com.torvevia.datafederator.server.engine.ResultType;
import com.torvevia.datafederator.server.engine.request.Option;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.metadata.DataType;
import com.torvevia.datafederator.server.metadata.MetaDataException;
import com.torvevia.datafederator.server.metadata.MetaDataManager;
import com.torvevia.datafederator.server.metadata.RecordedStatisticsIterator;
import com.torvevia.datafederator.server.metadata.StatisticsManagement;
import com.sap.tracelog.TraceLog;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The <code>RecordedStatisticsHandler</code> handles execution of SHOW RECORDED STATISTICS requests.
 */
public class RecordedStatisticsHandler extends AbstractDefaultHandler {

	/**
	 * The column name: CATALOG.
	 */
	public static final String CATALOG = "CATALOG";
	/**
	 * The column name: SCHEMA.
	 */
	public static final String SCHEMA = "SCHEMA";
	/**
	 * The column name: TABLE.
	 */
	public static final String TABLE = "TABLE";
	/**
	 * The column name: COLUMN.
	 */
	public static final String COLUMN = "COLUMN";
	/**
	 * The column name: CARDINALITY.
	 */
	public static final String CARDINALITY = "CARDINALITY";
	/**
	 * The column name: TIMESTAMP.
	 */
	public static final String TIMESTAMP = "TIMESTAMP";

	/**
	 * The column name: USER_CARDINALITY.
	 */
	public static final String USER_CARDINALITY = "USER_CARDINALITY";
	/**
	 * The column name: USER_TIMESTAMP.
	 */
	public static final String USER_TIMESTAMP = "USER_TIMESTAMP";
	/**
	 * The column name: CONNECTOR_CARDINALITY.
	 */
	public static final String CONNECTOR_CARDINALITY = "CONNECTOR_CARDINALITY";
	/**
	 * The column name: CONNECTOR_TIMESTAMP.
	 */
	public static final String CONNECTOR_TIMESTAMP = "CONNECTOR_TIMESTAMP";
	/**
	 * The column name: POLICY.
	 */
	public static final String POLICY = "POLICY";
	/**
	 * The column name: USAGE_WEIGHT.
	 */
	public static final String USAGE_WEIGHT = "USAGE_WEIGHT";
	/**
	 * The column name: LAST_TIME_REQUESTED.
	 */
	public static final String LAST_TIME_REQUESTED = "LAST_TIME_REQUESTED";
	/**
	 * The column name: NUMBER_OF_REQUESTS.
	 */
	public static final String NUMBER_OF_REQUESTS = "NUMBER_OF_REQUESTS";
	
	/**
	 * The column names of the result.
	 */
	public static final String[] COLUMN_NAMES = new String[] {
		CATALOG,
		SCHEMA,
		TABLE,
		COLUMN,
		CARDINALITY,
		TIMESTAMP,
		USER_CARDINALITY,
		USER_TIMESTAMP,
		CONNECTOR_CARDINALITY,
		CONNECTOR_TIMESTAMP,
		POLICY,
		USAGE_WEIGHT,
		LAST_TIME_REQUESTED,
		NUMBER_OF_REQUESTS
	};
	/**
	 * The column types of the result.
	 */
	public static final int[] COLUMN_TYPES = { 
		Types.VARCHAR, 	//catalog
		Types.VARCHAR, 	//schema
		Types.VARCHAR, 	//table
		Types.VARCHAR, 	//column
		Types.DECIMAL,	//cardinality
		Types.TIMESTAMP,//timestamp
		Types.DECIMAL,	//user_cardinality
		Types.TIMESTAMP,//user_timestamp
		Types.DECIMAL,	//connector_cardinality
		Types.TIMESTAMP,//connector_timestamp
		Types.VARCHAR, 	//policy
		Types.DECIMAL, 	//usage_weight
		Types.TIMESTAMP,//last_time_requested
		Types.DECIMAL 	//number_of_requests
		
		};
	
	/**
	 * Shared by all instances and built once in the static block below from COLUMN_NAMES and
	 * COLUMN_TYPES, which must stay the same length and in matching order.
	 */
	private static final PreparedRequestResultType RESULT_TYPE;
	
	/**
	 * Array of option names for the SHOW RECORDED STATISTICS commande.
	 * If the order change the corresponding index of statisticsManager.getRecordedStatistics has to change.
	 */
	
	private static final String[] OPTIONS_NAME = {"catalog", "schema", "table","column"};
	
	
	
	static {
		// init result type
		synchronized (RecordedStatisticsHandler.class) {
			// create columns
			RESULT_TYPE = new PreparedRequestResultType(COLUMN_TYPES.length);
			for (int i = 0; i < COLUMN_TYPES.length; ++i) {
				// Size, precision and scale are passed as -1 for every column.
				ColumnType column = new ColumnType(COLUMN_NAMES[i],
						DataType.toWrapperType(DataType.get(COLUMN_TYPES[i])),
						-1, -1, -1);
				RESULT_TYPE.addColumn(column);
			}
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.torvevia.datafederator.server.engine.request.handler.AbstractDefaultHandler#executeInternal()
	 */
	@Override
	protected LSResultSet executeInternal() throws LeSelectException {
		// tell query context we're executing
		getQueryContext().startExecuting();
		
		//get the statistics manager
		MetaDataManager metadataManager;
		metadataManager = MetaDataManager.getInstance();
		StatisticsManagement statisticsManager = metadataManager.getStatisticManagement(getQueryContext().getQuerySession());
		
		RecordedStatisticsIterator localStatistics = null;
		List<Option> options;
		options = getRequest().getOptions();
		String forClause = getRequest().getQuery();
		try {
			// At most four options are allowed, and a FOR clause is accepted only when it is
			// "ALL".
			if (options.size()>4 || (forClause!= null  && !(forClause.equalsIgnoreCase("ALL")))){
				throw RequestHandlerExceptionHelper.unknownSyntax(getRequest());
			}
	        // Options are positional: option i must be named OPTIONS_NAME[i], so "schema" is valid
	        // only after "catalog", and so on.
	        for (int i = 0; i < options.size(); i++) {	    
	            if (!options.get(i).getName().equalsIgnoreCase(OPTIONS_NAME[i])){
	            	 throw RequestHandlerExceptionHelper.invalidOption(getRequest().getName(), OPTIONS_NAME[i].toUpperCase(Locale.ENGLISH), options.get(i).getName().toUpperCase(Locale.ENGLISH));
	            }
	            
	        }

	        // The number of options picks the getRecordedStatistics overload, from all statistics
	        // down to one column.
	        switch (options.size()){
        	case 0:
        		localStatistics = statisticsManager.getRecordedStatistics();
        		break;
	        case 1:
		        	localStatistics = statisticsManager.getRecordedStatistics(options.get(0).getString());
	        	break;
	    	case 2: 
	        		localStatistics = statisticsManager.getRecordedStatistics(options.get(0).getString(), options.get(1).getString());
	        	break;
	    	case 3: 
        		localStatistics = statisticsManager.getRecordedStatistics(options.get(0).getString(), options.get(1).getString(), options.get(2).getString());
        		break;
	    	case 4: 
        		localStatistics = statisticsManager.getRecordedStatistics(options.get(0).getString(), options.get(1).getString(), options.get(2).getString(), options.get(3).getString());
        		break; 
        	default: break;

	        } 
		} catch (MetaDataException e) {
			// ignore this exception; return an empty result;
			TraceLog.Error(e, e.getLocalizedMessage());
		}
		
		// distant part
		//examine the forclause to know if we have to cascade the query.
		
		SiteResultSet[] remoteResultSets = null;
		
		// Any accepted FOR clause (only ALL) also sends the request to the other servers of the
		// cluster.
		if (forClause != null ){
			String initial = getRequest().generateParseableString();
			
			try {
				// The text from just before "FOR" onward is cut off so the cascaded query does not
				// cascade again; this assumes the generated string contains "FOR" preceded by one
				// separating character.
				ServerResultSetHolder[] distantStatistics = ClusterManager.getInstance().cascadeQuery(initial.substring(0, initial.indexOf("FOR")-1), getQueryContext().getConnectionContext());
				List<SiteResultSet> inputs = new ArrayList<SiteResultSet>(distantStatistics.length);
				for (int i = 0; i < distantStatistics.length; ++i) {
					// A server that failed is logged and left out, so the result merges only the
					// servers that answered.
					if (distantStatistics[i].getServerException() != null) {
						// log error
						SiteException e = distantStatistics[i].getServerException();
						TraceLog.Error(e, e.getLocalizedMessage());
						
					} else if (distantStatistics[i].getResultSet() != null) {
						inputs.add(distantStatistics[i].getResultSet());
					}
				}
				remoteResultSets = new SiteResultSet[inputs.size()];
				inputs.toArray(remoteResultSets);
			} catch (ClusterManagerException e) {
				TraceLog.Error(e, e.getLocalizedMessage());
				//continue and return the local result
			}
		}	

		// Remote results stay null when there is no FOR clause or the cascade fails, and local
		// statistics stay null on a MetaDataException; the merged result set receives whatever was
		// gathered.
		getQueryContext().setReadyForNext();
		return new MergedResultSet(getQueryContext(),localStatistics, remoteResultSets);
	}

	/*
	 * (non-Javadoc)
	 * @see com.torvevia.datafederator.server.engine.request.handler.RequestHandler#getResultType()
	 */
	public ResultType getResultType() {
		return RESULT_TYPE;
	}
}
