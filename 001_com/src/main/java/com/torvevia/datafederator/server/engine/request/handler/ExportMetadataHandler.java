/*
 * Builds a diagnostic zip archive from the query text of the request, for admin connections only.
 * executeInternal opens the archive through createZipFile and then adds entries one by one through
 * putZipEntry. The entries hold per-catalog schema, capability, property, function and ping data
 * taken from a QueryEnvironment, plus server parameters, table statistics, monitoring output, an
 * explain plan, an operator tree and session settings. The explain and operator-tree steps run
 * nested request handlers, which are kept in fields so that cancelInternal and closeInternal can
 * close them. The archive stream is shared state, so createZipFile must run before any putZipEntry
 * call. The stream is closed in a finally block, and the result holds one row naming the archive.
 */
package com.torvevia.datafederator.server.engine.request.handler;

import com.torvevia.datafederator.common.MessageHelper;
import com.torvevia.datafederator.common.api.LSResultSet;
import com.torvevia.datafederator.common.i18n.LocaleHelper;
import com.torvevia.datafederator.server.core.SessionParameterName;
import com.torvevia.datafederator.server.engine.QueryEngine;
import com.torvevia.datafederator.server.engine.QueryEngineExceptionHelper;
import com.torvevia.datafederator.server.engine.QueryEngineInstallParameters;
import com.torvevia.datafederator.server.engine.commands.MutableResultSet;
import com.torvevia.datafederator.server.engine.request.RequestHandler;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.monitoring.Serializer;
import com.torvevia.datafederator.server.params.SystemParameters;
import com.torvevia.datafederator.spi.wrapper.WrapperPropertyInfo;
import com.sap.tracelog.TraceLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ExportMetadataHandler extends AbstractDefaultHandler {

	/**
	 * The export is written as export_&lt;datetime&gt;.zip into the working directory.
	 * It contains among others these files:
	 * = &lt;catalog name&gt;_metadata.xml
	 * = catalogs.xml
	 * = nativeQuerySchemas.xml
	 * = &lt;catalog name&gt;.xml
	 * = &lt;catalog name&gt;_all_capabilities.xml
	 * = &lt;catalog name&gt;_properties.txt
	 * = &lt;catalog name&gt;_functions.txt
	 * = &lt;catalog name&gt;_ping_info.xml
	 * = server.properties
	 * = query.sql
	 * = statistics.xml
	 */
	RequestHandler explainRequest = null;
	/**
	 * Handler for the operator-tree request; it stays null until that step starts and is set back
	 * to null once closed.
	 */
	RequestHandler optreeRequest = null;
	/**
	 * Message key looked up through MessageHelper in the connection's locale to build the success
	 * text of the result row.
	 */
	private static final String SUCCESS = "LABEL_SUCCESS";
	/**
	 * Set by createZipFile; its absolute path is reported in the result row.
	 */
	private File zipFile;
	/**
	 * Every entry is written to this stream; it is null until createZipFile opens it, which the
	 * finally block in executeInternal checks before closing.
	 */
	private ZipOutputStream zip;

	public ExportMetadataHandler() {
		super();
	}

	@Override
	protected void cancelInternal() throws LeSelectException {
		// Nulling each field after closing it makes a later cancel or close skip that handler
		// instead of closing it a second time.
		if (optreeRequest != null) {
			optreeRequest.close();
			optreeRequest = null;
		}
		if (explainRequest != null) {
			explainRequest.close();
			explainRequest = null;
		}
	}

	@Override
	protected void closeInternal() throws LeSelectException {
		// Same teardown as cancelInternal, so whichever of the two runs first releases the nested
		// handlers.
		if (optreeRequest != null) {
			optreeRequest.close();
			optreeRequest = null;
		}
		if (explainRequest != null) {
			explainRequest.close();
			explainRequest = null;
		}
	}

	@Override
	protected LSResultSet executeInternal() throws LeSelectException {
		// The check runs before createZipFile, so a refused request creates no file.
		if (!getQueryContext().getConnectionContext().isAdmin()) {
			throw RequestHandlerExceptionHelper.insufficientPrivilege(getRequest());
		}
		try {
			// Must come before every putZipEntry call, since they all write to the stream this
			// opens.
			createZipFile();
			String sql = getRequest().getQuery();
			putZipEntry("query.sql", sql);
			
			// Supplies the catalog-keyed maps used below; in each loop the map key becomes the
			// prefix of the entry name.
			QueryEnvironment env = new QueryEnvironment(getQueryContext(), getRequest().getQuery());

			// Content of each catalog schema
			Map<String, String> schemas = env.getDatabaseSchema();
			for (Map.Entry<String, String> entry : schemas.entrySet()) {
				putZipEntry(entry.getKey() + "_metadata.xml", entry.getValue());
			}

			// List of all catalogs
			putZipEntry("catalogs.xml", env.getDatabaseSchemas());

			// List of all native query schemas
			putZipEntry("nativeQuerySchemas.xml", env.getNativeQuerySchema());

			// Capabilities of connector for each catalog
			Map<String, String> capabilities = env.getCapabilities();
			for (Map.Entry<String, String> entry : capabilities.entrySet()) {
				putZipEntry(entry.getKey() + ".xml", entry.getValue());
			}

			// Detailed capabilities of connector for each catalog
			Map<String, String> cClasses = env.getDetailedCapabilities();
			for (Map.Entry<String, String> entry : cClasses.entrySet()) {
				putZipEntry(entry.getKey() + "_all_capabilities.xml", entry.getValue());
			}

			// Config parameters
			Map<String, WrapperPropertyInfo[]> properties = env.getProperties();
			// Extra properties of each catalog
			Map<String, String> extraProperties = env.getExtraProperties();
			// Each catalog gets two entries. The _properties.txt text starts with that catalog's
			// extra properties and then has one name|current|default line per property. The .rc
			// text keeps only name=current lines.
			for (Map.Entry<String, WrapperPropertyInfo[]> entry : properties.entrySet()) {
				StringBuilder sb = new StringBuilder();
				StringBuilder sbRc = new StringBuilder();
				sb.insert(0, extraProperties.get(entry.getKey()));
				for (WrapperPropertyInfo property : entry.getValue()) {
					// Null values are compared as empty strings. For example, current 10 with
					// default 5 adds the line name=10 to the .rc text, while null against an empty
					// default adds nothing.
					String currentValue = (property.getCurrentValue() != null) ? property.getCurrentValue() : "";
					String defaultValue = (property.getDefaultValue() != null) ? property.getDefaultValue() : "";
					// only values differing from the default go to the .rc file
					if(!currentValue.equals(defaultValue)){
						sbRc.append(property.getName() + '=' + currentValue
								+ System.getProperty("line.separator"));
					}
					sb.append(property.getName() + "|" + property.getCurrentValue()
							+ "|" + property.getDefaultValue()
							+ System.getProperty("line.separator"));
				}
				putZipEntry(entry.getKey() + "_properties.txt", sb.toString());
				putZipEntry(entry.getKey() + ".rc", sbRc.toString());
			}

			// Functions dictionary
			Map<String, SortedSet<String>> functions = env.getFunctions();
			for (Map.Entry<String, SortedSet<String>> entry : functions.entrySet()) {
				StringBuilder sb = new StringBuilder();
				// The sorted set is walked in its own order, one function name per line; inserting
				// at sb.length() appends.
				Iterator<String> itFunctions = entry.getValue().iterator();
				while (itFunctions.hasNext()) {
					String s = itFunctions.next()
							+ System.getProperty("line.separator");
					sb.insert(sb.length(), s);
				}
				putZipEntry(entry.getKey() + "_functions.txt", sb.toString());
			}

			// Ping 
			Map<String, QueryEnvironment.ConnectorInfo> connectorInfos = env.getConnectorInfo();
			for (Map.Entry<String, QueryEnvironment.ConnectorInfo> entry : connectorInfos.entrySet()) {
				// A catalog without ping info still gets an empty entry, so each key of the map
				// yields a _ping_info.xml file.
				if(entry.getValue().getPingInfo() != null){
					putZipEntry(entry.getKey() + "_ping_info" + ".xml",
							entry.getValue().getPingInfo());
				} else {
					putZipEntry(entry.getKey() + "_ping_info" + ".xml", "");
				}
			}
			
			// Server configuration parameters
			StringBuilder sb = new StringBuilder();
			Properties properties1 = SystemParameters.getInstance().toProperties();
			// sort the keys
			TreeMap<Object,Object> parameters = new TreeMap<Object,Object> ();
			for (Map.Entry<Object, Object> entry : properties1.entrySet()) {
				parameters.put(entry.getKey(),entry.getValue());
			}
			
			// Each line is the fixed server prefix plus the lower-cased key and its value. For
			// example, key MAX_ROWS with value 100 becomes
			// com.torvevia.datafederator.server.max_rows=100. Locale.ENGLISH keeps the
			// lower-casing independent of the default locale.
			for (Map.Entry<Object, Object> entry : parameters.entrySet()) { 
				sb.append("com.torvevia.datafederator.server.");
				sb.append(entry.getKey().toString().toLowerCase(Locale.ENGLISH));
				sb.append('=');
				sb.append(entry.getValue().toString());
				sb.append(System.getProperty("line.separator"));
			}
			putZipEntry("server.properties", sb.toString());

			// Statistics of each local table
			putZipEntry("statistics.xml", env.getTableStatistics());

			// Server monitoring
			Serializer s = new Serializer();
			putZipEntry("query-monitoring.log", s.serializeLocalServer());

			// Explain plan with trace
			try {
				// Runs on the same connection and observer. It is stored in a field so cancel or
				// close can release it while it runs, and a failure is caught below and written
				// into the entry so the export carries on.
				explainRequest = QueryEngine.getInstance().getRequestHandler(getQueryContext().getConnectionContext().getConnection(),
						"explain plan with trace for " + sql, getQueryContext().getObserver());
				MutableResultSet rs = (MutableResultSet) explainRequest.execute();
				// Only the first column of the first row is taken as the plan text.
				rs.next();
				putZipEntry("explain-plan.info", rs.getString(1));
			} catch (Exception e) {
				if(TraceLog.S.wouldTrace()){
					TraceLog.S("Error while exporting explain plain information");
				}
				putZipEntry("explain-plan.info", "Error:" + e);
			}

			// Optree from explain
			try {
				// Plan visibility is checked for this connection. Without it the entry holds a
				// denial text instead of failing the export.
				if (QueryEngine.getInstance().canShowPlan(getQueryContext().getConnectionContext())) {
					optreeRequest = QueryEngine.getInstance()
							.getRequestHandler(getQueryContext().getConnectionContext().getConnection(),
									"execute explain -o -R () " + sql, getQueryContext().getObserver());
					MutableResultSet rs = (MutableResultSet) optreeRequest.execute();
					rs.next();
					putZipEntry("optree.info", rs.getString(1));
				} else {
					if(TraceLog.S.wouldTrace()){
						TraceLog.S("Permission denied.");
					}
					putZipEntry("optree.info", "Permission denied.");
				}
			} catch (Exception e) {
				if(TraceLog.S.wouldTrace()){
					TraceLog.S("Error while exporting optree information");
				}
				putZipEntry("optree.info", "Error" + e);
			}

			Locale locale = getQueryContext().getConnectionContext().getLocale();
			Locale dataLocale = getQueryContext().getConnectionContext().getDataLocale();
			
			StringBuilder sb1 = new StringBuilder();
			
			// Only the six names handled in the switch produce name=value lines; any other value
			// of the enum matches no case and writes nothing.
			for (int i=0; i < SessionParameterName.values().length; i++ ){
				SessionParameterName paramName = SessionParameterName.values()[i];
				switch (paramName) {
				/* ignore to set up user / password */
				case CATALOG : {
					String catalog = getQueryContext().getConnectionContext().getCatalog();
					sb1.append(paramName.toString());
					sb1.append("=");
					sb1.append(catalog);
					sb1.append(System.getProperty("line.separator"));
					break;
				}
				case SCHEMA : {
					String schema = getQueryContext().getConnectionContext().getSchema();
					sb1.append(paramName.toString());
					sb1.append("=");
					sb1.append(schema);
					sb1.append(System.getProperty("line.separator"));
					break;
				}
				
				case COMP : {
					// Collations are written in the parameter form they report, not as object
					// text.
					String comp = getQueryContext().getConnectionContext().getCompCollation().getCollationParameter();
					sb1.append(paramName.toString());
					sb1.append("=");
					sb1.append(comp);
					sb1.append(System.getProperty("line.separator"));
					break;
				}
				
				case SORT : {
					String sort = getQueryContext().getConnectionContext().getSortCollation().getCollationParameter();
					sb1.append(paramName.toString());
					sb1.append("=");
					sb1.append(sort);
					sb1.append(System.getProperty("line.separator"));
					break;
				}
				case LOCALE : {
					// The UI locale and the data locale go through separate LocaleHelper
					// conversions.
					String localeCode = LocaleHelper.getLocaleCode(locale);
					sb1.append(paramName.toString());
					sb1.append("=");
					sb1.append(localeCode);
					sb1.append(System.getProperty("line.separator"));
					break;
				}
				case DATA_LOCALE : {
					String dataLocaleCode = LocaleHelper.getDataLocaleCode(dataLocale);
					sb1.append(paramName.toString());
					sb1.append("=");
					sb1.append(dataLocaleCode);
					sb1.append(System.getProperty("line.separator"));
					break;
				}
				
				}
			}
			
			putZipEntry("session.properties", sb1.toString());

			// The single row joins the localized success label with the archive path in square
			// brackets.
			MutableResultSet result = new MutableResultSet(getQueryContext(),
					"Result");
			result.append(MessageHelper.format(QueryEngineExceptionHelper.COMPONENT, getConnection().getLocale(), SUCCESS)
					+ ": [" + zipFile.getAbsolutePath() + "]");
			return result;
		}
		finally {
			// Closing in finally writes the zip's central directory even when a step threw. A
			// close failure is thrown as the request's exception, replacing any exception already
			// in flight.
			if (zip != null) {
				try {
					zip.close();
				} catch (IOException e) {
					throw RequestHandlerExceptionHelper.reportUnderlyingException(e);
				}
			}
		}
	}

	/**
	 * Writes the given content as an entry of the zip file
	 */
	private void putZipEntry(String name, String content)
			throws RequestHandlerException {
		// Each call writes one whole entry: it opens the entry, writes the content as UTF-8 bytes
		// and closes it. A name already used in the archive makes ZipOutputStream throw, which is
		// reported as the request's failure.
		ZipEntry entry = new ZipEntry(name);
		try {
			this.zip.putNextEntry(entry);
			byte[] bytes = content.getBytes("UTF-8");
			this.zip.write(bytes, 0, bytes.length);
			this.zip.closeEntry();
		} catch (IOException e) {
			throw RequestHandlerExceptionHelper.reportUnderlyingException(e);
		}
	}

	/**
	 * Creates the zip file and its outputstream
	 * 
	 * @throws LeSelectException
	 */
	private void createZipFile() throws LeSelectException {
		File workingDir = QueryEngineInstallParameters.getInstance().getWorkingDir();
		// The name is export_ followed by fourteen digits for year, month, day, hour, minute and
		// second, then .zip.
		String exportFileName = "export_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())+".zip";
		this.zipFile = new File(workingDir, exportFileName);
		FileOutputStream ostream;
		try {
			this.zipFile.createNewFile();
			ostream = null;
		} catch (IOException e) {
			throw RequestHandlerExceptionHelper.reportUnderlyingException(e);
		}
		// Create stream
		try {
			ostream = new FileOutputStream(this.zipFile);
		} catch (FileNotFoundException e) {
			throw RequestHandlerExceptionHelper.reportUnderlyingException(e);
		}
		this.zip = new ZipOutputStream(ostream);
		// DEFLATED entries, unlike STORED ones, need no size or CRC set before writing, which
		// putZipEntry relies on.
		this.zip.setLevel(Deflater.BEST_COMPRESSION);
		this.zip.setMethod(ZipOutputStream.DEFLATED);
	}

}
