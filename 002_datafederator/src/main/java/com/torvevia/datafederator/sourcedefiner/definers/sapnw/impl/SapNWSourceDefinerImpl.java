/*
 * Specialises the generic federator source definer for SAP NetWeaver sources by plugging in a
 * SapNW configuration, table type and XSL-based WD file generation. The metadata calls (fact table
 * listing, fact table metadata, info provider type, connection test) all follow the same order:
 * undeploy the connector, deploy the current configuration, then send a text command through
 * executeConnectorCommandQuery and read the first column of the first returned row. Fact table
 * lookups deploy with a placeholder fact table name and with the factTableXml and skipExportTables
 * properties temporarily overridden; those values are restored in finally blocks.
 */
package com.torvevia.datafederator.sourcedefiner.definers.sapnw.impl;

import com.torvevia.datafederator.designer.old.xml.SimpleDocumentFactory;
import com.torvevia.datafederator.sourcedefiner.CheckerException;
import com.torvevia.datafederator.sourcedefiner.DataFederatorSourceDefinerException;
import com.torvevia.datafederator.sourcedefiner.ParsingException;
import com.torvevia.datafederator.sourcedefiner.connection.ConnectionException;
import com.torvevia.datafederator.sourcedefiner.connection.QueryResult;
import com.torvevia.datafederator.sourcedefiner.connection.Tuple;
import com.torvevia.datafederator.sourcedefiner.definers.sapnw.FactTable;
import com.torvevia.datafederator.sourcedefiner.definers.sapnw.SapNWConfiguration;
import com.torvevia.datafederator.sourcedefiner.definers.sapnw.SapNWSourceDefiner;
import com.torvevia.datafederator.sourcedefiner.impl.ConfigurationPropertyImpl;
import com.torvevia.datafederator.sourcedefiner.impl.DataFederatorSourceDefinerImpl;
import com.torvevia.datafederator.sourcedefiner.impl.SourceDefinerStateAspect;
import com.torvevia.datafederator.sourcedefiner.impl.TableImpl;
import com.torvevia.datafederator.sourcedefiner.impl.WDCreatorService;
import com.torvevia.datafederator.sourcedefiner.impl.WDCreatorServiceImpl;

import java.io.IOException;
import java.io.StringReader;
import java.text.MessageFormat;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/** Specific SAP/NetWeaver source definition methods.
 *
 * @see DataFederatorSourceDefinerImpl
 */
public class SapNWSourceDefinerImpl extends DataFederatorSourceDefinerImpl implements SapNWSourceDefiner {
    /** XSL used to create the WD file. */
    private static final String WD_XSL_PATH = "com/torvevia/datafederator/sourcedefiner/definers/sapnw/wd.xsl";

    /** Constructor.
     * @see DataFederatorSourceDefinerImpl
     */
    public SapNWSourceDefinerImpl() {
        // The SapNW configuration is handed to the superclass here, which is what lets
        // getConfiguration and the private helpers cast it back.
        super(new SapNWConfigurationImpl());
    }

    /** @see SourceDefiner#getConfiguration */
    public SapNWConfiguration getConfiguration() {
        // The cast holds only while the superclass returns the configuration object supplied by
        // the constructor.
        return (SapNWConfiguration)super.getConfiguration();
    }

    /** @see DataFederatorSourceDefinerImpl#createNewTable */
    protected TableImpl createNewTable() {
        // Factory hook: tables the superclass creates become SapNW tables, which in turn create
        // SapNW columns.
        return new SapNWTableImpl();
    }

    /** @see DataFederatorSourceDefinerImpl#createWDFile */
    protected String createWDFile() throws ParsingException {
        Document doc = null;
        try {
            doc = SimpleDocumentFactory.newDocument();
        } catch (ParserConfigurationException e) {
            throw ParsingException.createParsingException(e);
        }
        // The configuration is exported under a SOURCE element, and the DOM is then turned into WD
        // text by the XSL at WD_XSL_PATH with DOCTYPE_SYSTEM as its system doctype.
        Element root = doc.createElement("SOURCE");
        exportToDom(doc, root);
        WDCreatorService wdCreator = WDCreatorServiceImpl.getInstance();
        String content = wdCreator.createWD(doc, WD_XSL_PATH, DOCTYPE_SYSTEM);
        return content;
    }

    /** @see DataFederatorSourceDefinerImpl#testSourceConnection */
    protected String testSourceConnection() throws DataFederatorSourceDefinerException {
        // The connector is redeployed first so the ping runs against the configuration as it is
        // now, not as last deployed.
        String connectorName = getWrapperAddress().getConnectorName();
        // Deploy the source
        undeploy(connectorName);
        executeDeploy(connectorName, true, null/*monitor*/);
        // Ping the source
        final String pingCommand = getCommandExecutor().pingInfoCommand(connectorName);
        final QueryResult result = getQueryServerConnection().getQueryResult(pingCommand);
        // The ping answer is taken from the first column of the first result row.
        final String pingInfo = (String)result.getResults().get(0).getValue(0);
        return pingInfo;
    }


    //----------------------------------------
    // SapNW specific methods

    /** Command to get fact tables from SapNW. */
    private static final String COMMAND_GET_FACTTABLES = "GET_POTENTIAL_TABLES";
	public void setGatewayParametersFromSapNw() throws DataFederatorSourceDefinerException {

	}

    /** @see SapNWSourceDefiner#getFactTablesFromSapNw */
    public FactTable[] getFactTablesFromSapNw() throws DataFederatorSourceDefinerException {
        // The cast relies on the constructor having supplied a SapNWConfigurationImpl.
        SapNWConfigurationImpl config = (SapNWConfigurationImpl)getConfiguration();
        // We deploy the configuration with a fake FactTable then we ask
        // SAPNW for all the available FT through a connector query.
        final List<FactTable> factTables = getFactTables(config);
        // getFactTables returns null when the connector sends no rows or no columns, and then an
        // empty array is returned.
        return factTables == null ? new FactTable[0] : factTables.toArray(new FactTable[0]);
    }


    /**
     * Deploys even when no fact table has been chosen yet, which is the state the user is in
     * before picking one from the list.
     */
    private void deployConfigurationWithFakeFactTable(final boolean skipExportFactTableXml, final SapNWConfigurationImpl config)
            throws DataFederatorSourceDefinerException {
        // set a FactTable name if none is set:
        boolean changedFactTable = false;
        String initialFactTable = config.getFactTableName();
        // Both null and the empty string count as unset, and in either case a placeholder name is
        // deployed.
        if (initialFactTable == null || "".equals(initialFactTable)) {
            changedFactTable = true;
            config.setFactTableName("FAKE_VALUE");
        }
        try {
            // The finally block puts back the original name even when the deploy throws, so the
            // placeholder never stays in the user's configuration.
            deployConfiguration(skipExportFactTableXml, config);
        } finally {
            // restore initial value
            if (changedFactTable) {
                config.setFactTableName(initialFactTable);
            }
        }
    }
    /** Deploys the current configuration.
     *
     * @param skipExportFactTableXml if true, the content of
     * &quot;factTableXml&quot; property is saved, then cleared before the
     * deploy and finally restored after the deploy.
     * @param config the configuration to deploy
     */
    private void deployConfiguration(final boolean skipExportFactTableXml, final SapNWConfigurationImpl config)
            throws ConnectionException, DataFederatorSourceDefinerException {
        // The factTableXml value is saved before it is cleared, so that the finally block can
        // restore it after the deploy.
        String oldFactTableXml = null;
        if (skipExportFactTableXml) {
            oldFactTableXml = getFactTableXml(config);
            config.setProperty("factTableXml", null);
        }

        // skip export tables:
        config.setProperty("skipExportTables", "true");

        // Deploy the source
        try {
            final String connectorName = getWrapperAddress().getConnectorName();
            undeploy(connectorName);
            executeDeploy(connectorName, true, null/*monitor*/);
        } finally {
            // restore saved values:
            if (skipExportFactTableXml) {
                config.setProperty("factTableXml", oldFactTableXml);
            }
            // This is reset to "false" rather than to the value it held before the call.
            config.setProperty("skipExportTables", "false");
        }
    }
    /** Returns the saved value for the factTableXml property or null. */
    private String getFactTableXml(final SapNWConfigurationImpl config) {
        String ret = null;
        // Returns null when the property is absent as well as when its value is null.
        final ConfigurationPropertyImpl property = config.getConfigurationPropertyImpl("factTableXml");
        if (property != null) {
            ret = property.getValue();
        }
        return ret;
    }

    /** Returns the list of FactTables. */
    private List<FactTable> getFactTables(final SapNWConfigurationImpl config)
            throws DataFederatorSourceDefinerException {
        List<FactTable> returnValue = null;
        // We deploy the configuration with a fake FactTable then we ask SAPNW for all the available FT
        deployConfigurationWithFakeFactTable(true, config);
        // The command runs on the connector just deployed, so it must follow the deploy above.
        String[] params = {getWrapperAddress().getConnectorName(), COMMAND_GET_FACTTABLES};
        List<Tuple> tuples = executeConnectorCommandQuery(params);
        if (tuples != null && tuples.size() >= 1) {
            Tuple tuple = tuples.get(0);
            // Only the first column of the first row is used; it is expected to hold the whole
            // fact table list as one XML string.
            if (tuple.getNbColumns() > 0) {
                String factTablesXml = (String)tuple.getValue(0);
                StringReader reader = new StringReader(factTablesXml);
                FactTablesHandler handler = new FactTablesHandler();
                try {
                    InputSource inputSource = new InputSource(reader);
                    SAXParserFactory factory = SAXParserFactory.newInstance();
                    // do not resolve external entities
                    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    SAXParser parser = factory.newSAXParser();
                    parser.parse(inputSource, handler);
                    returnValue = handler.getFactTables();
                } catch (ParserConfigurationException e) {
                    // Parser failures are rethrown unchecked instead of as
                    // DataFederatorSourceDefinerException.
                    throw new RuntimeException(e);
                } catch (SAXException e) {
                    throw new RuntimeException(e);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                } finally {
                    if (reader != null) {
                        reader.close();
                    }
                }
            }
        }
        return returnValue;
    }

    //----------------------------------------

    /** Command to get dependent tables. */
    private static final String COMMAND_GET_FACTTABLE = "GET_CUBE_METADATA {0} {1} {2}";
    
    /**
     * System identifier passed to the WD creator in createWDFile.
     */
    private static final String DOCTYPE_SYSTEM = "leselect:dtd/sapnwbi_wrapper.dtd";

    /** @see SapNWSourceDefiner#refreshDependentTables */
    public void refreshDependentTables() throws DataFederatorSourceDefinerException {
        SapNWConfigurationImpl config = (SapNWConfigurationImpl)getConfiguration();
        // Refreshing means redeploying and then fetching the chosen fact table's metadata into the
        // configuration.
        selectFactTable(config);
    }
    private void selectFactTable(final SapNWConfigurationImpl config)
            throws DataFederatorSourceDefinerException {
        deployConfigurationWithFakeFactTable(true, config);
        setFactTableXmlFromServer(config);
    }
    /** Save in the factTableXml property of the configuration, the Fact Table content. */
    private void setFactTableXmlFromServer(final SapNWConfigurationImpl config)
            throws ConnectionException, SapNWException, CheckerException {
        // For example, fact table SALES with reference date columns exposed and a maximum path
        // length of 3 gives the command "GET_CUBE_METADATA SALES true 3".
        String command = MessageFormat.format(COMMAND_GET_FACTTABLE, config.getFactTableName(),
                Boolean.valueOf(config.isExposeRefDateCols()), config.getMaxPathLength());
        String[] params = {getWrapperAddress().getConnectorName(), command};
        List<Tuple> tuples = executeConnectorCommandQuery(params);
        // When no row comes back, the property keeps its previous value and no error is raised;
        // only a row without columns is treated as an error.
        if (tuples != null && tuples.size() >= 1) {
            Tuple tuple = tuples.get(0);
            if (tuple.getNbColumns() > 0) {
                String factTableXml = (String)tuple.getValue(0);
                // Storing the XML here is what later flows into the DOM export and the WD file.
                config.setProperty("factTableXml", factTableXml);
            } else {
                throw SapNWException.createFactTableEmptyErrorException();
            }
        }
    }


    //----------------------------------------

    /** Command to get the info provider type from SapNW. */
    private static final String GET_INFO_PROVIDER_TYPES = "GET_INFO_PROVIDER_TYPES";

    /** @see SapNWSourceDefiner#getInfoProviderType() */
    public String getInfoProviderType() throws DataFederatorSourceDefinerException {
        final String connectorName = getWrapperAddress().getConnectorName();
        // Deploy the source
        undeploy(connectorName);
        // As with the other commands, the source is redeployed before being queried.
        executeDeploy(connectorName, true, null/*monitor*/);
        final String[] params = {connectorName, GET_INFO_PROVIDER_TYPES};
        final List tuples = executeConnectorCommandQuery(params);
        String ret = null;
        if (tuples != null && tuples.size() >= 1) {
            final Tuple tuple = (Tuple)tuples.get(0);
            // The first column of the first row is returned, and null is returned when the query
            // yields no rows.
            ret = (String)tuple.getValue(0);
        }
        return ret;
    }
}
