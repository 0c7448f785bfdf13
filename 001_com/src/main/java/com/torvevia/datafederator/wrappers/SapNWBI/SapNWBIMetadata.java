package com.torvevia.datafederator.wrappers.SapNWBI;

import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperResultSet;
import com.torvevia.datafederator.wrappers.SapNWBI.JCOAccess.SapNWBIColumn;
import com.torvevia.datafederator.wrappers.SapNWBI.JCOAccess.SapNWBITable;
import com.torvevia.datafederator.wrappers.SapNWBI.JCOAccess.SapNWBITable.SapNWBITableType;
import com.torvevia.datafederator.wrappers.SapNWBI.JCOAccess.SapNWBITableLink;
import com.sap.conn.jco.JCoDestination;
import com.sap.tracelog.TraceLog;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Metadata view of one wrapper: it builds the cube definition from the facade's join graph and
 * answers table and column queries through the table filter.
 */
public class SapNWBIMetadata {

	public static final String REFERENCE_DATE_COLNAME = "REFERENCE_DATE";
	private static final String REFERENCE_DATE_DESC = "Key Date";
	
	/**
	 * Key Date column added to time-dependent tables; a 'D' column of length 10 with no
	 * cardinality (see getColumnCardinality).
	 */
	public static final SapNWBIColumn REFDATE_COLUMN = 
		new SapNWBIColumn (
			0,
			REFERENCE_DATE_COLNAME,
			REFERENCE_DATE_DESC,
			null, 
			null, 
			null,
			'D',
			null,
			10, 
			0, 
			false, 
			false, 
			SapNWBIColumn.SAPNWBIColumnType.CHA.toString() );



	
	private SapNWBIWrapper wrapper;
	
	private Set<String> tableFilter;

	private Set<String> defaultTableFilter;


	static DocumentBuilderFactory xmlDocBuilderFactory = DocumentBuilderFactory.newInstance();

	static TransformerFactory xmlTransformerFactory = TransformerFactory.newInstance();

	
	public SapNWBIMetadata(SapNWBIWrapper wrapper) 
	{
		this.wrapper = wrapper;
		// Must run before setTableFilter, which reads allTableNames.
		allTableNames = getAllTableNames();		
		// The default table filter will be used in the listTables method if the user specified it.
		// However this filter will be overwritten by the tables of the cube (see setTableFilter)
		defaultTableFilter = wrapper.getParameters().getTableFilter();

		setTableFilter();
	}
	
	/**
	 * The cube's tables take precedence over the user's filter; a null filter is passed on when
	 * neither is set.
	 */
	private void setTableFilter() {
		tableFilter = null;
		if (allTableNames.facadeNames != null)
		{
			tableFilter = new HashSet<String>();
			tableFilter.addAll(allTableNames.facadeNames);
		}
		// if the list of tables defined in the cube is empty, we use the
		// value of the default table filter set by the user (if any)
		else if (defaultTableFilter!=null)
		{
			tableFilter = new HashSet<String>();
			tableFilter.addAll(defaultTableFilter);
		}
	}

	/**
	 * Lists candidate central tables under the user's own filter, not the cube filter, and returns
	 * them as a single indented XML document in a one-element array.
	 */
	public String[] getPotentialTables(JCoDestination jcoDestination) throws WrapperException
	{
		Iterator<SapNWBITable> tableIterator = wrapper.getNWFacadeMetadata().listNoCachedTables(jcoDestination, defaultTableFilter);
		
		try {
			Document doc 		= xmlDocBuilderFactory.newDocumentBuilder().newDocument();
			Element eltPotTables = doc.createElement("potentialTables");
			doc.appendChild(eltPotTables);

			while (tableIterator.hasNext()) {
				SapNWBITable table = tableIterator.next();
				// We only want InfoProviders and master data tables
				if ( !SapNWBITableType.INFOPROVIDER_TABLE.equals( table.getType() ) 
						&& !SapNWBITableType.MASTER_DATA_TABLE.equals( table.getType() ) 
				) {
						continue;
				}
				Element eltTable = doc.createElement("Table");
				eltPotTables.appendChild(eltTable);
				eltTable.setAttribute("name", 			table.getName());
				eltTable.setAttribute("description", 	table.getDescription());
				eltTable.setAttribute("subType", 		table.getSubType());
			}

           StringWriter writer  = new StringWriter();

            DOMSource src=new DOMSource(doc);
            StreamResult dest=new StreamResult(writer);
       
            Transformer transf = xmlTransformerFactory.newTransformer();
            transf.setOutputProperty(OutputKeys.INDENT,"yes");                      
            transf.transform(src,dest);
      
            return new String[] { writer.toString() };					
        
		} 
		catch (ParserConfigurationException e) {
			throw SapNWBIWrapperRuntimeExceptionHelper.internalError(e.getMessage(), e);
		} catch (TransformerException e) {
			throw SapNWBIWrapperRuntimeExceptionHelper.internalError(e.getMessage(), e);
		}
	}

	/**
	 * 
	 * @param centralTableName
	 * @param exposeRefDate
	 * @param maxPathLength   
	 * 		a depth strictly lower than maxPathLength for each table but a text table
	 */
	public String[] getCubeMetadata(
			JCoDestination jcoDestination,
			String centralTableName, 
			boolean exposeRefDate,
			int maxPathLength) throws WrapperException  
	{
		// Throws when the central table is unknown or is a BEx query, since neither can anchor a
		// cube.
		SapNWBITable centralTableDetails = wrapper.getNWFacadeMetadata().getTableDetails(jcoDestination, centralTableName);
		if (null == centralTableDetails) {
			throw SapNWBIWrapperExceptionHelper.invalidTableName(centralTableName);
		}

		SapNWBITableType tableType = centralTableDetails.getType();
		if( (tableType !=null ) && SapNWBITableType.BEX_QUERY.equals(tableType) )
		{
			throw SapNWBIWrapperExceptionHelper.invalidTableName(centralTableName);
		}

		// Get all links to navigate through the graph
		Map<String, SapNWBITable> tablesDetails = new HashMap<String, SapNWBITable>();
		tablesDetails.put(centralTableName, centralTableDetails);

	
		// Traverse the graph of joins
		List<SapNWBIWrapperTableLink> refJoins 			= new LinkedList<SapNWBIWrapperTableLink>();
		HashSet<String> 	allAliasUsed 		= new HashSet<String>();
		List<SapNWBIWrapperTableLinkProperty> 	props = new LinkedList<SapNWBIWrapperTableLinkProperty>();
		
		// The root node has no central column, an empty alias and empty paths, so its first hop
		// takes the link's main column as its central column.
		props.add(new SapNWBIWrapperTableLinkProperty(null,centralTableName,"",new LinkedList<String>(),new LinkedList<String>(),new LinkedList<SapNWBIWrapperTableLink>()));
		// Only reported in the XML; each link works out its own time dependence below.
		boolean centralTableIsTimeDep = exposeRefDate && centralTableDetails.isTimeDependent();
		
		// While we keep on expanding the search  tree
		while (props.size()>0) 
		{
			// Extract the first element (breadth-first search)
			SapNWBIWrapperTableLinkProperty cursor = props.remove(0);
			
			// Extract the name of the table where we are (fromTable)
			String tableName = cursor.getName();
			
			// Extract detailed metadata of this table
			SapNWBITable tableDetails = tablesDetails.get(tableName);
			
			// Extract all links this table participates to
			List<SapNWBITableLink> links = tableDetails.getTableLinks();
			
			// A table with no links is a leaf; its node adds nothing.
			if (links!=null) 
			{
				// For each link 
				for (SapNWBITableLink link : links) 
				{
					// Extract the name of the connected table (toTable)
					String toTableName = link.getRefTableName();
					
					// If this table appears in the search path, ignore it.
					// Don't want to enter endless laps (closed loops in facade)
					// This includes all of them (even the not-yet-used attributes) 
					if (cursor.getPath().contains(toTableName)) 
						continue;
					
					// Check if the join column(s) is(are) already joined in the search path
					boolean alreadyJoined = true;
					for (String fromAtt : link.getFromAttributes()) {
						if (!cursor.getRAttributes().contains(fromAtt) ) {
							alreadyJoined = false;
							break;
						}
					}
					// If such columns have already been used, ignore it
					if (alreadyJoined)
						continue;
					
					// Get table metadata
					SapNWBITable toTableDetails = tablesDetails.get(toTableName);
					if (null == toTableDetails) {
						// Details are fetched once per table name and cached in tablesDetails for
						// the rest of the walk.
						toTableDetails = wrapper.getNWFacadeMetadata().getTableDetails(jcoDestination, toTableName);
						if (null == toTableDetails) {
							TraceLog.Warning("Unable to find table " + toTableName + " identified as linked to table " + tableName);
							continue;
						}
						tablesDetails.put(toTableName, toTableDetails);
					}

					// If the connected table is an InfoProvider, ignore it
					if (SapNWBITableType.INFOPROVIDER_TABLE.equals( toTableDetails.getType() ) ) 
						continue;
					
					// Get this table attributes
					List<String> toAttributes = link.getToAttributes(); 
		
					String alias = null;
					// Prepare extensions of the search tree
					// We expand all joins, then trim the nodes that need trimming.
					List<String> path = cursor.getPath();
	
					// Ignore this path if the path is at the max already
					// Rather than making the test on each leg of navigation, do it at the beginning
					if (path.size()>=maxPathLength && !SapNWBITableType.TEXT_TABLE.equals(toTableDetails.getType()))
						continue;
	
					// The alias depends on the path's central column, so one table reached from
					// different central columns gets different aliases. When two paths produce the
					// same alias, the first one found is kept.
					alias = generateAlias(toTableDetails, cursor.getCentralTableColumnName(), tableName, link);
	
					if (allAliasUsed.contains(alias)) {
						StringBuffer msg = new StringBuffer();
						msg.append("Alias " + alias + " already returned. We ");
						msg.append("ignore it. Path is ");
						for (String pathElement : path)
							msg.append(pathElement+" ");
	
						TraceLog.Warning(msg);
						continue;
					}
					
					allAliasUsed.add(alias);
	
					// Only text tables get a time-dependent link here; master data time dependence
					// is passed separately as the next constructor argument.
					boolean isTimeDepLink = false;
					if ( exposeRefDate 
							&& toTableDetails.isTimeDependent() 
							&& toTableDetails.getType()==SapNWBITableType.TEXT_TABLE )
					{
						isTimeDepLink = true;
						
					}
					
					List<String> newPath = new LinkedList<String>();
					newPath.addAll(path);
					newPath.add(link.getRefTableName());
					
					String centralColName = cursor.getCentralTableColumnName();
					if (centralColName == null) { 
						centralColName = link.getMainColumn();
					}
	
					SapNWBIWrapperTableLinkProperty newCursor = new SapNWBIWrapperTableLinkProperty( centralColName, link.getRefTableName(),alias,toAttributes,newPath,null);
					SapNWBIWrapperTableLink newLink = new SapNWBIWrapperTableLink(cursor, newCursor, isTimeDepLink,toTableDetails.isTimeDependent(), link);
	
					refJoins.add(newLink);
					
					// extend the search tree only when needed
					if ( !SapNWBITableType.TEXT_TABLE.equals( toTableDetails.getType() ) ) {
						// Text tables are always leaves. Other tables are only expanded while the
						// new path is within maxPathLength.
						if (newPath.size() <= maxPathLength)
							props.add(newCursor);
					}

	
				}
			}
		}
	
	
		// Forge metadata manually, depicting the cube we want to show
		StringBuffer xmlSerialization = new StringBuffer();
		// Names are added to the XML as they are, with no escaping.
		xmlSerialization.append("<CUBEDEFINITION>");
		xmlSerialization.append("<CENTRAL_TABLE ");
		xmlSerialization.append("name=\""+ centralTableName +"\" ");
		xmlSerialization.append("isTimeDependent=\""+ centralTableIsTimeDep +"\" ");
		xmlSerialization.append("/>");		
		StringBuffer links = new StringBuffer();
		links.append("<LINKS>");
		for (int i=0;i<refJoins.size();i++) 
		{
			// Serialize each link
			links.append(refJoins.get(i).serializeToXML());
		}
		
		links.append("</LINKS>");
		
		// Attach the links here
		xmlSerialization.append(links.toString());
		
		xmlSerialization.append("</CUBEDEFINITION>");
		
		return new String[] { xmlSerialization.toString() };
	}

	/**
	 * Builds the alias of the table referenced by the given link.
	 * 
	 * @param fTable the details of the referenced table, whose type gives the prefix
	 * @param centralTableColumnName the central table column the path starts from, or null
	 * @param fromTableName the table the link starts from
	 * @param join the link to the referenced table
	 */
	private String generateAlias(
			SapNWBITable fTable,
			String 						centralTableColumnName, 
			String 						fromTableName, 
			SapNWBITableLink join) throws WrapperException 
	{

		String prefix = PREFIX_ALIAS_T_TABLE;
		
		if (fTable.getType() == SapNWBITableType.MASTER_DATA_TABLE)
			prefix = PREFIX_ALIAS_D_TABLE;
			
		// Example: from MYCUBE on main column 0MATERIAL with no central column it gives
		// _D_MYCUBE_0MATERIAL for a master data table; any other type gets _T_.
		if (centralTableColumnName == null) 
			return prefix + fromTableName + "_" + join.getMainColumn();
		else 
			return prefix + fromTableName + "_" + centralTableColumnName + "_" + join.getMainColumn();
	}

	/**
	 * Without a central table the cube's table list is the user's filter, or null when there is
	 * none, and no Key Date map is built.
	 */
	private AllTableNames getAllTableNames() {
		String centralTableName = wrapper.getParameters().getCentralTableName();
		List<SapNWBIWrapperTableLink> wrapperTableLinks = wrapper.getParameters().getWrapperTableLinks();
		if (centralTableName == null)
		{
			Set<String> tableFilters = wrapper.getParameters().getTableFilter();
			if (tableFilters != null)
			{
				List<String> filterNames = new LinkedList<String>();
				filterNames.addAll(tableFilters);
				return new AllTableNames(filterNames, null);
			}
			return new AllTableNames(null, null);
		}
			
		List<String> facadeNames = new LinkedList<String>();
		HashMap<String, Boolean> exposeRefDateMap = new HashMap<String, Boolean>();
		facadeNames.add(centralTableName);
		exposeRefDateMap.put(centralTableName, Boolean.valueOf(wrapper.getParameters().centralTableIsTimeDep()));
		for (int i = 0; i < wrapperTableLinks.size(); i++)
		{
			// getWrapperTableLinks is not null when a central table is set; this loop relies on
			// that.
			SapNWBIWrapperTableLink link = wrapperTableLinks.get(i);

				
			if (! facadeNames.contains(link.getToTableName()))
				facadeNames.add(link.getToTableName());
			
			/* When several links point to the same table, we need to
			 * expose Reference Date as soon as at least one link asks
			 * for it.
			 */
			Boolean expRefDateTo = exposeRefDateMap.get(link.getToTableName());
			// Once true, a table's flag stays true; a later false never resets it.
			if (expRefDateTo == null || (!expRefDateTo.booleanValue()))				
				exposeRefDateMap.put(link.getToTableName(), Boolean.valueOf(link.isTimeDependentToTable()));

			
			Boolean expRefDateFrom = exposeRefDateMap.get(link.getFromTableName());
			if (expRefDateFrom == null || (!expRefDateFrom.booleanValue()))
				exposeRefDateMap.put(link.getFromTableName(), Boolean.valueOf(link.isTimeDependentLink()));
		
		
		}
		return new AllTableNames(facadeNames, exposeRefDateMap);
	}


	public SapNWBITable getFacadeTable(JCoDestination jcoDestination, String tableName) throws WrapperException
	{
		return wrapper.getNWFacadeMetadata().getTable(jcoDestination, tableName,tableFilter);
	}

	public String getCentralTableName()
	{
		return wrapper.getParameters().getCentralTableName();
	}

	public Iterator<SapNWBITable> listTables(JCoDestination jcoDestination) throws WrapperException
	{		
		List<SapNWBITable> tables = new LinkedList<SapNWBITable>();

		// Retrieve the facade tables
		Iterator<SapNWBITable> facadeTablesIt = wrapper.getNWFacadeMetadata().listTables(jcoDestination, tableFilter);
		while (facadeTablesIt.hasNext())
		{
			tables.add(facadeTablesIt.next());
		}
		
		return tables.iterator();
	}
	

	public Iterator<SapNWBIColumn> listColumns(JCoDestination jcoDestination, String tableName) throws WrapperException
	{
		return wrapper.getNWFacadeMetadata().listColumns(jcoDestination, tableName,tableFilter);
	}
	
	public List<String> getPrimaryKeyColumnNames(JCoDestination jcoDestination, String tableName) throws WrapperException
	{
		return wrapper.getNWFacadeMetadata().getPrimaryKeyColumnNames(jcoDestination, tableName,tableFilter);
	}

	
	private class AllTableNames {
		List<String> facadeNames;
		Map<String, Boolean> exposeRefDateMap;
		
		AllTableNames(List<String> facadeNames,
				Map<String, Boolean> exposeRefDateMap) {
			super();
			this.facadeNames = facadeNames;
			this.exposeRefDateMap = exposeRefDateMap;
		}
		
	}
	
	
	private AllTableNames allTableNames;

	private static final String PREFIX_ALIAS_D_TABLE = "_D_";

	private static final String PREFIX_ALIAS_T_TABLE = "_T_";
	
	/**
	 * Throws NullPointerException for a table missing from a non-null map, because unboxing the
	 * null result fails.
	 */
	boolean exposeRefDate(String tableName) {
		if (allTableNames.exposeRefDateMap == null)
			return false;
		return allTableNames.exposeRefDateMap.get(tableName);
	}
	
	public double getTableCardinality(JCoDestination jcoDestination, String tableName) throws WrapperException
	{
		return wrapper.getNWFacadeMetadata().getTableCardinality(jcoDestination, tableName);
	}
	
	public double getColumnCardinality(JCoDestination jcoDestination, String tableName, String columnName) throws WrapperException
	{
		// The Key Date column has no cardinality on the server, so -1 is returned instead of
		// asking for one.
		if (columnName.equals(REFERENCE_DATE_COLNAME)) {
			return -1;
		}
			
		return wrapper.getNWFacadeMetadata().getColumnCardinality(jcoDestination, tableName, columnName);
	}
	
	public WrapperResultSet getJoinsStrategy(String strategyKey) throws WrapperException {
		return new SapNWBIDimensionalJoinsStrategy( this,strategyKey);				
	}

	public WrapperResultSet getObjectsStrategy(JCoDestination jcoDestination, String strategyKey) throws WrapperException 
	{
		return new SapNWBIDimensionalObjectsStrategy( jcoDestination, this,strategyKey);

	}
		

	
	Iterator<SapNWBITable> listFacadeTables(JCoDestination jcoDestination) throws WrapperException {
		List<SapNWBITable> tables = new LinkedList<SapNWBITable>();

		// Retrieve the facade tables
		Iterator<SapNWBITable> facadeTablesIt = wrapper.getNWFacadeMetadata().listTables(jcoDestination, tableFilter);
		while (facadeTablesIt.hasNext()) {
			tables.add(facadeTablesIt.next());
		}
		return tables.iterator();
	}

	List<SapNWBIWrapperTableLink> getWrapperTableLinks() {
		return wrapper.getParameters().getWrapperTableLinks();
	}

	/**
	 * Lists configured links from the given alias, or from the table name when the link's alias is
	 * empty, to a text table on columnName. A lookup for each link's target table is made on every
	 * call.
	 */
	List<SapNWBIWrapperTableLink> getJoinsWithTextTableOn(JCoDestination jcoDestination, String tableAlias, String columnName) throws WrapperException
	{
		List<SapNWBIWrapperTableLink> linksWithTextTableOn = new LinkedList<SapNWBIWrapperTableLink>();
		List<SapNWBIWrapperTableLink> links = getWrapperTableLinks();
		for( int i=0; i<links.size(); i++ )
		{
			SapNWBIWrapperTableLink tmpLink = links.get(i);
			// if tmpLink's from table is the same as the input one, or its alias is empty and its name matches
			if( tableAlias.equals(tmpLink.getFromTableAlias())  ||
				("".equals(tmpLink.getFromTableAlias())) && tableAlias.equals(tmpLink.getFromTableName()) ) 
			{
				//The join to check is on the text table only
				 SapNWBITable toTable = getFacadeTable(jcoDestination, tmpLink.getToTableName());
				 if( SapNWBITableType.TEXT_TABLE == toTable.getType() )
				 {
				 	if( tmpLink.link.getMainColumn().equals(columnName) )
				 	{
				  		linksWithTextTableOn.add(tmpLink);
				 	}
				 }
			}
		}
		return linksWithTextTableOn;
	}

	/**
	 * Same matching as getJoinsWithTextTableOn, but keeps only links to master data tables.
	 */
	List<SapNWBIWrapperTableLink> getJoinsWithDTableOn(JCoDestination jcoDestination, String tableAlias, String columnName) throws WrapperException
	{
		List<SapNWBIWrapperTableLink> linksWithDTableOn = new LinkedList<SapNWBIWrapperTableLink>();
		List<SapNWBIWrapperTableLink> links = getWrapperTableLinks();
		for( int i=0; i<links.size(); i++ )
		{
			SapNWBIWrapperTableLink tmpLink = links.get(i);
			// if tmpLink's from table is the same as the input one, or its alias is empty and its name matches
			if( tableAlias.equals(tmpLink.getFromTableAlias())  ||
				("".equals(tmpLink.getFromTableAlias())) && tableAlias.equals(tmpLink.getFromTableName()) ) 
			{
				//The join to check is on the master data table only
				 SapNWBITable toTable = getFacadeTable(jcoDestination,tmpLink.getToTableName());
				 if( SapNWBITableType.MASTER_DATA_TABLE == toTable.getType() )
				 {
				 	if( tmpLink.link.getMainColumn().equals(columnName) )
				 	{
				  		linksWithDTableOn.add(tmpLink);
				 	}
				 }
			}
		}
		return linksWithDTableOn;
	}


}
