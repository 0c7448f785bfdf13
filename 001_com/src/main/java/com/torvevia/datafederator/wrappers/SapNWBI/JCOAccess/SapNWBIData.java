package com.torvevia.datafederator.wrappers.SapNWBI.JCOAccess;

import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.wrappers.Common.DSRPassportHelper;
import com.torvevia.datafederator.wrappers.SapNWBI.JCOServer.JCODataFetcher;
import com.torvevia.datafederator.wrappers.SapNWBI.JCOServer.JCODataFetcherParameters;
import com.torvevia.datafederator.wrappers.SapNWBI.JCOServer.JCOPackageDispatcherHandler;
import com.torvevia.datafederator.wrappers.SapNWBI.JCOServer.RowIterator;
import com.torvevia.datafederator.wrappers.SapNWBI.SapNWBIMetadata;
import com.torvevia.datafederator.wrappers.SapNWBI.SapNWBIWrapperConnection;
import com.torvevia.datafederator.wrappers.SapNWBI.SapNWBIWrapperExceptionHelper;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoRepository;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;
import com.sap.tracelog.Context;
import com.sap.tracelog.TraceLog;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * Reads BW InfoProvider and text table data by launching RFC functions
 * whose results are sent back to a callback receiver.
 */

public class SapNWBIData
{
	// Maximum length for debugging report prefix
	private static final int MAX_DEBUG_REPORT_PREFIX_LENGTH = 15;
	// Maximum length for QueryID (used in the debugging report suffix)
	private static final int MAX_QUERY_ID_LENGTH = 3;
	
	/**
	 * 15 - 1 - 3 leaves 11 characters for the prefix, so prefix + "_" + a three-digit id never
	 * exceeds the 15-character report name.
	 */
	private static final int MAX_DEBUG_PREFIX_LENGTH = MAX_DEBUG_REPORT_PREFIX_LENGTH - "_".length() - MAX_QUERY_ID_LENGTH;
	
	// This will be used to access the SAP infoprovider
	private JCoDestination jcoDestination;
	// This is the RFC server + the data fetcher
	private JCODataFetcher fetcher;
	
	/**
	 * Replaced on every read call; close() waits only on the launcher of the most recent read, and
	 * throws if no read was started.
	 */
	private JCORFCLauncherThread launcher;
	// Used to resolve tables and columns
	private SapNWBIMetadata nwMetadata;
	// For generating aliases
	private int aliasChaColumnCounter = 0;
	private int aliasKyfColumnCounter = 0;

	// Handler loaded in the wrapper
	private JCOPackageDispatcherHandler callbackHandler;
	/**
	 * Fixed for the life of this object, so every read through one instance uses the same ID in
	 * I_S_RFCMODE and in the fetcher.
	 */
	private SapNWBIQueryID queryID;
	
	
	/** 
	 * Creates a data reader from a wrapper connection.
	 */
	public SapNWBIData(SapNWBIWrapperConnection wrConnection) throws WrapperException
	{
		this(wrConnection.getJCoDestination(),wrConnection.getNWMetadata(),wrConnection.getCallbackHandler());
	}
	
	/**
	 * Full Constructor for standard need 
	 *
	 * @param jcoDestination provides basic connection and service for SAP
	 * @param nwMetadata shared NW metadata for SAP object.
	 */
	private SapNWBIData(JCoDestination jcoDestination,
				        SapNWBIMetadata nwMetadata,
						JCOPackageDispatcherHandler callbackHandler)
	{
		// Store reference to SAP object
		this.jcoDestination = jcoDestination;
		// Store reference to MetaData 
		this.nwMetadata = nwMetadata;
		
		this.callbackHandler = callbackHandler;
		// The ID is what ties packages sent back to RSDRI_DF_RECEIVER to this reader's fetcher
		// through the shared callback handler.
		this.queryID = SapNWBIQueryID.generateID();
	}

	/**
	 * Return an iterator over the resulting records from calling
	 * InfoProvider service
	 * @param sapQuery query to read
	 * @param params query execution parameters
	 * @return RowIterator iterator over the resulting records from calling 
	 *          InfoProvider service.
	 */
	public RowIterator readInfoprovider(SapNWBIQuery sapQuery,JCODataFetcherParameters params )
	          throws WrapperException
	{
		if (TraceLog.S.wouldTrace())
			TraceLog.S("[Passport] SapNWBIData.readInfoprovider"
					+ " - Action of SAP Passport is "
					+ DSRPassportHelper.actionOfPassport(Context.Info.get().passport()));

		String[] columnsProjected = sapQuery.getColumnsProjected();
		List<String[]> columnsRead = sapQuery.getColumnsRead();
		
		// If we have only REFERENCE_DATE in the SELECT clause (not read in the BW-RFC)
		// This kind of query cannot be send to BW.
		if (columnsProjected.length == 1
				&& (columnsProjected[0].equals("REFERENCE_DATE"))
		   )
		{
			throw SapNWBIWrapperExceptionHelper.invalidRefDateQuery();
		}
		
		List<SapNWBIFieldInfo> fieldInfoList = new LinkedList<SapNWBIFieldInfo>();
		// Get an "virtual" table of BW
		SapNWBITable table = nwMetadata.getFacadeTable(jcoDestination, sapQuery.getTableName());
		String tableName = null;
		// An unresolved table leaves tableName null; listColumns and I_TABLE_NAME then receive
		// null.
		if (table != null) tableName = table.getName();
		
		Iterator<SapNWBIColumn> allColumns = nwMetadata.listColumns(jcoDestination, tableName);
		//Contains a list of all the explicit SAP keyfigures specified in the
        // SELECT or the ORDER BY clause: Build a list here with key figure
        //  names and optional aggregation methods
		List<String[]> keyFigures = new Vector<String[]>();
		//Init a list of all additional columns specified in the SELECT or the ORDER BY clause
		List<String> otherNames = new Vector<String>();
		//List of all columns in the BW infoprovider
		//Fills keyFigures and otherNames from the list columnsRead 
		//and depending on the SAPNWBIType
		while (allColumns.hasNext())
		{
			SapNWBIColumn col = allColumns.next();
			String[] read = null;
			for (int i = 0; i < columnsRead.size(); i++)
			{
				read = columnsRead.get(i);
				if (read[0].equals(col.getName()))
				{
					if (col.getSAPNWBIType()
							== SapNWBIColumn.SAPNWBIColumnType.KYF)
					{
						// It is indeed a SAP keyfigure ..                 
						//	... read[1] contains the optional aggregation method 
						keyFigures.add(read);
					}
					else
					{
						//use a List, because we don't need aggregation method for those fields
						otherNames.add(col.getName());
					}
				}
			}
		}

		/*
		 * Construct the Function Module from the Repository of the SAP Destination
		 */
		JCoFunction func = null;
		String useAggregation = "";
		// With COUNT(*) or GROUP BY without aggregates, BW must aggregate rows; otherwise
		// aggregation is needed only if at least one key figure has an aggregation method in
		// read[1].
		if (sapQuery.containsCountStar() || sapQuery.isGroupByAlone())
		{
			useAggregation = "X";
		}
		else
		{
			for (int i = 0; i < keyFigures.size(); i++)
			{
				if (keyFigures.get(i)[1] != null)
				{
					useAggregation = "X";
					break;
				}
			}
		}

		try
		{
			JCoRepository rep = jcoDestination.getRepository();
			func = rep.getFunction("RSDRI_INFOPROV_READ_DF");
		}
		catch (JCoException e)
		{
			throw SapNWBIWrapperExceptionHelper.reportedJCoException(e);
		}

		// getFunction returns null when the function module is not in the repository, so this is
		// reported separately from a JCo exception.
		if (func == null) {
			throw SapNWBIWrapperExceptionHelper.functionNotFound("RSDRI_INFOPROV_READ_DF");
		}

		// input parameters
		func.getImportParameterList().setValue("I_TABLE_NAME",tableName);
		func.getImportParameterList().setValue("I_USE_DB_AGGREGATION",useAggregation);
		if (params.useBinaryXML()) {
			func.getImportParameterList().setValue("I_USE_BXDATA", "X");
		}
		if (sapQuery.getReferenceDate() != null) {
			func.getImportParameterList().setValue("I_REFERENCE_DATE", sapQuery.getReferenceDate());
		}
		// Authority check is tri-state: TRUE sends "R", FALSE sends blank, and null leaves
		// I_AUTHORITY_CHECK at the function's default.
		if (Boolean.TRUE.equals(params.getAuthorityCheck())) {
			func.getImportParameterList().setValue("I_AUTHORITY_CHECK", "R"); // R stands for read rights
		} else if (Boolean.FALSE.equals(params.getAuthorityCheck())) {
			func.getImportParameterList().setValue("I_AUTHORITY_CHECK", "");
		}
		// For backward compatibility : old BW RFC Function does not have the new I_CHECK_UNITS parameter
		if (!func.getImportParameterList().getMetaData().hasField("I_CHECK_UNITS"))
		{
			TraceLog.Warning("Import parameter I_CHECK_UNITS has not be found. " +
				"Please update your SAP BW installation to 7.01 SP08 at least.");
		}
		// Otherwise the check of units follows the activateCheckUnits parameter
		else if(Boolean.TRUE.equals(params.activateCheckUnits())){
			func.getImportParameterList().setValue("I_CHECK_UNITS", "X");
		}
		else{
			func.getImportParameterList().setValue("I_CHECK_UNITS", "");
		}
		
		// Like I_CHECK_UNITS, I_AUTHORITY_FILTER may be missing on older systems. Asking for
		// filtering without it fails the query instead of returning unfiltered data.
		boolean hasAuthoField = func.getImportParameterList().getMetaData().hasField("I_AUTHORITY_FILTER");
		boolean enableAutho = params.getEnableAuthorizationsFiltering();
		
		if (hasAuthoField && enableAutho)
		{
			func.getImportParameterList().setValue("I_AUTHORITY_FILTER", "X"); // WILL be applied on data query
		}
		else if (hasAuthoField && !enableAutho)
		{
			// Disabled default 
		    func.getImportParameterList().setValue("I_AUTHORITY_FILTER", "");
		}
		else if (!hasAuthoField && enableAutho)
		{
			throw SapNWBIWrapperExceptionHelper.noAuthorizationFilterParameter();
		}
		// NOTA : if (!hasAuthoField && !enableAutho) TODO: silent ignore ?


		// Structure specifying RFC data transport mode        	
		JCoStructure rfcMode = func.getImportParameterList().getStructure("I_S_RFCMODE");
		rfcMode.setValue("ID", queryID.toString());
		rfcMode.setValue("RFC_RECEIVER", "RSDRI_DF_RECEIVER");
		// PACKAGESIZE is passed as a string built from the numeric package size.
		rfcMode.setValue("PACKAGESIZE", ""+params.getPackageSize());

		//Specifying RFC server program ID
		String rfcDestination = callbackHandler.getCallbackServer().getCallbackProgramID();
		// BW pushes result packages back to this RFC server program ID rather than returning them
		// in the call's export parameters.
		func.getImportParameterList().setValue("I_DESTINATION", rfcDestination);
		TraceLog.S("RFC Destination is: "+rfcDestination);
		
		String debugReportPrefix = params.getDebugReportPrefix();
		if (debugReportPrefix != null) {
			if (debugReportPrefix.length() > MAX_DEBUG_PREFIX_LENGTH)
			{
				TraceLog.Warning("DebugReportPrefix too long. " +
						"Reducing to "+MAX_DEBUG_PREFIX_LENGTH+" characters.");
				debugReportPrefix = debugReportPrefix.substring(
						0, MAX_DEBUG_PREFIX_LENGTH);
			}
			
			// Generate debugging report suffix using range value (max of QueryID should be set
			// depending of MAX_QUERY_ID_LENGTH)
			int id = Integer.parseInt(queryID.toString());
			// maxID = 10^MAX_QUERY_ID_LENGTH, e.g. 1000 for length 3, so ids 0..999 fit the
			// suffix.
			int maxID = 10;
			for (int i = 1; i < MAX_QUERY_ID_LENGTH; i++) {
				maxID *= 10;
			}
			// Lost debugging report if queryID does not fit MAX_QUERY_ID_LENGTH
			if (id >= maxID)
			{
				TraceLog.Warning("QueryID "+id+
						" is too big to generate a report. Using 0 instead.");
				id = 0;
			}
			
			func.getImportParameterList().setValue("I_DEBUG_SUFFIX",
					debugReportPrefix+"_"+id);
		}
		
		//Table which specifies the keyfigures that are to be read
		JCoTable in = func.getTableParameterList().getTable("I_T_SFK");
		// Key figure aliases K_0, K_1, ... are assigned in list order, and fieldInfoList gets the
		// matching entry in the same order as the rows sent to BW.
		for (int i = 0; i < keyFigures.size(); i++)
		{
			in.appendRow();
			if (keyFigures.get(i)[1] == null)
			{
				String name = keyFigures.get(i)[0];
				String alias = generateKyfAlias();
				addNewFieldInfo(name, alias, fieldInfoList);
				in.setValue("KYFNM", keyFigures.get(i)[0]);
				in.setValue("KYFALIAS", alias);
			}
			//enhance the name of the keyfigure, so it becomes unique
			//using the aggregation method
			else
			{
				String agg = keyFigures.get(i)[1].toUpperCase(Locale.ENGLISH);
				String kyfName = keyFigures.get(i)[0];
				// The same key figure may be requested with different aggregations, e.g. AMOUNT
				// with SUM and MAX, so the field name gets the method appended (AMOUNT_SUM,
				// AMOUNT_MAX) to stay unique.
				String name = kyfName + "_" + agg;
				String alias = generateKyfAlias();
				addNewFieldInfo(name, alias, fieldInfoList);
				in.setValue("KYFNM", kyfName);
				in.setValue("KYFALIAS", alias);
				in.setValue("AGGR", agg);
			}
		}

		// Take care of count(*)
		if (sapQuery.containsCountStar())
		{
			String name = "COUNT_STAR";
			String alias = generateKyfAlias();
			addNewFieldInfo(name, alias, fieldInfoList);
			// Generate key figure 1ROWCOUNT with SUM aggregation
			in.appendRow();
			in.setValue("KYFNM", "1ROWCOUNT");
			in.setValue("KYFALIAS", alias);
			in.setValue("AGGR", "SUM");
		}
		//Table which specifies the additional (non-keyfigure) columns that
		//are to be read
		JCoTable in2 = func.getTableParameterList().getTable("I_T_SFC");
		for (int i = 0; i < otherNames.size(); i++)
		{
			in2.appendRow();
			in2.setValue("CHANM",otherNames.get(i));
			String alias = generateChaAlias();
			addNewFieldInfo(otherNames.get(i), alias, fieldInfoList);
			in2.setValue("CHAALIAS",alias);
		}

		// Set new query parameters: ranges
		List<SapNWBIRange> sapRanges = sapQuery.getSapRanges();

		JCoTable rangeTable = func.getTableParameterList().getTable("I_T_RANGE");
		for (int i = 0; i < sapRanges.size(); i++)
		{
			SapNWBIRange r = sapRanges.get(i);
			// Don't pass REFERENCE_DATE to BW since it uses I_REFERENCE_DATE
			if (!r.getFieldName().equals("REFERENCE_DATE"))
			{
				rangeTable.appendRow();
				rangeTable.setValue("CHANM", r.getFieldName());
				// "I" includes and "E" excludes the values matching the range.
				rangeTable.setValue("SIGN", (r.isIncluding()?"I":"E"));
				rangeTable.setValue("COMPOP", r.getComparisonOp().toString());
				rangeTable.setValue("LOW", r.getValueLow());
				// HIGH cannot be null, so single-value comparisons send an empty string.
				rangeTable.setValue("HIGH", (r.getValueHigh() == null)?"":r.getValueHigh());
			}
		}
		
		// The fetcher must exist and be registered before the launcher starts, since the RFC may
		// begin sending packages at once.
		fetcher = new JCODataFetcher(params, fieldInfoList, queryID, callbackHandler);
		// The final flag is true only for InfoProvider reads; text and test reads pass false.
		launcher = new JCORFCLauncherThread(jcoDestination, func, callbackHandler, queryID, true);
		launcher.setDisplayRuntimeInfo(true);
		launcher.start();
		
		// The returned iterator is filled asynchronously as packages arrive; call close()
		// afterwards to wait for the launcher thread.
		return fetcher.getIterator();
	}

	/**
	 * Return an iterator over the resulting records from calling
	 * RSDRI_DF_TEXT_READ
	 * @param sapQuery query to read
	 * @param params query execution parameters
	 * @return RowIterator iterator over the resulting records from calling 
	 *          RSDRI_DF_TEXT_READ.
	 */
	public RowIterator readTextTable(SapNWBIQuery sapQuery,
							JCODataFetcherParameters params )
		 throws WrapperException
	{
		if (TraceLog.S.wouldTrace())
			TraceLog.S("[Passport] SapNWBIData.readTextTable"
					+ " - Action of SAP Passport is "
					+ DSRPassportHelper.actionOfPassport(Context.Info.get().passport()));
		
		String[] columnsProjected = sapQuery.getColumnsProjected();
		List<String[]> columnsRead = sapQuery.getColumnsRead();

		// If we have only REFERENCE_DATE in the SELECT clause (not read in the BW-RFC)
		// This kind of query cannot be send to BW.
		if (columnsProjected.length == 1
				&& (columnsProjected[0].equals("REFERENCE_DATE"))
		   )
		{
			throw SapNWBIWrapperExceptionHelper.invalidRefDateQuery();
		}
		
		List<SapNWBIFieldInfo> fieldInfoList = new LinkedList<SapNWBIFieldInfo>();
		
		JCoFunction func = null;
		try
		{
			JCoRepository rep = jcoDestination.getRepository();
			func = rep.getFunction("RSDRI_DF_TEXT_READ");
		}
		catch (JCoException e)
		{
			throw SapNWBIWrapperExceptionHelper.reportedJCoException(e);
		}

		if (func == null) {
			throw SapNWBIWrapperExceptionHelper.functionNotFound("RSDRI_DF_TEXT_READ");
		}

		// input parameters
		SapNWBITable table = nwMetadata.getFacadeTable(jcoDestination, sapQuery.getTableName());
		String tableName = null;
		if (table != null) tableName = table.getName();
		func.getImportParameterList().setValue("I_TABLE_NAME",tableName);
		
		// Evaluate language
		String dataLanguage = params.getDataLanguage();
		// A data language in the execution parameters overrides the query's own language setting.
		if (dataLanguage == null) //fall back on query setting
			dataLanguage = sapQuery.getSAPDataLanguage();
		
		String sapLang = null;
		if (dataLanguage != null)
		{
			sapLang = SapLanguageMapping.getSAPLanguage(dataLanguage);
			// An unmapped language is not an error: I_LANGU is left unset and BW uses its default
			// language.
			if(sapLang == null)
			{
				TraceLog.Warning("Unsupported data language: " + dataLanguage +
						". Expecting the ISO code " +
						"or the SAP code of a supported language.");
				TraceLog.Warning("Using the default SAP language for data.");
			}
		}
		
		if (sapLang != null)
		{
			func.getImportParameterList().setValue("I_LANGU", sapLang);
			TraceLog.S("Having data language code: " + dataLanguage);
			TraceLog.S("Using data language SAP code: " + sapLang);
		}
		
		if (params.useBinaryXML()) {
			func.getImportParameterList().setValue("I_USE_BXDATA", "X");
		}
		if (sapQuery.getReferenceDate() != null) {
			func.getImportParameterList().setValue("I_REFERENCE_DATE", sapQuery.getReferenceDate());
		}
		
		boolean hasAuthoField = func.getImportParameterList().getMetaData().hasField("I_AUTHORITY_FILTER");
		boolean enableAutho = params.getEnableAuthorizationsFiltering();
		if (hasAuthoField && enableAutho)
		{
			func.getImportParameterList().setValue("I_AUTHORITY_FILTER", "X"); // WILL be applied on data query
		}
		else if (hasAuthoField && !enableAutho)
		{
			// Disabled default 
		    func.getImportParameterList().setValue("I_AUTHORITY_FILTER", "");
		}
		else if (!hasAuthoField && enableAutho)
		{
			throw SapNWBIWrapperExceptionHelper.noAuthorizationFilterParameter();
		}
		// NOTA : if (!hasAuthoField && !enableAutho) TODO: silent ignore ?
		
		// Structure specifying RFC data transport mode        	
		JCoStructure rfcMode = func.getImportParameterList().getStructure("I_S_RFCMODE");
		rfcMode.setValue("ID", queryID.toString());
		rfcMode.setValue("RFC_RECEIVER", "RSDRI_DF_RECEIVER");
		rfcMode.setValue("PACKAGESIZE", ""+params.getPackageSize());
		
		//Specifying RFC server program ID
		String rfcDestination = callbackHandler.getCallbackServer().getCallbackProgramID();
		func.getImportParameterList().setValue("I_DESTINATION", rfcDestination);
		TraceLog.S("RFC Destination is: "+rfcDestination);
		
		String debugReportPrefix = params.getDebugReportPrefix();
		if (debugReportPrefix != null) {
			if (debugReportPrefix.length() > MAX_DEBUG_PREFIX_LENGTH)
			{
				TraceLog.Warning("DebugReportPrefix too long. " +
						"Reducing to "+MAX_DEBUG_PREFIX_LENGTH+" characters.");
				debugReportPrefix = debugReportPrefix.substring(
						0, MAX_DEBUG_PREFIX_LENGTH);
			}
			
			// Generate debugging report suffix using range value (max of QueryID should be set
			// depending of MAX_QUERY_ID_LENGTH)
			int id = Integer.parseInt(queryID.toString());
			int maxID = 10;
			for (int i = 1; i < MAX_QUERY_ID_LENGTH; i++) {
				maxID *= 10;
			}
			// Lost debugging report if queryID does not fit MAX_QUERY_ID_LENGTH
			if (id >= maxID)
			{
				TraceLog.Warning("QueryID "+id+
						" is too big to generate a report. Using 0 instead.");
				id = 0;
			}
			
			func.getImportParameterList().setValue("I_DEBUG_SUFFIX",
					debugReportPrefix+"_"+id);
		}
		
		if (Boolean.TRUE.equals(params.getAuthorityCheck())) {
			func.getImportParameterList().setValue("I_AUTHORITY_CHECK", "R"); // R stands for read rights
		} else if (Boolean.FALSE.equals(params.getAuthorityCheck())) {
			func.getImportParameterList().setValue("I_AUTHORITY_CHECK", "");
		}
		
		//Table which specifies the additional (non-keyfigure) columns that are to be read
		JCoTable in2 = func.getTableParameterList().getTable("I_T_SFC");
		
		// Text tables have no key figures, so every read column except REFERENCE_DATE is sent as a
		// characteristic, with no check against table metadata.
		for (int i = 0; i < columnsRead.size(); i++)
		{
			String colName = columnsRead.get(i)[0];
			
			// Don't pass REFERENCE_DATE to BW since it uses I_REFERENCE_DATE
			if (!colName.equals("REFERENCE_DATE"))
			{
				in2.appendRow();
				in2.setValue("CHANM", colName);
				String alias = generateChaAlias();
				addNewFieldInfo(colName, alias, fieldInfoList);
				in2.setValue("CHAALIAS",alias);
			}
		}

		// Set new query parameters: ranges
		List<SapNWBIRange> sapRanges = sapQuery.getSapRanges();

		JCoTable rangeTable = func.getTableParameterList().getTable("I_T_RANGE");
		for (int i = 0; i < sapRanges.size(); i++)
		{
			SapNWBIRange r = sapRanges.get(i);
			// Don't pass REFERENCE_DATE to BW since it uses I_REFERENCE_DATE
			if (!r.getFieldName().equals("REFERENCE_DATE"))
			{
				rangeTable.appendRow();
				rangeTable.setValue("CHANM", r.getFieldName());
				rangeTable.setValue("SIGN", (r.isIncluding()?"I":"E") );
				rangeTable.setValue("COMPOP", r.getComparisonOp().toString());
				rangeTable.setValue("LOW", r.getValueLow());
				rangeTable.setValue("HIGH", (r.getValueHigh() == null)?"":r.getValueHigh() );
			}
		}

		fetcher = new JCODataFetcher(params, fieldInfoList, queryID, callbackHandler);
		launcher = new JCORFCLauncherThread(jcoDestination, func, callbackHandler, queryID, false);
		launcher.setDisplayRuntimeInfo(true);
		launcher.start();
		return fetcher.getIterator();
	}
	
	/**
	 * For testing purpose ...
	 * @param params query execution parameters
	 * @return iterator over the records sent by the test receiver
	 * @throws WrapperException
	 */
	public RowIterator ping(JCODataFetcherParameters params) throws WrapperException
	{
		if (TraceLog.S.wouldTrace())
			TraceLog.S("[Passport] SapNWBIData.ping"
					+ " - Action of SAP Passport is "
					+ DSRPassportHelper.actionOfPassport(Context.Info.get().passport()));
		
		JCoFunction func = null;
		try {
			JCoRepository rep = jcoDestination.getRepository();
			func = rep.getFunction("RSDRI_DF_TEST_RECEIVER");
		}
		catch (JCoException e) {
			throw SapNWBIWrapperExceptionHelper.reportedJCoException(e);
		}

		if (func == null) {
			throw SapNWBIWrapperExceptionHelper
					.functionNotFound("RSDRI_DF_TEST_RECEIVER");
		}
		
		if (params.useBinaryXML()) {
			func.getImportParameterList().setValue("I_USE_BXDATA", "X");
		} else {
			// I_USE_BXDATA is always set explicitly here, to "X" or blank.
			func.getImportParameterList().setValue("I_USE_BXDATA", ""); // NULL not allowed
		}
		
		List<SapNWBIFieldInfo> fieldInfoList = new LinkedList<SapNWBIFieldInfo>();
		// Fixed column layout expected from the test receiver; name and alias are the same because
		// no alias table is sent.
		String[] columnNames = new String[]{"CHAR", "INT"};
		for(int i=0; i<columnNames.length; i++)
		{
			String colName = columnNames[i];
			addNewFieldInfo(colName, colName, fieldInfoList);
		}
		
		// Structure specifying RFC data transport mode
		JCoStructure rfcMode = func.getImportParameterList().getStructure("I_S_RFCMODE");
		rfcMode.setValue("ID", queryID.toString());
		rfcMode.setValue("RFC_RECEIVER", "RSDRI_DF_RECEIVER");
		rfcMode.setValue("PACKAGESIZE", ""+params.getPackageSize());

		// Specifying RFC server program ID
		func.getImportParameterList().setValue("I_DESTINATION",
				callbackHandler.getCallbackServer().getCallbackProgramID());

		fetcher = new JCODataFetcher(params, fieldInfoList, queryID, callbackHandler);
		launcher = new JCORFCLauncherThread(jcoDestination, func, callbackHandler, queryID, false);
		launcher.start();

		return fetcher.getIterator();		
	}
	
	/**
	 * Waits for the RFC launcher thread to finish.
	 */
	public void close()
	{
	    launcher.waitFinished();
	}
	
	
	/**
	 * @return new alias name (using columns collector)
	 */
	private String generateChaAlias()
	{
		// Post-increment: the first call returns C_0. Counters are never reset, so later reads on
		// the same instance continue the numbering.
		return "C_" + aliasChaColumnCounter++;
	}
	/**
	 * @return new alias name (using key figure collector)
	 */
	private String generateKyfAlias()
	{
		return "K_" + aliasKyfColumnCounter++;
	}
	
	private void addNewFieldInfo(String name, String alias, List<SapNWBIFieldInfo> fieldInfoList) {
		fieldInfoList.add(new SapNWBIFieldInfo(name, alias));
	}
}
