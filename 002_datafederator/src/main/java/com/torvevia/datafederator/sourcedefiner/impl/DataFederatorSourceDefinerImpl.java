/*
 * Defines a data source as a configuration plus a sorted set of tables, turns it into a wrapper
 * definition through the subclass's createWDFile, and sends create, alter and drop connector
 * commands to a query server. One of the open methods must run first: it picks the command
 * executor and resets the configuration properties; in factory mode the connection is fetched
 * lazily on first use. Definitions round-trip as XML, where exportDefinition writes a SOURCE
 * element with CONFIGURATION and TABLES children and importDefinition clears the state and reads
 * that structure back. close clears the state, drops the connector named by the wrapper address if
 * one was created, closes the connection and marks the definer closed.
 */
package com.torvevia.datafederator.sourcedefiner.impl;

import com.torvevia.datafederator.designer.old.xml.InfoNode;
import com.torvevia.datafederator.designer.old.xml.InfoNodeEnumeration;
import com.torvevia.datafederator.designer.old.xml.SimpleDocumentFactory;
import com.torvevia.datafederator.designer.old.xml.XMLParser;
import com.torvevia.datafederator.sourcedefiner.Configuration;
import com.torvevia.datafederator.sourcedefiner.ConfigurationException;
import com.torvevia.datafederator.sourcedefiner.DataFederatorSourceDefiner;
import com.torvevia.datafederator.sourcedefiner.DataFederatorSourceDefinerException;
import com.torvevia.datafederator.sourcedefiner.ParsingConfigurationException;
import com.torvevia.datafederator.sourcedefiner.SourceTypeDescriptor;
import com.torvevia.datafederator.sourcedefiner.Table;
import com.torvevia.datafederator.sourcedefiner.commandexecutor.CommandExecutorFactory;
import com.torvevia.datafederator.sourcedefiner.commandexecutor.ICommandExecutor;
import com.torvevia.datafederator.sourcedefiner.connection.ConnectionException;
import com.torvevia.datafederator.sourcedefiner.connection.QueryServerConnection;
import com.torvevia.datafederator.sourcedefiner.connection.QueryServerConnectionFactory;
import com.torvevia.datafederator.sourcedefiner.connection.Tuple;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public abstract class DataFederatorSourceDefinerImpl extends
		AbstractExportableImportableImpl implements DataFederatorSourceDefiner,
		WDDeployer {

	/**
	 * Prefix of the temporary connector name; getWrapperAddress appends the current millisecond
	 * count to it.
	 */
	private static final String SCHEMA = "testSourceConnection";

	private Set<SourceTypeDescriptor> srcTypeDescriptor = new HashSet<SourceTypeDescriptor>();
	
	/**
	 * Kept in a TreeSet, so tables are ordered by TableImpl's natural ordering and exported in
	 * that order; a table that compares equal to one already present is not added again.
	 */
	private Set<TableImpl> tables = new TreeSet<TableImpl>();

	private ConfigurationImpl configuration;

	/**
	 * Null until open(QueryServerConnection) sets it or getQueryServerConnection fetches one from
	 * the factory.
	 */
	private QueryServerConnection con = null;

	private QueryServerConnectionFactory factory = null;

	private ICommandExecutor commandExecutor = null;

	/**
	 * Starts true; only the open methods set it to false.
	 */
	private boolean closed = true;

	/**
	 * Created once per instance by getWrapperAddress and reused by testConnection and close.
	 */
	private WrapperAddress wrapperAddress = null;

	protected DataFederatorSourceDefinerImpl(ConfigurationImpl configuration) {
		this.configuration = configuration;
	}

	public Configuration getConfiguration() {
		return this.configuration;
	}

	public SourceTypeDescriptor[] getSourceTypeDescriptors() {
		return srcTypeDescriptor.toArray(new SourceTypeDescriptor[0]);
	}

	protected Table[] getTables() {
		return tables.toArray(new Table[0]);
	}

	public boolean isCompleted() {
		return configuration.isCompleted();
	}

	public void open(QueryServerConnection con)
			throws DataFederatorSourceDefinerException {
		this.con = con;
		// The server version decides which command executor builds the connector commands.
		String version = this.con.getQueryServerVersion();
		commandExecutor = CommandExecutorFactory.getInstance()
				.createCommandExecutor(version);
		// Clearing and then re-initialising resets the configuration properties to their initial
		// values for a fresh session.
		this.configuration.clearConfigurationProperties();
		this.configuration.initConfigurationProperties();
		this.closed = false;
	}

	public void open(QueryServerConnectionFactory factory) {
		this.factory = factory;
		// Factory mode always uses the XI4 executor, and no connection is taken yet.
		commandExecutor = CommandExecutorFactory.getInstance()
				.createXI4CommandExecutor();
		this.configuration.clearConfigurationProperties();
		this.configuration.initConfigurationProperties();
		this.closed = false;
	}

	public void close() throws DataFederatorSourceDefinerException {
		tables.clear();
		configuration.clearConfigurationProperties();
		if (wrapperAddress != null) {
			undeploy(wrapperAddress.getConnectorName());
		}
		// Goes through getQueryServerConnection, so in factory mode a connection is fetched here
		// if none was taken before.
		this.getQueryServerConnection().close();
		// Resetting to null lets a later getQueryServerConnection fetch a fresh connection from
		// the factory.
		con = null;
		closed = true;
	}

	public void deploy(String wrapperAddress)
			throws DataFederatorSourceDefinerException {
		// A permanent deploy, so executeDeploy rejects an incomplete configuration.
		this.executeDeploy(wrapperAddress, false, null);
	}

	public void deploy(String wrapperAddress, Properties properties)
			throws DataFederatorSourceDefinerException {
		this.executeDeploy(wrapperAddress, false, properties);
	}

	public void undeploy(String connectorName) throws ConnectionException {
		String command = commandExecutor.dropConnectorCommand(connectorName);
		this.getQueryServerConnection().getQueryResult(command);
	}

	public void alterdeploy(String wrapperAddress)
			throws DataFederatorSourceDefinerException {
		this.alterdeploy(wrapperAddress, null);
	}

	public void alterdeploy(String connectorName, Properties properties)
			throws DataFederatorSourceDefinerException {
		// The same completeness check as a permanent deploy: the connector is redefined from the
		// generated wrapper definition only when every mandatory property is set.
		if (this.configuration.isCompleted() == false) {
			throw ConfigurationException
					.createConfigurationNotCompleted(configuration
							.getNotCompletedMandatoryProperties());
		} else {
			String wdConfiguration = this.createWDFile();
			wdConfiguration = convertWD(wdConfiguration);

			String alterConnectorCommand = commandExecutor
					.alterConnectorCommand(connectorName, wdConfiguration);
			this.getQueryServerConnection()
					.getQueryResult(alterConnectorCommand);
		}
	}

	public void alterConnectorName(String oldConnectorName,
			String newConnectorName)
			throws DataFederatorSourceDefinerException {
		String command = commandExecutor.alterConnectorNameCommand(
				oldConnectorName, newConnectorName);
		getQueryServerConnection().getQueryResult(command);
	}

	protected void executeDeploy(String wrapperAddress, boolean isTemporary,
			Properties properties) throws DataFederatorSourceDefinerException {
		// A temporary deploy skips the completeness check, while a permanent one throws with the
		// list of missing mandatory properties.
		if (isTemporary || (this.configuration.isCompleted())) {

			String wdConfiguration = this.createWDFile();
			wdConfiguration = convertWD(wdConfiguration);
			this.deploy(wrapperAddress, wdConfiguration, isTemporary,
					properties);
		} else {
			throw ConfigurationException
					.createConfigurationNotCompleted(configuration
							.getNotCompletedMandatoryProperties());
		}
	}

	public void deploy(String connectorName, String wdConfiguration,
			boolean isTemporary, Properties properties) throws ConnectionException {
		String createConnectorCommand = commandExecutor
				.createConnectorCommand(connectorName, wdConfiguration,
						isTemporary, properties);
		this.getQueryServerConnection().getQueryResult(createConnectorCommand);
	}

	/**
	 * removes the line breaks (\n and \r) and doubles the single quotes
	 */
	private String convertWD(String wdConfiguration) {
		// The result is embedded in a single-quoted command literal. For example "a\r\nb's"
		// becomes "ab''s".
		String convertedWD = wdConfiguration.replaceAll("\n", "");
		convertedWD = convertedWD.replaceAll("\r", "");
		convertedWD = convertedWD.replaceAll("'", "''");
		return convertedWD;
	}

	protected abstract String createWDFile()
			throws DataFederatorSourceDefinerException;

	protected void exportToDom(Document doc, Element element) {
		// The given element becomes the document root, so this is meant to be called on an empty
		// document.
		doc.appendChild(element);
		// showAllTables is always written as "true", and implementationClassName records the
		// concrete subclass.
		element.setAttribute("showAllTables", String.valueOf(true));
		String implClass = this.getClass().getCanonicalName();
		element.setAttribute("implementationClassName", implClass);

		Element config = doc.createElement("CONFIGURATION");
		this.configuration.exportToDom(doc, config);
		element.appendChild(config);

		Element listOfTables = doc.createElement("TABLES");
		element.appendChild(listOfTables);
		for (TableImpl tabImpl : tables) {
			Element table = doc.createElement("TABLE");
			tabImpl.exportToDom(doc, table);
			listOfTables.appendChild(table);
		}
	}

	protected abstract TableImpl createNewTable();

	protected void importInfoNode(InfoNode info) {
		// Only the first CONFIGURATION and the first TABLES element are read, and later ones are
		// ignored.
		InfoNodeEnumeration configEnum = info.getElements("CONFIGURATION");
		if (configEnum.hasMoreElements()) {
			InfoNode configInfo = configEnum.nextElement();
			if (this.configuration != null)
				this.configuration.importInfoNode(configInfo);
		}

		InfoNodeEnumeration lotEnum = info.getElements("TABLES");
		if (lotEnum.hasMoreElements()) {
			InfoNode lotInfo = lotEnum.nextElement();
			InfoNodeEnumeration ts = lotInfo.getElements("TABLE");
			while (ts.hasMoreElements()) {
				InfoNode tableInfo = ts.nextElement();
				// Each TABLE element produces a fresh subclass table that is added to the existing
				// set; the set is not cleared here, so importDefinition clears it beforehand.
				TableImpl t = createNewTable();
				t.importInfoNode(tableInfo);
				tables.add(t);
			}
		}
	}

	public String testConnection()
			throws DataFederatorSourceDefinerException {

		String pingInfo = testSourceConnection();

		// Drop connector testSourceConnectionTime
		undeploy(getWrapperAddress().getConnectorName());

		return pingInfo;
	}

	protected abstract String testSourceConnection()
			throws DataFederatorSourceDefinerException;

	protected QueryServerConnection getQueryServerConnection()
			throws ConnectionException {
		// Lazy fetch: in factory mode the first caller triggers the connection, and later calls
		// reuse it until close.
		if (con == null) {
			con = factory.getQueryServerConnection();
		}
		return con;
	}

	public boolean isClosed() {
		return closed;
	}

	protected void clearTables() {
		tables.clear();
	}

	protected void addTable(TableImpl table) {
		tables.add(table);
	}

	protected WrapperAddress getWrapperAddress() {
		if (wrapperAddress == null) {
			// The name is SCHEMA followed by the millisecond count at first use, and it stays
			// fixed for this instance.
			wrapperAddress = new XI4ConnectorName(SCHEMA
					+ System.currentTimeMillis());
		}
		return wrapperAddress;
	}

	private void importXMLDefinition(InputStream input)
			throws ParsingConfigurationException {

		try {
			// SAX and IO failures are wrapped in ParsingConfigurationException, so callers see one
			// exception type.
			XMLParser parser = new XMLParser();
			InfoNode info = parser.parse(input);
			importInfoNode(info);
		} catch (SAXException e) {
			throw ParsingConfigurationException
					.createConfigurationException(e);
		} catch (IOException e) {
			throw ParsingConfigurationException
					.createConfigurationException(e);
		}
	}

	public void importDefinition(InputStream input)
			throws DataFederatorSourceDefinerException {
		// Clearing first keeps imported tables from mixing with tables already held.
		clearDefiner();
		importXMLDefinition(input);
	}

	protected void clearDefiner() {
		this.configuration.clearConfigurationProperties();
		this.configuration.initConfigurationProperties();
		this.tables.clear();
	}

	public void exportDefinition(OutputStream output) {
		
		Document doc = null;
		try {
			doc = SimpleDocumentFactory.newDocument();
		} catch (ParserConfigurationException e) {			
			// exportDefinition declares no checked exceptions, so XML setup and transform failures
			// are rethrown unchecked.
			throw new RuntimeException(e);
		}		
		// exportToDom appends this SOURCE element as the document root before filling it in.
		this.exportToDom(doc, doc.createElement("SOURCE"));

		try {
			Source source = new DOMSource(doc);
			Result result = new StreamResult(output);
			TransformerFactory factory = TransformerFactory.newInstance();
			Transformer transformer = factory.newTransformer();
			// Writes indented UTF-8 to the caller's stream, which is not closed here.
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.transform(source, result);
		} catch (TransformerConfigurationException e) {
			throw new RuntimeException(e);
		} catch (TransformerException e) {
			throw new RuntimeException(e);
		}
	}

	protected List<Tuple> executeConnectorCommandQuery(String[] params)
			throws ConnectionException {
		String query = getConnectorCommandQuery(params);
		// Sends the CALL statement built below and returns its result rows.
		List<Tuple> tuples = getQueryServerConnection().getQueryResult(query)
				.getResults();
		return tuples;
	}

	private String getConnectorCommandQuery(String[] params) {
		// Each parameter is quoted with its single quotes doubled and joined with commas. For
		// example {"a", "it's"} gives CALL executeConnectorCommand 'a', 'it''s', and an empty
		// array gives CALL executeConnectorCommand with no arguments.
		StringBuffer ret = new StringBuffer("CALL ");
		ret.append("executeConnectorCommand");
		for (int i = 0; i < params.length; i++) {
			ret.append(" '")
					.append(params[i].replaceAll("'", "''"))
					.append("'");
			if (i < params.length - 1)
				ret.append(",");
		}
		return ret.toString();
	}

	/**
	 * Null until one of the open methods has run.
	 */
	protected ICommandExecutor getCommandExecutor() {
		return commandExecutor;
	}

}
