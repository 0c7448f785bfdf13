/*
 * Compiles a single-table query over an XML-backed table into the text-node paths an XML
 * pull-parser result set must read. It also builds maps from query column numbers to stream IDs,
 * system variables and column definitions. init must run first; createResultSet and the column
 * lookups throw until it completes. createResultSet then returns a stream-list system result set
 * when no key path was collected, or else a pull-parser result set over idPath and the collected
 * paths. While reading, incrementFileID and setCurrentStreamName update the shared system
 * variables that projected fileID and fileNAME columns report.
 */
package com.torvevia.datafederator.wrappers.XML.XMLWrapper.ResultSet.impl;

import com.torvevia.datafederator.spi.wrapper.FromClause;
import com.torvevia.datafederator.spi.wrapper.SelectClause;
import com.torvevia.datafederator.spi.wrapper.WhereClause;
import com.torvevia.datafederator.spi.wrapper.WhereClauseBindings;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;
import com.torvevia.datafederator.spi.wrapper.WrapperUnionQuery;
import com.torvevia.datafederator.wrappers.XML.Commons.Exception.XMLException;
import com.torvevia.datafederator.wrappers.XML.Commons.Exception.XMLExceptionFactory;
import com.torvevia.datafederator.wrappers.XML.XMLWrapper.ResultSet.WhereClauseParser;
import com.torvevia.datafederator.wrappers.XML.XMLWrapper.ResultSet.XFunction;
import com.torvevia.datafederator.wrappers.XML.XMLWrapper.ResultSet.XPredicate;
import com.torvevia.datafederator.wrappers.XML.XMLWrapper.ResultSet.XTable;
import com.torvevia.datafederator.wrappers.XML.datamodel.RColumn;
import com.torvevia.datafederator.wrappers.XML.datamodel.RTable;
import com.torvevia.datafederator.wrappers.XML.xpath.resultset.XResultSet;
import com.torvevia.datafederator.wrappers.XML.xpath.resultset.XResultSetFactory;
import com.sap.tracelog.TraceLog;

import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class  XTableImpl implements XTable  {

	/**
	 * queryColumnMap maps each 1-based query column number to its RColumn; its size is the column
	 * count reported. projectXPPRSIDMap maps a query column number to the list of stream IDs that
	 * carry its value.
	 */
	private Map projectXPPRSIDMap,predicateXPPRSIDMap, queryColumnMap=new Hashtable();
	
	private XResultSet xresultset;
	private boolean initialized;
	
	/**
	 * Holds the stream IDs of key paths, in the order their paths were added. It stays null when
	 * no key path was collected, which init treats as a system table.
	 */
	private List keyIDList;
	
	/**
	 * projectedColumnSystVar maps a query column number to the system variable name ("fileID" or
	 * "fileNAME") that supplies its value.
	 */
	private Map projectedColumnSystVar,predicateColumnSystVar;
	
	private int fileID;
	
	private XPredicate predicate;
	
	/**
	 * Keyed by "fileID" or "fileNAME". Entries are created on demand by init and then changed in
	 * place by incrementFileID and setCurrentStreamName.
	 */
	private Map systemVariables;
	
	
	private XmlPullParserFactory factory;
	
	private String idPath;
	/**
	 * Positional: the path at index k is read by stream ID k+1, because IDs start at 1 and every
	 * path added in init takes the next ID.
	 */
	private List textNodePaths;
	private int selLength;
	/**
	 * Set by getColumnExpression whenever a select column is a function. With several function
	 * columns, the last one seen wins, and aggFunction holds that function.
	 */
	private boolean aggregatedResultSet;
	private XFunction aggFunction;
	private boolean isSystemTable;
	
	/**
	 * Only the maps are created here. textNodePaths and keyIDList are created by init.
	 */
	public XTableImpl(){
		projectXPPRSIDMap =new Hashtable();
		predicateXPPRSIDMap =new Hashtable();
			
		projectedColumnSystVar =new Hashtable();
		predicateColumnSystVar =new Hashtable();
	
		systemVariables =new Hashtable();
		
		initialized=false;
		fileID=-1;
		aggregatedResultSet=false;
		aggFunction=null;
		isSystemTable=false;
	}
	
	/**
	 * Works in passes over select clause 1. Key columns come first, so their stream IDs are the
	 * lowest. Next, a fallback adds the table's own key paths when the first pass assigned no
	 * stream ID. Then the remaining columns get IDs, and finally the where clause is examined.
	 */
	public void init(WrapperUnionQuery query, Map tableMap) throws XMLException{
		// Only this list is recreated here; the maps keep any entries from an earlier call.
		textNodePaths=new LinkedList();
	//1.Getting Projects Columns	
		SelectClause sc=query.getSelectClause(1);
		FromClause fc=query.getFromClause(1);
		
		// Only clause 1 of the union query is read. A missing select or from clause rejects the
		// query.
		if ((fc == null)||(sc == null)){
			throw XMLExceptionFactory.errorINVALIDWRAPPERUNIONQUERYERROR(query.getQueryAsSQL());
		}
		
		String tableName=fc.getTableName(1);//Only one from clause is currently supported 
		// tableMap is keyed by table name and holds RTable values.
		RTable table=(RTable) tableMap.get(tableName);
		if (table == null){
			throw XMLExceptionFactory.errorTABLENOTFOUNDERROR(tableName);
		}
		
		idPath=table.getIDPath();
			
		Map atts=table.getColumnMap();
		//Parsing query columns
		int indexXPPRS=1; //XPP Streams are counted starting from 1
		String columnExpression=null;//Field contain the expression to be used to match in the document
		
		for (int i=0;i<sc.getColumnCount();i++){
			// For a non-simple column, getColumnExpression also builds the function and records it
			// as the aggregate. The second pass does this again for the same column.
			columnExpression=getColumnExpression(sc, i+1); 
			TraceLog.S("Column expression is:"+columnExpression);
			String columnName=getNodeName(columnExpression) ;
				
			RColumn att=(RColumn) atts.get(columnName);
				
			if (att == null) { //Wrong AttributeName
				throw XMLExceptionFactory.errorInvalidColumnName(sc.getColumnExpression(i+1));
			}
			// Only key columns are handled in this pass. Other columns wait for the second loop so
			// that key stream IDs stay lowest.
			if (att.isPrimaryKey()){
				// A fileID key takes no stream. Its value comes from the fileID system variable,
				// which starts at 0.
				if (att.isFileID()){
					if (!systemVariables.containsKey("fileID")){
						systemVariables.put("fileID",new IntSystemVariableImpl("fileID",0));
					}
					setProjectedColumnValue(i+1,"fileID");
					fileID=i+1;
				}
				else if (att.isFileNAME()){
					//Adding system variable fileName
					if (TraceLog.S.wouldTrace()) TraceLog.S("Primary Key FNMAE:"+att.getName());
					if (!systemVariables.containsKey("fileNAME")){
						systemVariables.put("fileNAME",new StringSystemVariableImpl("fileNAME","NULL"));
					}
					setProjectedColumnValue(i+1,"fileNAME");
				}
				else {
					// A key may list alternative paths separated by |. Each path gets its own
					// stream ID, recorded both as a key ID and as an ID of this query column. For
					// example, "@id | @code" starting at ID 1 gives IDs [1, 2] and leaves 3 as the
					// next free ID.
					List l=new LinkedList();
					// keyIDList collects the stream IDs of every key column.
					if (keyIDList == null) keyIDList=new LinkedList();
					
					String keyPathSet=att.getPath();
					String paths[]=keyPathSet.split("\\|");
					for (int j=0;j<paths.length;j++) {//Currently supporting primary keys
						//located only in the attributes of the repeating node
						paths[j]=paths[j].trim();
						keyIDList.add(new Integer(indexXPPRS));
						textNodePaths.add(paths[j]);
						l.add(new Integer(indexXPPRS++));
					}
					projectXPPRSIDMap.put(new Integer(i+1), l);
				}
				// Every key column, including fileID and fileNAME keys, is recorded here and so
				// counts toward getColumnCount.
				queryColumnMap.put(new Integer(i+1),att);
			}
		} //END FOR COLUMNS
		
		if (indexXPPRS < 2) {//It means that there are no primary keys in the query. So add one
			// Paths added here are read and used as key IDs but are mapped to no query column.
			// Keys with a null path are skipped.
			List pkList=table.getPrimaryKeyColumnList();
			for (int i=0; i<pkList.size(); i++) {
				RColumn att=(RColumn) pkList.get(i);
				String keyPathSet=att.getPath();
				if (keyPathSet != null) {
					List l=new LinkedList();
					if (keyIDList == null) keyIDList=new LinkedList();
						
					String paths[]=keyPathSet.split("\\|");
					for (int j=0;j<paths.length;j++) {//Currently supporting primary keys
						//located only in the attributes of the repeating node
						paths[j]=paths[j].trim();
						keyIDList.add(new Integer(indexXPPRS));
						textNodePaths.add(paths[j]);
						l.add(new Integer(indexXPPRS++));
					}
				}
			}
		}
			
			
		//Adding other columns
		for (int i=0;i<sc.getColumnCount();i++){//Adding other columns
			columnExpression=getColumnExpression(sc, i+1); 
			String columnName=getNodeName(columnExpression) ;
				
			RColumn att=(RColumn) atts.get(columnName);
			if (att == null) { //Wrong AttributeName
				throw XMLExceptionFactory.errorInvalidColumnName(sc.getColumnExpression(i+1));
			}
			// A fileNAME column receives no stream ID, since no text path is added for it.
			if (att.isPrimaryKey() == false){
				// Foreign key columns add their own path whether or not they refer to this table.
				// Either way the column then takes one stream ID below.
				if (att.isForeignKey()){
					if (att.getFKTableName().equals(table.getName())){//Repeating Node
						textNodePaths.add(att.getPath());
					}
					else {//Constant foreign key (The foreign key table is not this table
						textNodePaths.add(att.getPath());//Path excluding  the repeating node
					}
				 }
				else if (att.isFileNAME()){
					//Adding system variable fileName
					if (!systemVariables.containsKey("fileNAME")){
						systemVariables.put("fileNAME",new StringSystemVariableImpl("fileNAME","NULL"));
					}
					if (TraceLog.S.wouldTrace()) TraceLog.S("Got a file name"+att.getName());
					// A non-key fileNAME column is served from the system variable. The continue
					// skips the ID assignment below, keeping paths and IDs aligned.
					setProjectedColumnValue(i+1,"fileNAME");
					queryColumnMap.put(new Integer(i+1),att);
					continue;
				}
				else {
					if (TraceLog.S.wouldTrace()) TraceLog.S("Adding to text paths:"+att.getPath());
					textNodePaths.add(att.getPath());
				}
				// Exactly one path was added above, so the current ID names it. For example, after
				// keys took IDs 1 and 2, the first plain column gets ID 3.
				List l=new LinkedList();
				l.add(new Integer(indexXPPRS));
				projectXPPRSIDMap.put(new Integer(i+1), l);
				queryColumnMap.put(new Integer(i+1),att);
				indexXPPRS++;
			}
		}
		// Equals the number of paths plus one.
		selLength=indexXPPRS;
		
		//END Parsing query columns
	
		//Parsing Predicate
		WhereClause wc=query.getWhereClause(1);
		if (wc!= null) {
			String wcString=wc.getWhereClause();
			if (wcString != null && wcString.trim().length() > 0) {
				// The clause is re-parsed from its SQL text into fresh bindings against this
				// table's name.
				WhereClauseParser wcp=new WhereClauseParserImpl(wcString);
				WhereClauseBindings wcb=null;
				try {
					wcb=wcp.getWhereClause(tableMap, table.getName()).getBindings();
				}
				catch (SQLException e) {
					throw XMLExceptionFactory.errorSQLError(e.getLocalizedMessage());
				}
				if (wcb != null) {
					int bindNB=wcb.getCount();
					if (bindNB >0) {
						ConjunctionPredicateImpl cp=new ConjunctionPredicateImpl();
					
						int i=1;
						if (i <=bindNB) {//Checking the first binding; every path ends with an exception
							int cID=wcb.getColumn(i);
							if (cID< 0){ //Invalid colID
								throw XMLExceptionFactory.errorInvalidColumnName(String.valueOf(cID));
							}
							cID--; //colID starts with 1
							RColumn att=table.getColumn(cID);
							if (att != null) { //Got attribute
								TraceLog.S("Binding:"+i);
								TraceLog.S("Attribute found:"+att.getName());
								int type=wcb.getType(i);
								
								boolean gt=false;
								switch (type) {
									case WrapperTypes.INTEGER://Got INTEGER constant
										TraceLog.S("Contstant type for constant is INTEGER");
										throw new Error("Internal error");
									case WrapperTypes.DOUBLE://Got DOUBLE constant
										TraceLog.S("Contstant type for constant is DOUBLE");
										throw new Error("Internal error");
									case WrapperTypes.STRING://Got STRING constant
										TraceLog.S("Contstant type for constant is STRING");
										throw new Error("Internal error");
									default: throw XMLExceptionFactory.errorNotTreatedConstantType(String.valueOf(type));
								}
							}
							else {//Column name not valid
								throw XMLExceptionFactory.errorInvalidColumnName(String.valueOf(cID));
							}	
						}
						predicate=cp;
					} //END BINDINGS
				}
			}	
		}
		//END Parsing Predicate
		
		if (keyIDList == null){ //Got a system resultSet. Creating a system table
			// keyIDList is still null only when no key column, projected or taken from the table's
			// key list, supplied a path. createResultSet then skips XML parsing.
			this.isSystemTable=true;
			if (TraceLog.S.wouldTrace()) TraceLog.S(" Got a system result set");
		}

		// Set last, so a failure anywhere above leaves the guarded accessors throwing.
		initialized=true;
		
	}

	private RColumn getColumn(int columnID, int tableID, Map tableMap){
		TraceLog.S("Getting Column:"+columnID+" from table:" +tableID);
		Iterator it=tableMap.values().iterator();
		RTable table=null;
		
		while (it.hasNext() && tableID >0){
			tableID--;
			table=(RTable) it.next(); 
		}
		if (table != null){
			columnID--;
			return table.getColumn(columnID);
		}
		TraceLog.S("No table found");
		return null;
	}
	
	/**
	 * For a function column, the node name of the expression is passed with the column number to
	 * FunctionFactory. The function's column name then replaces the expression for the column
	 * lookup.
	 */
	private String getColumnExpression(SelectClause sc, int index) throws XMLException{
		String columnExpression;
		if (sc.isSimpleVariable(index)){
			columnExpression=sc.getColumnExpression(index); 
			}
		else {
			TraceLog.S("Simple variable:"+sc.getColumnExpression(index));
			XFunction func=FunctionFactory.createFunction(this.getNodeName(sc.getColumnExpression(index)), index);
			columnExpression= func.getColumnName();
			aggregatedResultSet=func.isAggregation();
			aggFunction=func;
		}
		return columnExpression;
	}
	
	/**
	 * Strips surrounding quotes and any table prefix. For "T"."price", dropping the first and last
	 * characters gives T"."price, and the text after the first dot is "price"; T.price also gives
	 * price.
	 */
	private String getNodeName(String columnExpression){
		columnExpression=columnExpression.trim();
		String nodeName;
		if (columnExpression.startsWith("\""))
			nodeName=columnExpression.substring(1,columnExpression.length()-1);
		else nodeName=columnExpression;
		
		// A dot at position 0 is kept, so ".x" stays ".x".
		if (nodeName.indexOf(".")>0) nodeName=nodeName.substring(nodeName.indexOf(".")+1);
		return nodeName;
	}
	
	 /*
     *  @return a list containing all XPP stream column ids that will
     * be included in the result set to check if two rows should be
     * merged or not.
     */
	public List getXPPKeyIDList(){
		// Returns the live list itself; it is null before init or for a system table.
		return keyIDList;
	}
	
	/**
	 * @see com.torvevia.datafederator.wrappers.XML.XMLWrapper.ResultSet.XTable#createResultSet()
	 */
	public XResultSet createResultSet()  throws XMLException{
		if (initialized == false) {
			throw XMLExceptionFactory.errorRESULTSETNOTINITIALIZEDERROR();
		}
		// System tables skip XML parsing entirely.
		if (isSystemTable) return new StreamListSystemResultSet(this);
		
		try{	
			
			// Creates a new factory and parser on each call, so each result set gets its own
			// parser.
			factory=XmlPullParserFactory.newInstance();
			XmlPullParser parser=factory.newPullParser();
			XResultSetFactory rsFactory=new XResultSetFactory(parser);
			
			if (TraceLog.S.wouldTrace()) TraceLog.S("Creating result set with table id:"+idPath);
		
			// Array order matters, because stream ID k reads element k-1. This table is passed
			// along, and XPPXTupleImpl, for one, resolves column values through it.
			xresultset=rsFactory.createRS(idPath, (String[])textNodePaths.toArray( new String[textNodePaths.size()]),this, selLength);
		}
		catch (XmlPullParserException e){
			throw XMLExceptionFactory.errorXMLParse(e.getLocalizedMessage());
		}
		return xresultset;
	}

	/**
	 * @see com.torvevia.datafederator.wrappers.XML.XMLWrapper.ResultSet.XTable#getProjectedColumnXPPRSID(int)
	 */
	public List getProjectedColumnXPPRSID(int queryID) throws XMLException {
		if (initialized == false) {
			throw XMLExceptionFactory.errorRESULTSETNOTINITIALIZEDERROR();
		}
		// Returns null for a column without a stream, such as a fileID or fileNAME column.
		return (List) projectXPPRSIDMap.get(new Integer(queryID));
	}
	
	 /**
     * @param queryID The column ID in the query 
     * @return XPP Stream column ID; -1 if there is no predicate, or the column ID is not in the query
     * @throws XMLException
     */
	public int getPredicateColumnXPPRSID(int queryID) throws XMLException{
		if (initialized == false) {
			throw XMLExceptionFactory.errorRESULTSETNOTINITIALIZEDERROR();
		}
		if (predicateXPPRSIDMap.containsKey(new Integer(queryID))){
			return ((Integer) predicateXPPRSIDMap.get(new Integer(queryID))).intValue();
		}
		if (TraceLog.S.wouldTrace()) TraceLog.S("XPP ID for:"+queryID+" not found");
		return -1;
	}
	/**
	 * @see com.torvevia.datafederator.wrappers.XML.XMLWrapper.ResultSet.XTable#getColumnCount()
	 */
	public int getColumnCount() throws XMLException {
		if (initialized == false) {
			throw XMLExceptionFactory.errorRESULTSETNOTINITIALIZEDERROR();
		}
		// Each select column is put exactly once, by the key pass or the second pass, so this
		// equals the select clause's column count.
		return queryColumnMap.size();
	}

	/**
	 * @see com.torvevia.datafederator.wrappers.XML.XMLWrapper.ResultSet.XTable#getColumnSize(int)
	 */
	public int getColumnSize(int columnID) throws XMLException {
		if (initialized == false) {
			throw XMLExceptionFactory.errorRESULTSETNOTINITIALIZEDERROR();
		}
		TraceLog.S("XTable: number of columns:"+getColumnCount());
		// Column numbers are 1-based. A number not in the query raises a wrong-index error rather
		// than returning a default.
		if (queryColumnMap.containsKey(new Integer(columnID)))
			return ((RColumn) queryColumnMap.get(new Integer(columnID))).getSize();
		throw XMLExceptionFactory.errorWRONGCOLUMNINDEXERROR(String.valueOf(columnID));
	}

	/**
	 * @see com.torvevia.datafederator.wrappers.XML.XMLWrapper.ResultSet.XTable#getColumnType(int)
	 */
	public int getColumnType(int columnID) throws XMLException {
		if (initialized == false) {
			throw XMLExceptionFactory.errorRESULTSETNOTINITIALIZEDERROR();
		}
		if (TraceLog.S.wouldTrace()) TraceLog.S("XTable: number of columns:"+getColumnCount());
		if (queryColumnMap.containsKey(new Integer(columnID)))
			return WrapperTypes.typeByName(((RColumn) queryColumnMap.get(new Integer(columnID))).getTypeName());
		throw XMLExceptionFactory.errorWRONGCOLUMNINDEXERROR(String.valueOf(columnID));
	}

	/* (non-Javadoc)
	 * @see com.torvevia.datafederator.wrappers.XML.XMLWrapper.ResultSet.XTable#isProjectedColumnSystemValue()
	 */
	public boolean isProjectedColumnSystemValue(int columnID) {
		// Has no init check; before init the map is empty, so this answers false.
		return projectedColumnSystVar.containsKey(new Integer(columnID));
	}
   
	/* (non-Javadoc)
	 * @see com.torvevia.datafederator.wrappers.XML.XMLWrapper.ResultSet.XTable#isPredicateColumnSystemValue()
	 */   
	public boolean isPredicateColumnSystemValue(int columnID){
		return predicateColumnSystVar.containsKey(new Integer(columnID));
	}
	
	 /**
	  * @param columnID Column ID in the query
	  * @return the system variable corresponding to the column ID of the query projection
	  */
	public Object getProjectedColumnSystemValue(int columnID){
		Integer key=new Integer(columnID);
		String type=(String) projectedColumnSystVar.get(key); 
		if (type != null){
			// fileID is converted to decimal text, so both system columns come back as strings.
			if ("fileID".equals(type)){
				IntSystemVariableImpl isv=(IntSystemVariableImpl) systemVariables.get(type);
				return new Integer(isv.getIntValue()).toString();
			}
			else if ("fileNAME".equals(type)){
				StringSystemVariableImpl ssv=(StringSystemVariableImpl) systemVariables.get(type);
				// Until setCurrentStreamName runs, this is the text "NULL", not a null reference.
				return ssv.getStringValue();
			}				
		}
		return null;
	}
	
	/**
	 * 
	 * @param columnID Column ID in the query
	 * @return the system variable corresponding to the column ID of the query predicate 
	 */
	public Object getPredicateColumnSystemValue(int columnID){
		Integer key=new Integer(columnID);
		// Same lookup as the projected variant, but against predicateColumnSystVar, which is
		// filled only through setPredicateColumnValue.
		String type=(String) predicateColumnSystVar.get(key); 
		if (type != null){
			if ("fileID".equals(type)){
				IntSystemVariableImpl isv=(IntSystemVariableImpl) systemVariables.get(type);
				return new Integer(isv.getIntValue()).toString();
			}
			else if ("fileNAME".equals(type)){
				StringSystemVariableImpl ssv=(StringSystemVariableImpl) systemVariables.get(type);
				return ssv.getStringValue();
			}				
		}
		return null;
	}
		
		
	public void setProjectedColumnValue(int columnID, Object value){
		// value should be "fileID" or "fileNAME". getProjectedColumnSystemValue casts it to String
		// and returns null for any other name.
		projectedColumnSystVar.put(new Integer(columnID),value);
	}
	
	public void setPredicateColumnValue(int columnID, Object value){
		TraceLog.S("Setting predicate column value for:"+columnID);
		predicateColumnSystVar.put(new Integer(columnID),value);
	}
	
	/**
	 * @see com.torvevia.datafederator.wrappers.XML.XMLWrapper.ResultSet.XTable#incrementFileID()
	 */
	public void incrementFileID() {
		// Does nothing unless init registered a fileID variable, which happens only when a fileID
		// key column is projected.
		if (systemVariables.containsKey("fileID")){
			IntSystemVariableImpl isv=(IntSystemVariableImpl) systemVariables.get("fileID");
			isv.increment();
			if (TraceLog.S.wouldTrace()) TraceLog.S("NEW FILEID:"+isv.getIntValue());
		}
		
	}

	/**
	 * @see com.torvevia.datafederator.wrappers.XML.XMLWrapper.ResultSet.XTable#satisfyPredicate(java.lang.Object[])
	 */
	public boolean satisfyPredicate(Object[] tuple) throws XMLException {
		if (predicate != null)
			return predicate.isTrue(tuple);
		return true;
	}

	/**
	 * @see com.torvevia.datafederator.wrappers.XML.XMLWrapper.ResultSet.XTable#isAggResultSet()
	 */
	public boolean isAggResultSet() {
		// True once any select column was a function reporting isAggregation.
		return aggregatedResultSet;
	}
	
	/**
	 * @see com.torvevia.datafederator.wrappers.XML.XMLWrapper.ResultSet.XTable#getAggFunction()
	 */
	public XFunction getAggFunction(){
		return aggFunction;
	}
	
	
	/**
	 * @see com.torvevia.datafederator.wrappers.XML.XMLWrapper.ResultSet.XTable#setCurrentStreamName(java.lang.String)
	 */
	public void setCurrentStreamName(String streamName) {
		// Takes effect only when a fileNAME column is in the query; otherwise the stream name is
		// dropped.
		if (systemVariables.containsKey("fileNAME")){
			StringSystemVariableImpl ssv=(StringSystemVariableImpl) systemVariables.get("fileNAME");
			ssv.setStringValue(streamName);
			if (TraceLog.S.wouldTrace()) TraceLog.S("NEW FILEPATH:"+streamName);
		}
		
	}

}
