package com.torvevia.datafederator.wrappers.SapNWBI.JCOAccess;

import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.wrappers.SapNWBI.SapNWBIWrapperException;
import com.torvevia.datafederator.wrappers.SapNWBI.SapNWBIWrapperExceptionHelper;
import com.torvevia.datafederator.wrappers.SapNWBI.SapNWBIWrapperRuntimeExceptionHelper;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;
import com.sap.tracelog.TraceLog;

import java.io.StringWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Class used to obtain metadata of an InfoProvider using the JCO
 * functions.
 * 
 */
public class SapNWBIJCOMetaData {

	/**
	 * The prefix for the Callback Program ID.
	 */
	private static final String CALLBACK_PROGRAM_ID_PREFIX = "DF_JCO_";

	/**
	 * The prefix for the Callback Program ID for SNC.
	 */
	private static final String CALLBACK_PROGRAM_ID_PREFIX_SNC = "DF_JCO_SNC_";

	/**
	 * Highest counter value tried when registering a Callback Program ID.
	 */
	private static final int CALLBACK_PROGRAM_ID_COUNTER_MAX = 9;

	/**
	 * Maximum allowed size for a Callback Program ID.
	 */
	private static final int CALLBACK_PROGRAM_ID_MAX_SIZE = 32;

	/**
	 * Message number returned when registering a callback program ID that is already
	 * registered in SAP.
	 */
	private static final int JCO_RFC_CONNECTION_EXISTS_CODE = 53;

	/**
	 * Message number returned when the program ID was registered in SAP successfully.
	 */
	private static final int JCO_RFC_CONNECTION_CREATED_CODE = 51;

	/**
	 * Message number returned when the program ID was unregistered in SAP successfully.
	 */
	private static final int JCO_RFC_CONNECTION_DELETED_CODE = 52;

	/**
	 * Cache of all tables.
	 */
	private Map<String, SapNWBITable>		allTables;
	/**
	 * Filtered table names that the last GETLIST did not return. They are remembered so loadTables
	 * does not fetch again for them.
	 */
	private Set<String> 					missingTables = new HashSet<String>();

	/**
	 * Lists all the tables in the Infoprovider, without loading metadata.
	 * 
	 * @return an iterator over Tables.
	 */
	public Iterator<SapNWBITable> listTables() throws WrapperException
	{
		// Throws NullPointerException if no load has happened yet, because allTables is created
		// only by loadTables.
		return allTables.values().iterator();
	}

	/**
	 * Lists all the tables in the Infoprovider, without loading metadata.
	 * 
	 * @return an iterator over Tables.
	 */
	public Iterator<SapNWBITable> listNoCachedTables(JCoDestination jcoDestination, Set<String> tableFilter)
													 throws WrapperException {
		// Bypasses the cache. Each call is a fresh GETLIST and the cache is left unchanged.
		return listTables0(jcoDestination, tableFilter);
	}

	/**
	 * Lists all the tables in the Infoprovider, loading them into the cache first.
	 * 
	 * @param jcoDestination
	 * @return an iterator over Tables.
	 */
	public Iterator<SapNWBITable> listTables(JCoDestination jcoDestination,
											 Set<String> tableFilter)
											throws WrapperException
	{
		loadTables(jcoDestination, tableFilter);

		return allTables.values().iterator();
	}

	/**
	 * If this call created the cache, a miss fails at once. Otherwise a miss triggers one reload
	 * before invalidCachedTableName is thrown. Either way a missing name costs at most one
	 * GETLIST.
	 */
	public SapNWBITable getTable(JCoDestination jcoDestination, String tableName, Set<String> tableFilter) throws WrapperException {
		boolean loaded = false;
		if (allTables == null)
		{    loadTables(jcoDestination, tableFilter);
		loaded = true;
		}
		SapNWBITable table = allTables.get(tableName);
		// loadTables may skip the fetch when tableName is outside the filter or already recorded
		// as missing. In that case the second lookup can still return null.
		if (table == null && !loaded) 
		{   loadTables(jcoDestination, tableFilter);
			table = allTables.get(tableName);
		}
		if (table == null)
			throw SapNWBIWrapperExceptionHelper.
				invalidCachedTableName(tableName);
		return table;
	}

	/**
	 * Lists the columns of a table.
	 * @param jcoDestination
	 * @param tableName
	 * @return an iterator over Columns.
	 * @throws WrapperException 
	 */
	public synchronized Iterator<SapNWBIColumn> listColumns(JCoDestination jcoDestination,
															String tableName,
															Set<String> tableFilter)
															throws WrapperException
	{
		// take the table from the list, and load details only if required
		SapNWBITable table = getTable(jcoDestination, tableName, tableFilter);

		// load details if required
		SortedSet<SapNWBIColumn> cols = table.getColumns();
		// Details are fetched lazily, the first time columns are asked for. If the backend reports
		// the table as not found, the result is empty and the cached table keeps null columns, so
		// the next call asks again.
		if (cols == null) {
			if (loadTableDetails(jcoDestination, tableName) == null)
				return Collections.EMPTY_SET.iterator();
		}
		return table.getColumns().iterator();
	}

	/**
	 * Generates a Callback Program ID for RFC. The final program ID is returned and registered
	 * in SAP.
	 * 
	 * The Callback Program ID actually registered will be of the form:
	 * If not SNC: CALLBACK_PROGRAM_ID_PREFIX + name of the local machine (maximum 23 chars) + "_" + counter
	 * If SNC: CALLBACK_PROGRAM_ID_PREFIX_SNC + name of the local machine (maximum 19 chars) + "_" + counter
	 * 
	 * The highest counter value tried is defined by the constant 
	 * CALLBACK_PROGRAM_ID_COUNTER_MAX.
	 * 
	 * @param jcoDestination jcoDestination the connection to the SAP server.
	 * @param sncParameters String[]. The SNC parameters.
	 * E.g. sncParameters[2] is the QoP for the SNC connection. If it is null, then
	 * the connection is not SNC.
	 * @return the Callback Program ID actually registered.
	 * @throws SapNWBIWrapperException if no Callback Program ID could be registered.
	 */
	public String generateCallbackProgramID(JCoDestination jcoDestination, String[] sncParameters)
											throws SapNWBIWrapperException {
		
		String prefixCBID = (sncParameters != null? CALLBACK_PROGRAM_ID_PREFIX_SNC : CALLBACK_PROGRAM_ID_PREFIX); 
		
		// The 2 reserves room for the "_" and a single-digit counter, which is why the counter
		// maximum is 9. Without SNC: 32 - 7 - 2 = 23 host characters. With SNC: 32 - 11 - 2 = 19.
		int maxHostnameSize = CALLBACK_PROGRAM_ID_MAX_SIZE - prefixCBID.length() - 2;
		String localMachine = "";
		try {
			localMachine = InetAddress.getLocalHost().getHostName();
			if (localMachine.length() > maxHostnameSize)
				localMachine = localMachine.substring(0, maxHostnameSize);
		}
		catch (UnknownHostException e) {
			TraceLog.Warning(e, e.getMessage());
			// This fallback is not cut to maxHostnameSize. It has 12 characters, which fits within
			// either limit.
			localMachine = "UNKNOWN_HOST";
		}

		String prefix = prefixCBID + localMachine.toUpperCase(Locale.ENGLISH) + "_";
		String callbackProgramID = null;
		// IDs are tried in order from _0 to _9, and the first one the backend reports as newly
		// created is returned. An ID that already exists is skipped.
		for (int i = 0 ; i <= CALLBACK_PROGRAM_ID_COUNTER_MAX ; i++) {

			callbackProgramID =  prefix + i;			

			if (registerCallbackProgramID(jcoDestination, sncParameters, callbackProgramID))
				return callbackProgramID;
		}

		// callbackProgramID holds the last ID tried, the one ending in _9.
		throw SapNWBIWrapperExceptionHelper.failedToGenerateCallbackProgramID(callbackProgramID);
	}

	/**
	 * Registers (creates) a Callback Program ID for RFC in SAP. Optionally use SNC parameters.
	 * 
	 * This method does registration using RFC call to backend.
	 * 
	 * @param jcoDestination jcoDestination the connection to the SAP server.
	 * @param sncParameters String[]. The SNC parameters.
	 * E.g. sncParameters[2] is the QoP for the SNC connection. If it is null, then
	 * the connection is not SNC.
	 * @return true if the Callback Program ID could be registered, false otherwise.
	 * @throws SapNWBIWrapperException
	 */
	private boolean registerCallbackProgramID(JCoDestination jcoDestination, String[] sncParameters, String callbackProgramID)
											 throws SapNWBIWrapperException {
		JCoFunction func;
		try {
			func = jcoDestination.getRepository().getFunction("RSDRI_DF_CONFIGURE");
		}
		catch (JCoException e) {
			throw SapNWBIWrapperExceptionHelper.reportedJCoException(e);
		}
		if (func == null)
			throw SapNWBIWrapperExceptionHelper.functionNotFound("RSDRI_DF_CONFIGURE");
		func.getImportParameterList().setValue("I_ONLY_CHECK", "");
		func.getImportParameterList().setValue("I_RFC_DESTINATION", callbackProgramID);

		//using sncParameters, if not null
		if (sncParameters != null) {
			// A backend whose function lacks the SNC structure cannot register an SNC program ID,
			// so this fails before any RFC call is made.
			if (!func.getImportParameterList().getMetaData().hasField("I_S_SNC_PARAM"))
				throw SapNWBIWrapperExceptionHelper.noSNCparametersForConfiguration();
			// Indexes 2 and 4 must exist in sncParameters. A shorter array throws
			// ArrayIndexOutOfBoundsException.
			func.getImportParameterList().getStructure("I_S_SNC_PARAM").setValue("SNC_QOP", sncParameters[2]);
			func.getImportParameterList().getStructure("I_S_SNC_PARAM").setValue("SNC_PNAME", sncParameters[4]);
		}

		try {
			func.execute(jcoDestination);
		}
		catch (JCoException e) {
			throw SapNWBIWrapperExceptionHelper.reportedJCoException(e);
		}

		JCoTable messages = func.getExportParameterList().getTable("E_T_MESSAGE");
		// Only the first message row is read. Code 51 means created, 53 means already present, and
		// any other number is raised as an error. An empty message table counts as not registered,
		// so the caller moves on to the next counter.
		if (messages.getNumRows() > 0) {
			messages.setRow(0);

			//get message number (we are interested in 51 or 53)
			int msgNumber = messages.getInt("NUMBER");

			if (msgNumber == JCO_RFC_CONNECTION_CREATED_CODE) {
				TraceLog.S(" Registered callback program ID: " + callbackProgramID);
				return true;
			}
			else if (msgNumber == JCO_RFC_CONNECTION_EXISTS_CODE) {
				return false;
			}
			else {
				String msg = messages.getString("MESSAGE");
				throw SapNWBIWrapperExceptionHelper.errorCreatingCallbackProgramID(msgNumber, msg);
			}
		}

		return false;
	}

	/**
	 * Unregisters a Callback Program ID for RFC in SAP.
	 * The given <code>wrapperCallbackProgramID</code> is the program ID registered by the wrapper
	 * instance.
	 * 
	 * This method does deletion using RFC call to backend. If the backend does not confirm
	 * the deletion, a warning is traced.
	 * 
	 * @param jcoDestination jcoDestination the connection to the SAP server.
	 * @param wrapperCallbackProgramID The program ID of the wrapper instance.
	 * @throws SapNWBIWrapperException
	 */
	public void unregisterCallbackProgramID(JCoDestination jcoDestination, String wrapperCallbackProgramID)
											throws SapNWBIWrapperException {
		JCoFunction func;
		try {
			func = jcoDestination.getRepository().getFunction("RSDRI_DF_CONFIGURE");
		}
		catch (JCoException e) {
			throw SapNWBIWrapperExceptionHelper.reportedJCoException(e);
		}
		if (func == null)
			throw SapNWBIWrapperExceptionHelper.functionNotFound("RSDRI_DF_CONFIGURE");
		func.getImportParameterList().setValue("I_ONLY_CHECK", "");
		func.getImportParameterList().setValue("I_RFC_DESTINATION", wrapperCallbackProgramID);
		// "X" switches RSDRI_DF_CONFIGURE from creating the destination to removing it. The same
		// function is used for both.
		func.getImportParameterList().setValue("I_REMOVE_CONFIGURATION", "X");
		//no sncParameters needed for unregistering

		try {
			func.execute(jcoDestination);
		}
		catch (JCoException e) {
			throw SapNWBIWrapperExceptionHelper.reportedJCoException(e);
		}

		JCoTable messages = func.getExportParameterList().getTable("E_T_MESSAGE");
		if (messages.getNumRows() > 0) {
			messages.setRow(0);
			Integer msgNumber = messages.getInt("NUMBER");
			if (msgNumber.intValue() == JCO_RFC_CONNECTION_DELETED_CODE) {
				TraceLog.S(" Unregistered callback program ID: " + wrapperCallbackProgramID);
				return;
			}
		}

		// A deletion that is not confirmed is traced only and never thrown, so cleanup cannot
		// abort the caller.
		TraceLog.Warning(" Could not unregister program ID: " + wrapperCallbackProgramID);
		if (messages.getNumRows() > 0)
			TraceLog.Warning(messages.getString("MESSAGE"));
	}

	/**
	 * Internal method to get the list of tables from SAP.
	 * Tables are not cached here.
	 * @param jcoDestination
	 * @return an iterator over the tables matching the filter.
	 * @throws WrapperException
	 */
	private Iterator<SapNWBITable> listTables0(JCoDestination jcoDestination, final Set<String> tableFilterFinal)
			throws WrapperException {
		if (tableFilterFinal == null)
			TraceLog.S("GETLIST with no table filter.");
		else
			TraceLog.S("GETLIST with "+tableFilterFinal.size()+" tables in filter.");
		JCoFunction func;
		try {
			func = jcoDestination.getRepository().getFunction("RSDRI_DF_TABLE_GETLIST");
			if (func == null)
				throw SapNWBIWrapperExceptionHelper.functionNotFound("RSDRI_DF_TABLE_GETLIST");
			func.execute(jcoDestination);
		}
		catch (JCoException e) {
			throw SapNWBIWrapperExceptionHelper.reportedJCoException(e);
		}

		final JCoTable tableList = func.getExportParameterList().getTable("E_TS_TABLE");

		Iterator<SapNWBITable> tables = new Iterator<SapNWBITable>() {
			private int tableIndex = 0;
			// hasNext moves the JCo table cursor to the next matching row, and next reads whatever
			// row the cursor is on. Each next must therefore follow its own hasNext. Calling next
			// twice in a row, or calling it without hasNext first, reads a stale row or row 0.
			public boolean hasNext() {
				while (tableIndex<tableList.getNumRows()) {
					tableList.setRow(tableIndex);
					tableIndex++;
					// A null filter accepts every row. An empty filter accepts none.
					if (tableFilterFinal == null || 
						tableFilterFinal.contains(tableList.getString("TABLE_NAME")))
						return true;
				}
				return false;
			}
			public SapNWBITable next() {
				SapNWBITable.SapNWBITableType type = SapNWBITable.SapNWBITableType.valueOfChar(tableList.getChar("TABLE_TYPE"));
				SapNWBITable table = new SapNWBITable(tableList.getString("TABLE_NAME"),
													tableList.getString("DESCRIPTION"),
													type,
													tableList.getString("SUB_TYPE")
													);
				return table;
			}
			public void remove() {throw new UnsupportedOperationException();}			
		};
		return tables;
	}

	/**
	 * Calls method RSDRI_DF_GET_SUBTYPES and builds an XML result containing the information.  
	 * @param jcoDestination
	 * @return the XML result as a string.
	 * @throws WrapperException if the backend fails to give the Infoprovider types, or there is an exception
	 * creating the result itself.
	 */
	public String getInfoProviderTypes(JCoDestination jcoDestination)
			throws WrapperException {
		JCoFunction func;
		try {
			func = jcoDestination.getRepository().getFunction("RSDRI_DF_GET_SUBTYPES");
			if (func == null)
				throw SapNWBIWrapperExceptionHelper.functionNotFound("RSDRI_DF_GET_SUBTYPES");
			func.execute(jcoDestination);
		}
		catch (JCoException e) {
			throw SapNWBIWrapperExceptionHelper.reportedJCoException(e);
		}

		JCoTable tableList = func.getExportParameterList().getTable("E_T_SUB_TYPE");
		int tableIndex = 0;

		DocumentBuilder docBuilder = null;
		try {
			docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			throw SapNWBIWrapperRuntimeExceptionHelper.
				internalError("Cannot create infoprovidertypes results: " +
						e.getMessage(), e);
		}
		Document doc = docBuilder.newDocument();
		Element content = doc.createElement("InfoProviderTypes");
		doc.appendChild(content);

		while (tableIndex<tableList.getNumRows()) {
			tableList.setRow(tableIndex);
			tableIndex++;

			String typeName = null;
			if (tableList.getRecordMetaData().hasField("SUB_TYPE"))
			{
				typeName = tableList.getString("SUB_TYPE");
			}
			else
			{
				typeName = tableList.getString("");
			}

			String description = null;
			if (tableList.getRecordMetaData().hasField("DESCRIPTION"))
			{
				description = tableList.getString("DESCRIPTION");
			}
			// A missing or blank description becomes an empty attribute value, because
			// setAttribute must not receive null.
			if (description == null || description.trim().equals(""))
			{
				description = "";
			}

			// Elementary infoproviders are left out of the XML result.
			if ("ELEM".equalsIgnoreCase(typeName))	// Ignore infoprovider of type elementary
			{
				continue;
			}

			addInfoProviderTypeElement(doc, content, typeName, description);
		}

		TransformerFactory tf;
		Transformer t;
		StringWriter xmlOut;
		StreamResult result; 
		try {
			tf = TransformerFactory.newInstance();
			t = tf.newTransformer();
			xmlOut = new java.io.StringWriter();
			result = new StreamResult(xmlOut);
			DOMSource source = new DOMSource(doc);
			t.transform(source, result);
			return xmlOut.toString();
		} catch (TransformerException e) {
			throw SapNWBIWrapperRuntimeExceptionHelper.
			internalError("Cannot create infoprovidertypes results: "+
					e.getMessage(), e);
		} 
	}

	/**
	 * Adds an infoprovider type element in the XML result.
	 * @param doc
	 * @param parent
	 * @param type
	 * @param description
	 */
	public void addInfoProviderTypeElement(Document doc, Element parent,
										   String type, String description) {
		Element element = doc.createElement("InfoProviderType");
		element.setAttribute("type", type);
		element.setAttribute("description", description);
		parent.appendChild(element);
	}

	/**
	 * Internal method to load the list of tables from SAP into the cache, if tables of the
	 * filter are not yet known.
	 * @param jcoDestination
	 * @throws WrapperException 
	 *
	 */
	private synchronized void loadTables(JCoDestination jcoDestination, final Set<String> tableFilterFinal)
			throws WrapperException {
		boolean contains = true;
		if (allTables == null){
			allTables = new LinkedHashMap<String, SapNWBITable>();
			contains = false;
		}
		if (contains && tableFilterFinal !=null){
			Iterator<String> itTableFilter = tableFilterFinal.iterator();
			// Also checked with an empty cache map (an earlier fetch returned no tables), so a
			// filtered name that is neither cached nor known missing still triggers a fetch.
			while (itTableFilter.hasNext()){
				String filterTableName = itTableFilter.next();
				if (!allTables.containsKey(filterTableName) && !missingTables.contains(filterTableName)){
					contains = false;
					break;
				}
			}
		}


		// The refresh starts by assuming every filtered name is missing and then strikes off each
		// name the backend returns. Whatever is left is what GETLIST did not report.
		if (!contains){
			missingTables.clear();
			if (tableFilterFinal !=null)
				missingTables.addAll(tableFilterFinal);


			Iterator<SapNWBITable> it = listTables0(jcoDestination, tableFilterFinal);
			int countTable = 0;
			while (it.hasNext()) {
				countTable ++;
				SapNWBITable tmpTable = it.next();
				// Existing entries are kept rather than replaced, so columns already loaded by
				// loadTableDetails survive a refresh. Tables no longer returned by the backend
				// also stay cached.
				if (!allTables.containsKey(tmpTable.getName()))
					allTables.put(tmpTable.getName(), tmpTable);
				missingTables.remove(tmpTable.getName());
			}
			TraceLog.S("Metadata loaded for "+ countTable +" tables");
		}
		if (missingTables.size()> 0)
		{
			//If missing table pls inform this as warning into trace;
			//the table is not removed from the cache
			StringBuffer mtSB = new StringBuffer();
			Iterator<String> it = missingTables.iterator();
			while (it.hasNext())
				mtSB.append(" "+it.next());
			TraceLog.Warning("Found tables that does not exist in the datasource anymore:" + mtSB.toString());
		}
	}


	/**
	 * Returns the table details for a given table in the InfoProviders.
	 * The result is another table.
	 * @param tableName the name of the table from which we get the details
	 * @return Another instance of a table, with the details, or null if the table is not found.
	 * @throws WrapperException 
	 */
	public SapNWBITable getTableDetails(JCoDestination jcoDestination, String tableName)
				throws WrapperException
	{
		TraceLog.S("GETDETAIL for table "+ tableName);
		JCoFunction func;
		try {
			func = jcoDestination.getRepository().getFunction("RSDRI_DF_TABLE_GETDETAIL");
			if (func == null)
				throw SapNWBIWrapperExceptionHelper.functionNotFound("RSDRI_DF_TABLE_GETDETAIL");
			func.getImportParameterList().setValue("I_TABLE_NAME", tableName);
			func.execute(jcoDestination);
		}
		catch (JCoException e) {
			throw SapNWBIWrapperExceptionHelper.reportedJCoException(e);
		}

		// 'X' in E_NOT_FOUND means the table is not found. Callers treat the null return as no
		// details.
		if (func.getExportParameterList().getChar("E_NOT_FOUND") == 'X') {
			TraceLog.Warning("Invalid table name: "+tableName);
			return null;
		}

		JCoTable colList  = func.getExportParameterList().getTable("E_T_COLUMN");
		JCoTable linkList = func.getExportParameterList().getTable("E_T_RELATION");
		JCoStructure tableStruct = func.getExportParameterList().getStructure("E_S_TABLE");
		SapNWBITable table = new SapNWBITable(tableStruct.getString("TABLE_NAME"),
				tableStruct.getString("DESCRIPTION"),
				SapNWBITable.SapNWBITableType.valueOfChar(tableStruct.getChar("TABLE_TYPE")),
				tableStruct.getString("SUB_TYPE")
		);

		boolean supportsMultipleAggregation = false;
		if (tableStruct.getChar("MULTI_AGGREGATION") == 'X')
			supportsMultipleAggregation = true;
		table.setSupportsMultipleAggregation(supportsMultipleAggregation);

		boolean supportsTrustedGroupBy = false;
		if (tableStruct.getChar("AGGREGATED") == 'X')
			supportsTrustedGroupBy = true;
		table.setSupportsTrustedGroupBy(supportsTrustedGroupBy);

		boolean supportsTrustedFilter = false;
		if (tableStruct.getChar("FILTERED") == 'X')
			supportsTrustedFilter = true;
		table.setSupportsTrustedFilter(supportsTrustedFilter);
		
		// is it time dependent or not?
		if (tableStruct.getChar("TIMEDEP") == 'X') {
			table.setIsTimeDependent(true);
			TraceLog.S("Table "+tableName+" is time dependent.");
		}


		// complete column metadata
		SortedSet<SapNWBIColumn> cols = new TreeSet<SapNWBIColumn>();
		for (int colIndex=0; colIndex<colList.getNumRows(); colIndex++) {
			colList.setRow(colIndex);
			char k = colList.getChar("KEYFLAG");
			boolean isKey = false;
			// KEYFLAG is 'X' for a key and a blank for a non-key. Any other value counts as
			// non-key and is traced.
			if (k == 'X')
				isKey = true;
			else
			if (k != ' ')
				TraceLog.Warning("Unknown KEYFLAG="+k);
			char n = colList.getChar("ATRNAVFL");
			boolean isNav = false;
			if (n == 'X')
				isNav = true;
			else
				if (n != ' ')
					TraceLog.Warning("Unknown ATRNAVFL="+n);

			SapNWBIColumn col = new SapNWBIColumn(colIndex,
					colList.getString("NAME"),
					colList.getString("DESCRIPTION"),
					colList.getString("DIMENSION"),
					colList.getString("DIMENSION_DESR"),
					colList.getString("REFFIELD"),
					colList.getChar("INTTYPE"),
					colList.getString("AGGREGATION"),
					colList.getInt("DIGITS"),
					colList.getInt("DECIMALS"),
					isKey,
					isNav,
					colList.getString("IOBJTP")
					);
			cols.add(col);
		}
		table.setColumns(cols);

		// complete table links
		int lastID = -1;
		SapNWBITableLink currentLink = null;
		for (int i=0; i<linkList.getNumRows(); i++) {
			linkList.setRow(i);
			int currentID = linkList.getInt("ID");
			if (currentID != lastID) {
				currentLink = new SapNWBITableLink(linkList.getString("TABLE_NAME_REL"),
						linkList.getChar("OUTER_JOIN") == 'X',
						linkList.getChar("CARDINALITY") == 'N'
				);
				table.addTableLinks(currentLink);
				lastID = currentID;
			}
			currentLink.addColumnLink(linkList.getString("COLUMN_NAME"),
					linkList.getString("COLUMN_NAME_REL")
			);
			// The equals call throws if the backend returns null for MAIN_COLUMN.
			if (linkList.getString("MAIN_COLUMN").equals("X"))
				currentLink.setMainColumn(linkList.getString("COLUMN_NAME"));
		}
		return table;
	}

	/**
	 * Called to load and return the details of a cached table.
	 * @param jcoDestination
	 * @param tableName
	 * @return the SapNWBITable which holds the details, or null if no details were found
	 * @throws WrapperException 
	 */
	private SapNWBITable loadTableDetails(JCoDestination jcoDestination, String tableName)
												throws WrapperException {
		// This assumes tableName is already cached. listColumns ensures that through getTable.
		SapNWBITable table = allTables.get(tableName);
		SapNWBITable newTable = getTableDetails(jcoDestination, tableName);
		if (newTable != null){
			// The cached instance is enriched in place, so later listColumns calls find its
			// columns non-null.
			table.addAllDetails(newTable);
		}
		else {
			TraceLog.Error("No table details for table: "+ tableName);
			return null;
		}
		return table;
	}

	/**
	 * Returns the columns which are marked as key columns in RSD.
	 * @param jcoDestination
	 * @param tableName
	 * @return the names of the key columns
	 * @throws WrapperException 
	 */
	public List<String> getPrimaryKeyColumnNames(JCoDestination jcoDestination, String tableName, Set<String> tableFilter)
							throws WrapperException {
		// Key columns keep the order that listColumns returns them in.
		List<String> result = new Vector<String>();
		Iterator<SapNWBIColumn> allCols = listColumns(jcoDestination, tableName, tableFilter);

		while (allCols.hasNext()) {
			SapNWBIColumn col = allCols.next();
			if (col.isKeyAttribute())
				result.add(col.getName());
		}
		return result;
	}

	/**
	 * Get the cardinality of a table.
	 *
	 * @param jcoDestination
	 * @return a double representing the number of rows of a table in this InfoProvider
	 * @throws WrapperException 
	 */
	public double getTableCardinality(JCoDestination jcoDestination, String tableName)
					  throws WrapperException
	{
		JCoFunction func;
		try {
			func = jcoDestination.getRepository().getFunction("RSDRI_DF_GET_CARDINALITY");
			if (func == null)
				throw SapNWBIWrapperExceptionHelper.functionNotFound("RSDRI_DF_GET_CARDINALITY");
			func.getImportParameterList().setValue("I_TABLE_NAME", tableName);
			func.execute(jcoDestination);
		}
		catch (JCoException e) {
			throw SapNWBIWrapperExceptionHelper.reportedJCoException(e);
		}

		return func.getExportParameterList().getDouble("E_CARD");
	}

	/**
	 * Get the cardinality for a column of the table.
	 * @param tableName
	 * @param columnName
	 * @return a double representing the cardinality of the column, as returned by the backend
	 * @throws WrapperException 
	 */
	public double getColumnCardinality(
			JCoDestination jcoDestination,
			String tableName, String columnName
	) throws WrapperException
	{

		JCoFunction func;
		try {
			func = jcoDestination.getRepository().getFunction("RSDRI_DF_GET_CARDINALITY");
			if (func == null)
				throw SapNWBIWrapperExceptionHelper.functionNotFound("RSDRI_DF_GET_CARDINALITY");
			func.getImportParameterList().setValue("I_TABLE_NAME", tableName);
			// Same function as the table cardinality call. Setting I_COLUMN_NAME asks for a
			// column-level count instead of a table-level one.
			func.getImportParameterList().setValue("I_COLUMN_NAME", columnName);
			func.execute(jcoDestination);
		}
		catch (JCoException e) {
			throw SapNWBIWrapperExceptionHelper.reportedJCoException(e);
		}
		return func.getExportParameterList().getDouble("E_CARD");
	}

}
