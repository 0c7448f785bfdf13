/*
 * Parses one SQL text once, when the object is built, to collect the tables it references and the
 * native queries it contains, then reports on the data sources behind those tables. The
 * constructor fills the state every getter reads, so each getter reflects only that one statement.
 * Most getters walk the table list, take each table's catalog, and do their work only the first
 * time a catalog is seen, so each returned map has one entry per distinct catalog. The rest hand
 * the table set or native query list to a serializer that builds a single document.
 */
package com.torvevia.datafederator.server.engine.request.handler;

import com.torvevia.datafederator.server.api.ConnectionContext;
import com.torvevia.datafederator.server.core.WrapperReference;
import com.torvevia.datafederator.server.core.WrapperSession;
import com.torvevia.datafederator.server.engine.QualifiedName;
import com.torvevia.datafederator.server.engine.QueryAnalyser;
import com.torvevia.datafederator.server.engine.QueryAnalyserCommand;
import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.engine.analyser.ParsedNativeQuery;
import com.torvevia.datafederator.server.engine.analyser.ParsedQuery;
import com.torvevia.datafederator.server.engine.analyser.QueryAnalyserCommandImpl;
import com.torvevia.datafederator.server.engine.analyser.QueryAnalyserImpl;
import com.torvevia.datafederator.server.engine.executor.functions.FunctionEntry;
import com.torvevia.datafederator.server.engine.executor.functions.FunctionRepository;
import com.torvevia.datafederator.server.engine.executor.functions.Signature;
import com.torvevia.datafederator.server.engine.planinfo.CapabilitiesSerializer;
import com.torvevia.datafederator.server.engine.planinfo.MetadataSerializer;
import com.torvevia.datafederator.server.engine.planinfo.NativeQueryMetadataSerializer;
import com.torvevia.datafederator.server.engine.planinfo.StatisticsSerializer;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectExceptionHelper;
import com.torvevia.datafederator.server.metadata.MetaDataException;
import com.torvevia.datafederator.server.metadata.MetaDataManager;
import com.torvevia.datafederator.server.metadata.database.CapabilitiesImpl;
import com.torvevia.datafederator.server.wrappermanager.WrapperManager;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperMetaData;
import com.torvevia.datafederator.spi.wrapper.WrapperPropertyInfo;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;
import com.sap.tracelog.TraceLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

public class QueryEnvironment {
	
	private ServerQueryContext queryContext;
	private List<QualifiedName> tables;
	private List<ParsedNativeQuery> nativeQueryList;
	
	/**
	 * The SQL is parsed twice: the command analyser resolves table names against the query
	 * context, and the plain analyser extracts native queries. A parse failure throws
	 * LeSelectException and no environment is built.
	 */
	public QueryEnvironment(ServerQueryContext queryContext, String sql) throws LeSelectException {
		this.queryContext = queryContext;
		QueryAnalyserCommand commandAnalyzer = new QueryAnalyserCommandImpl();
		QueryAnalyser analyser = new QueryAnalyserImpl();
		this.tables = commandAnalyzer.parseForTables(sql, queryContext);
		ParsedQuery parsedQuery = analyser.parse(sql);
		this.nativeQueryList = parsedQuery.getNativeQueryList();
	}
	
	public String getNativeQuerySchema() throws MetaDataException {
		NativeQueryMetadataSerializer serializer = new NativeQueryMetadataSerializer(this.nativeQueryList);
		return serializer.getDocument();
	}
	
	/**
	 * Per-catalog holder for connector ping text; it stays null when reading the metadata failed.
	 */
	public class ConnectorInfo {
		
		private String pingInfo;
		public void setPingInfo(String pingInfo) { this.pingInfo = pingInfo; }
		public String getPingInfo() { return this.pingInfo; }
		public String toString() {
            return "pingInfo=" + getPingInfo();
		}
	}

	/**
	 * With tables A.x, A.y and B.z this yields two entries, A and B. A WrapperException is only
	 * traced, and the catalog is still added, with a null ping info.
	 */
	public Map<String, ConnectorInfo> getConnectorInfo() throws LeSelectException {
		HashMap<String, ConnectorInfo> map = new HashMap<String, ConnectorInfo>();
		for (int i = 0; i < tables.size(); i++) {
			String catalogName = this.tables.get(i).getCatalog();
			if (!map.containsKey(catalogName)) {
				WrapperSession wrapperSession = queryContext.getQuerySession().getWrapperSession(new WrapperReference(catalogName));
				String pingInfo = null;
				try {
					pingInfo = wrapperSession.getConnection().getMetaData().getPingInfo();
				} catch(WrapperException e) {
					TraceLog.M(e);
				}
				ConnectorInfo connectorInfo = new ConnectorInfo();
				connectorInfo.setPingInfo(pingInfo);
				map.put(catalogName, connectorInfo);
			}
		}
		return map;
	}
	
	public Map<String, String> getCapabilities() throws LeSelectException {
		HashMap<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < tables.size(); i++) {
			String catalogName = this.tables.get(i).getCatalog();
			if (!map.containsKey(catalogName)) {
				WrapperSession wrapperSession = queryContext.getQuerySession().getWrapperSession(new WrapperReference(catalogName));
				// Capabilities are returned in their toString form; see getDetailedCapabilities
				// for the serialized form.
				map.put(catalogName, MetaDataManager.getInstance().getDatabaseMetaDataManager().getCapabilities(wrapperSession).toString());
			}
		}
		return map;
	}
	
	/**
	 * Builds a comparable key such as "ABS()" for a function with no parameters, joining type
	 * names with commas. Locale.ENGLISH keeps upper-casing independent of the default locale.
	 */
	private static String signatureKey(String functionName, int[] types) {
		StringBuffer buf = new StringBuffer();
		buf.append(functionName.toUpperCase(Locale.ENGLISH));
		buf.append('(');
		for (int k = 0; k < types.length; k++) {
			if (k > 0) {
				buf.append(',');
			}
			buf.append(WrapperTypes.typeName(types[k]).toUpperCase(Locale.ENGLISH));
		}
		buf.append(')');
		return buf.toString();
	}

	/**
	 * For each catalog, every signature of every function in the repository is tested against the
	 * connector's metadata. Supported ones go into a TreeSet, so keys come out sorted and
	 * duplicates collapse. Unlike getConnectorInfo, a metadata failure here aborts the whole call.
	 */
	public Map<String, SortedSet<String>> getFunctions() throws LeSelectException{
		HashMap<String, SortedSet<String>> map = new HashMap<String, SortedSet<String>>();
		for (int i = 0; i < tables.size(); i++) {
			String catalogName = this.tables.get(i).getCatalog();
			if (!map.containsKey(catalogName)) {
	
				WrapperReference wr = new WrapperReference(catalogName);
				WrapperSession ws = queryContext.getQuerySession().getWrapperSession(wr);
				WrapperMetaData wm = null;
				try {
					wm = ws.getConnection().getMetaData();
				} catch (WrapperException we) {
					throw LeSelectExceptionHelper.createFromWrapper(wr, we);
				}
				SortedSet<String> functions = new TreeSet<String>();
		        for (Iterator<FunctionEntry> itFunctions = FunctionRepository.functionEntryIterator(); itFunctions.hasNext();) {
		            FunctionEntry function = itFunctions.next();
		            for (Signature signature: function.getSignatures()) {
		                if (wm.supportsFunction(function.getName(), signature.getParametersTypes())) {
		                    functions.add(signatureKey(function.getName(), signature.getParametersTypes()));
		                }
		            }
		        }
				map.put(catalogName, functions);
			}
		}		
		return map;
	}
	
	/**
	 * Property descriptions come from the WrapperManager using the connection context, not from
	 * the query session's wrapper sessions.
	 */
	public Map<String, WrapperPropertyInfo[]> getProperties() throws LeSelectException {
		ConnectionContext connectionContext = this.queryContext.getConnectionContext();
		HashMap<String, WrapperPropertyInfo[]> map = new HashMap<String, WrapperPropertyInfo[]>();
		for (int i = 0; i < tables.size(); i++) {
			String catalogName = this.tables.get(i).getCatalog();
			if (!map.containsKey(catalogName)) {
				WrapperManager wrapperManager = WrapperManager.getInstance();
				WrapperReference wr   = new WrapperReference(catalogName);
				WrapperPropertyInfo[] infos = wrapperManager.getWrapperPropertyInfo(wr, connectionContext);
				map.put(catalogName, infos);
			}
		}		
		return map;
	}
	
	/**
	 * Each catalog maps to three "name|value" lines ended with the platform line separator. On a
	 * WrapperException only a warning is traced, and the catalog keeps whatever was appended
	 * before the failure, possibly an empty string.
	 */
	public Map<String, String> getExtraProperties() throws LeSelectException {
		HashMap<String, String> map = new HashMap<String, String>();
		ConnectionContext connectionContext = this.queryContext.getConnectionContext();
		for (int i = 0; i < tables.size(); i++) {
			String catalogName = this.tables.get(i).getCatalog();
			StringBuilder sb = new StringBuilder();
			if (!map.containsKey(catalogName)) {
				WrapperManager wrapperManager = WrapperManager.getInstance();
				WrapperReference wr = new WrapperReference(catalogName);
				// This session comes from the WrapperManager with the connection context, unlike
				// the query-session lookups in the other getters.
				WrapperSession ws = wrapperManager.getWrapperSession(wr, connectionContext);
				try {
					WrapperMetaData wm = ws.getConnection().getMetaData();
					sb.append("supportsCatalog|"); sb.append(wm.supportsCatalog()); sb.append(System.getProperty("line.separator"));
					sb.append("supportsSchema|"); sb.append(wm.supportsSchema()); sb.append(System.getProperty("line.separator"));
					sb.append("supportsTemporaryTables|"); sb.append(wm.supportsTemporaryTables()); sb.append(System.getProperty("line.separator"));
				} catch (WrapperException e) {
					TraceLog.Warning(e.getLocalizedMessage());
				}
				map.put(catalogName, sb.toString());
			}
		}
		return map;
	}

	/**
	 * The TreeSet sorts the names and drops repeated tables before one metadata document is
	 * produced for all catalogs together.
	 */
	public String getDatabaseSchemas() throws LeSelectException{
		TreeSet<QualifiedName> set = new TreeSet<QualifiedName>();
		set.addAll(this.tables);
		MetadataSerializer mds = new MetadataSerializer(queryContext);
		return mds.getDocument(set);		
	}

	/**
	 * Tables are first grouped by catalog, so A.x, A.y and B.z give a set {A.x, A.y} and a set
	 * {B.z}. Each set then gets its own document from a fresh serializer.
	 */
	public Map<String, String> getDatabaseSchema() throws LeSelectException{
		Map<String, String> map = new HashMap<String, String>();
		Map<String, TreeSet<QualifiedName>> tmp = new HashMap<String, TreeSet<QualifiedName>>();
		for (int i = 0; i < tables.size(); i++) {
			String catalogName = this.tables.get(i).getCatalog();
			if(!tmp.containsKey(catalogName)) {
				tmp.put(catalogName, new TreeSet<QualifiedName>());
			}			
			tmp.get(catalogName).add(tables.get(i));
		}
		for(Map.Entry<String, TreeSet<QualifiedName>> entry: tmp.entrySet() ) {
			MetadataSerializer mds = new MetadataSerializer(queryContext);
			map.put(entry.getKey(), mds.getDocument(entry.getValue()));
		}		
		return map;		
	}

	/**
	 * Same sorted, de-duplicated table set as getDatabaseSchemas, serialized as statistics instead
	 * of metadata.
	 */
	public String getTableStatistics() throws LeSelectException{
		TreeSet<QualifiedName> set = new TreeSet<QualifiedName>();
		set.addAll(this.tables);
		StatisticsSerializer ss = new StatisticsSerializer(queryContext);
		return ss.getDocument(set);		
	}

	/**
	 * The serializer uses the connection's locale. The cast requires the metadata manager to
	 * return a CapabilitiesImpl; any other class fails with ClassCastException.
	 */
	public Map<String, String> getDetailedCapabilities() throws LeSelectException {
		HashMap<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < tables.size(); i++) {
			String catalogName = this.tables.get(i).getCatalog();
			if (!map.containsKey(catalogName)) {
				WrapperSession wrapperSession = queryContext.getQuerySession().getWrapperSession(new WrapperReference(catalogName));
				CapabilitiesSerializer cs = new CapabilitiesSerializer(true, queryContext.getConnectionContext().getLocale());
				CapabilitiesImpl caps = (CapabilitiesImpl) MetaDataManager.getInstance().getDatabaseMetaDataManager().getCapabilities(wrapperSession);
				map.put(catalogName, cs.serialize(caps, 0));
			}
		}
		return map;
	}

}
