/*
 * Turns connection settings into the XML wrapper definition for the connection server's CSWrapper
 * connector, and checks them against the network layers and databases the server reports. The
 * supported pairs are fetched on first need by calling getConnectorInfo through the query server
 * connection and parsing the XML reply with ConnectorInfoHandler. The resulting map is then kept
 * for the builder's lifetime. setParameters must succeed before getConnectorConfiguration, which
 * otherwise throws. A setParameters call that fails the support check puts the builder back in the
 * unconfigured state.
 */
package com.torvevia.datafederator.sourcedefiner.definers.csbased.impl;

import com.torvevia.datafederator.sourcedefiner.connection.ConnectionException;
import com.torvevia.datafederator.sourcedefiner.connection.QueryResult;
import com.torvevia.datafederator.sourcedefiner.connection.QueryServerConnection;
import com.torvevia.datafederator.sourcedefiner.connection.Tuple;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

 class ConnectionServerConfigurationBuilder {
    //inner state flags
    private static final int STATE_UNCONFIGURED = 0; 

    /**
     * The builder starts unconfigured, and only a setParameters call that passes the support check
     * sets this state.
     */
    private static final int STATE_CONFIGURED = 1;

    private static final String ATT_NETWORK_LAYER = "networkLayer"; //$NON-NLS-1$

    private static final String ATT_DBMS = "dbms"; //$NON-NLS-1$
    
    /**
     * Connector name used both as the argument of the getConnectorInfo call and as the WrapperName
     * of the generated definition.
     */
    private static final String CONNECTOR_WRAPPER_FACTORY = "CSWrapper"; //$NON-NLS-1$
    
    //connector parameters
    private String networkLayer;
    /**
     * These hold the values from the most recent setParameters call, and getConnectorConfiguration
     * writes them out.
     */
    private String database;
    private String connectString;
    private String paramString;
    
    //current state of the builder
    private int state = STATE_UNCONFIGURED;

    //list of the network layers and database supported by the connection server
    private Map<String, List<String>> connectivities = null;
    
    private QueryServerConnection con;
    
    ConnectionServerConfigurationBuilder(QueryServerConnection con) throws ConnectorConfigurationException {
        this.con = con;
    }
    
    void setParameters(String networkLayer, String database, 
            String connectString, String paramString) throws ConnectorConfigurationException, ConnectionException {
        this.networkLayer = networkLayer;
        this.database = database;
        this.connectString = connectString;
        this.paramString = paramString;
        
        // paramString is not checked here. A missing network layer, database or connect string
        // throws before any server query is made.
        if ((networkLayer == null) || (database == null) || connectString == null ) {
            throw ConnectorConfigurationException.createConnectionParametersNotSet();
        }
        //retrieve the list of connectivities from the connection server if needed
        if (this.connectivities == null) {
            // The first call that needs the list costs one server round trip, and later calls
            // reuse the cached map.
            this.initConnectivityList();    
        }
        
        //test is the connectivity is supported
        if (!isConnectivitySupported(database, networkLayer) ) {
            this.state = STATE_UNCONFIGURED;
            throw ConnectorConfigurationException.createConfigurationNotSupported(networkLayer, database);
        }
        
        this.state = STATE_CONFIGURED;
    }
    
    
    /**
     * Flattens the map into one object per network layer and database pair. For {A=[X, Y], B=[Z]}
     * it returns three objects, in the map's iteration order.
     */
    ConnectionServerConnectivityImpl[] getConnectionServerConnectivities() throws ConnectionException {

        if (this.connectivities == null) {
            this.initConnectivityList();
        }
        
        List<ConnectionServerConnectivityImpl> cn = new ArrayList<ConnectionServerConnectivityImpl>();
        for (String networkLayer : this.connectivities.keySet()) {
            for (String database : this.connectivities.get(networkLayer))
            {
                cn.add(new ConnectionServerConnectivityImpl(database, networkLayer));
            }
        }
        return cn.toArray(new ConnectionServerConnectivityImpl[0]);    
        
    }

    
    boolean isConnectivitySupported(String dbms, String networkLayer) throws ConnectionException {
        if (this.connectivities == null) {
            this.initConnectivityList();    
        }
        
        // A network layer the server did not report gives false rather than an error.
        if ( this.connectivities.containsKey(networkLayer)) {
            return this.connectivities.get(networkLayer).contains(dbms);
        } else {
            return false;
        }
    }

    String getConnectorConfiguration() 
            throws ConnectorConfigurationException {
        // Refuses to build from parameters that a successful setParameters call has not checked.
        if (this.state == STATE_UNCONFIGURED) {
            throw ConnectorConfigurationException.createConnectionParametersNotSet();
        }
        
        //build the  wrapper definition as a XML file
        DocumentBuilderFactory dbfac = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder = null;
        
        try {
            docBuilder = dbfac.newDocumentBuilder();
            Document doc = docBuilder.newDocument();
            Element wrapper = doc.createElement("Wrapper"); //$NON-NLS-1$
            // The result is a Wrapper root with WrapperName CSWrapper, holding one Parameters
            // element that carries the networkLayer, dbms, connectString and paramString
            // attributes.
            wrapper.setAttribute("WrapperName", CONNECTOR_WRAPPER_FACTORY); //$NON-NLS-1$
            doc.appendChild(wrapper);
            
            Element parameters = doc.createElement("Parameters"); //$NON-NLS-1$
            parameters.setAttribute(ATT_NETWORK_LAYER, this.networkLayer);
            parameters.setAttribute(ATT_DBMS, this.database);
            parameters.setAttribute("connectString", this.connectString); //$NON-NLS-1$
            parameters.setAttribute("paramString", this.paramString); //$NON-NLS-1$
            wrapper.appendChild(parameters);
            
            
            TransformerFactory transfac = TransformerFactory.newInstance();
            Transformer trans = null;
            trans = transfac.newTransformer();
            // The output has no XML declaration, is indented, and carries a DOCTYPE whose system
            // identifier names the CS wrapper DTD.
            trans.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes"); //$NON-NLS-1$
            trans.setOutputProperty(OutputKeys.INDENT, "yes"); //$NON-NLS-1$
            trans.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, "leselect:dtd/cs_wrapper.dtd"); //$NON-NLS-1$
            StringWriter sw = new StringWriter();
            StreamResult result = new StreamResult(sw);
            DOMSource source = new DOMSource(doc);
            trans.transform(source, result);
            return sw.toString();

        } catch (ParserConfigurationException ex) {
            // All three XML failures are reported the same way, keeping only the underlying
            // message as the reason.
            throw ConnectorConfigurationException.createCannotBuildWrapperDefinition(ex.getMessage());
        } catch (TransformerConfigurationException ex) {
            throw ConnectorConfigurationException.createCannotBuildWrapperDefinition(ex.getMessage());
        } catch (TransformerException ex) {
            throw ConnectorConfigurationException.createCannotBuildWrapperDefinition(ex.getMessage());
        }
    }

           
    private void initConnectivityList() throws  ConnectionException {
        QueryResult results = this.con.getQueryResult(createGetConnectorInfoCommand());
        // The procedure's reply is read as one XML string from the first column of the first row.
        String connectorInfo = (String) results.getResults().get(0).getValue(0);
        this.parseConnectorInfo(connectorInfo);
    }
   

    
    /**
     * Builds the statement CALL getConnectorInfo('CSWrapper').
     */
    private String createGetConnectorInfoCommand() {
        StringBuffer query = new StringBuffer();
        query.append("CALL getConnectorInfo('"); //$NON-NLS-1$
        query.append(CONNECTOR_WRAPPER_FACTORY);
        query.append("')");     //$NON-NLS-1$
       
        return query.toString();
    }
    
  
    //Fill the inner list of connectivities
    //parse result of the getConnectorInfo procedure
    private void parseConnectorInfo(String connectorInfo) {
        // A fresh handler is used for each parse, so the resulting map holds only the pairs from
        // this reply.
        ConnectorInfoHandler handler = new ConnectorInfoHandler();
        StringReader reader = new StringReader(connectorInfo);
        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // do not resolve external entities or DTDs
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
            // With the setting above, external entities and external DTD loading are switched off,
            // so the reply is parsed from the string alone. A feature the parser does not
            // recognise makes setFeature throw, and that exception is caught below.
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
            spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
            SAXParser parser = spf.newSAXParser();
            parser.parse(new InputSource(reader), handler);
            // The field is assigned only after a successful parse, so on failure it stays null and
            // the next call queries the server again.
            this.connectivities = handler.getConnectivities();
        } catch (ParserConfigurationException e) {
            // Parse and configuration errors surface as unchecked exceptions, since the callers
            // declare only ConnectionException.
            throw new RuntimeException(e);
        } catch (SAXException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
