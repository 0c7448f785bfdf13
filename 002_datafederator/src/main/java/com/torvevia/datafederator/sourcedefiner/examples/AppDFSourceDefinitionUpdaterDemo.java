package com.torvevia.datafederator.sourcedefiner.examples;

import com.torvevia.datafederator.sourcedefiner.DataFederatorSourceDefinerException;
import com.torvevia.datafederator.sourcedefiner.UpdatableConfigurationProperty;
import com.torvevia.datafederator.sourcedefiner.connection.QueryServerConnectionFactory;
import com.torvevia.datafederator.sourcedefiner.definers.csbased.CSBasedConfiguration;
import com.torvevia.datafederator.sourcedefiner.definers.csbased.CSBasedSourceDefiner;
import com.torvevia.datafederator.sourcedefiner.definers.csbased.CSBasedSourceDefinerFactory;
import com.torvevia.datafederator.sourcedefiner.updater.DFSourceDefinitionFactory;
import com.torvevia.datafederator.sourcedefiner.updater.DFSourceDefinitionUpdater;
import com.torvevia.datafederator.sourcedefiner.updater.OperationNotAllowedException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Locale;
import java.util.Properties;

/**
 * <p>
 * <code>AppDFSourceDefinitionUpdaterDemo</code> is a simple console sample
 * to use the Source Definition Updater API.
 * </p>
 * <p>
 * This sample does the following :
 * <ol>
 * <li>create a Source Definition Updater</li>
 * <li>initializ it with a valid query server url</li>
 * <li>iterate over all configurable properties, when we get OperationNotAllowed exception we catch it and display the message</li>
 * <li>export the virtual database definition (as xml)</li>
 * <li>alter connector configuration with previously defined configuration</li>
 * </ol>
 * 
 * </p>
 * 
 */
public class AppDFSourceDefinitionUpdaterDemo
{
    
    /**
     * This name is used both as the connector that is deployed in prepareQueryServer and as the
     * one the updater is initialized with, so the two must match.
     */
    private final static String CONNECTOR_NAME = "AppDFSourceDefinitionUpdaterDemo";
    
    // the following properties could be configured in Data Federator web admin later
    private final static String PROPERTIES = "enforceColumnSize=false;autoReconnect=true";
    
    /**
     * The host is appended straight after this prefix, so the prefix has to end with "//".
     */
    private final static String JDBC_LESELECT = "jdbc:leselect://"; // don't forget to terminate with slash 
    private final static String HOST = "localhost";
    private final static String PORT = "3055";
    private final static String USER_NAME = "sysadmin";
    private final static String PASSWORD = "sysadmin";


    /**
     * Exercise includes : <br>
     * <ul>
     * <li>prepare the query server</li>
     * <li>iterate over all configurable properties ( catch OperationNotAllowed exception )</li>
     * <li>export source definition</li>
     * <li>alter connector configuration</li>
     * <ul>
     * 
     * @param args unused.
     * @throws DataFederatorSourceDefinerException DF error exception
     * @throws IOException
     */
    public static void main ( String[] args ) throws DataFederatorSourceDefinerException, IOException
    {
        // Use for the example the Locale dev to have properties names in result
        Locale.setDefault(new Locale("dev"));

        // deploy the connector whose definition will be updated
        prepareQueryServer();
                                           
        // create the source definition updater
        DFSourceDefinitionUpdater updater = DFSourceDefinitionFactory.createDFSourceDefinitionUpdater();
        
        // The resource is looked up next to this class. If it is missing, null is passed to the
        // initializer.
        InputStream sourceDefinition = AppDFSourceDefinitionUpdaterDemo.class.getResourceAsStream("SAPNWSourceDefinition.xml");
        // Both calls below come before initialization, so they are expected to throw
        // OperationNotAllowedException and only print its message.
        try
        {
            // use of method getProperties before initialization of source definition updater will trigger an OperationNotAllowedException
            updater.getPropertiesToConfigure( null );                        
        }
        catch (OperationNotAllowedException onae)
        {
            // OperationNotAllowedException is expected
            System.err.println(onae.getMessage());
        }
        
        try
        {
            // use of method setProperty before initialization source definition updater will trigger an OperationNotAllowedException
            updater.setProperties( null);                        
        }
        catch (OperationNotAllowedException onae)
        {
            // OperationNotAllowedException is expected
            System.err.println(onae.getMessage());
        }
       
        // initialize the source definition updater with a source definition
        updater.initializeFromDFNativeDefinition( sourceDefinition, AppDFSourceDefinitionUpdaterDemo.CONNECTOR_NAME, getQueryServerConnectionFactoryJDBC() );
      
        // then display properties to configure and set their value until there is no more properties to configure
        Properties properties = new Properties();
        // This Properties object gathers every value sent so far and is passed on each round, so
        // the server sees the full set when it works out what still needs configuring.
        UpdatableConfigurationProperty[] props = updater.getPropertiesToConfigure( properties );
        
        // set some defaults default values
        Properties values = new Properties();
        // These keys replace the server's current value whenever the server offers a property with
        // the same name. Any other property keeps its current value.
        values.put("connectionMode", "direct");
        values.put("groupName", "groupNameValue");
        values.put("systemId", "systemIdValue");
        values.put("messagesServerName", "messagesServerNameValue");
        values.put("hostName", "sap-server.example");
        values.put("systemNumber", "00");
        
        int iteration = 0;
        // The loop relies on the server eventually returning an empty array. If it keeps offering
        // properties, the loop never ends.
        while (props.length > 0)
        {
            // display iteration number
            iteration++;
            System.out.println("\nIteration " + iteration + " (Availables properties to set)");
            
            // set the new value for the property
            Properties propToSet = new Properties();
            for (UpdatableConfigurationProperty prop : props)
            {
                String propertyName = prop.getName();
                String propertyCurrentValue = prop.getValue(); 
                if (values.get(propertyName) != null)
                {                    
                    propToSet.put(propertyName, values.get(propertyName));
                }
                else
                {
                    // default behavior is equivalent to the current value
                    propToSet.put(propertyName, propertyCurrentValue);
                }
                String propertyNewValue = propToSet.getProperty(propertyName);
                System.out.println("\tproperty.name=" + propertyName + ", property.currentvalue=" + propertyCurrentValue);
                // equals is called on the current value, so a property whose current value is null
                // would throw here.
                System.out.println("\t\t-> " + (!propertyCurrentValue.equals(propertyNewValue) ? "property.newvalue=" + propertyNewValue : "no changes"));
                System.out.println("\t\t-> " + getType(prop));
                properties.put(propertyName, propToSet.getProperty(propertyName));
            }
            
            // set the properties with user updated values
            // => will trigger the server to compute new values depending on previously set properties values
            updater.setProperties(propToSet);
            
            // iterate: again until there is no more properties to configure
            props = updater.getPropertiesToConfigure( properties );
        }
        System.out.println("\nNo more properties to configure.");
        
        // then export source definition into temporary file
        String fileName = System.currentTimeMillis() + CONNECTOR_NAME + ".export.xml";
        // A literal "/" is used instead of the platform separator. If tmpdir already ends with a
        // separator, the path gets a doubled one.
        File file = new File(System.getProperty("java.io.tmpdir") + "/" + fileName);
        
        // This stream is never closed, so whatever exportDefinition leaves buffered is only
        // released when the process exits.
        OutputStream output = new FileOutputStream(file);        
        updater.exportDefinition( output );    
        System.out.println("\nUpdated source definition exported into : " + file.getAbsolutePath());
        
        // now alter the connector configuration with previously defined values
        updater.alterConnectorConfiguration();
        
        System.exit( 0 );
    }
        
    /**
     * Simple utility to allow to diaply the type of a property.
     * 
     * @param prop the property to analyze.
     * @return String the type.
     */
    private static String getType(UpdatableConfigurationProperty prop)
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append("Property type is : ");
        int type = prop.getType();
        // The numeric codes are mapped as 0 STRING, 1 BOOLEAN, 2 INTEGER and 3 ENUM. Any other
        // code is shown as UNKNOWN.
        if (type == 2)
        {   
            buffer.append("INTEGER");
        }
        else if (type == 1)
        {
            buffer.append("BOOLEAN");
        }
        else if (type == 0)
        {
            buffer.append("STRING");
        }
        else if (type == 3)
        {
            buffer.append("ENUM, availables choices are (");
            // Only ENUM properties are asked for their choices. Arrays.asList prints them as a
            // bracketed list.
            buffer.append(Arrays.asList(prop.getChoices()));
            buffer.append(")");
        }
        else
            buffer.append("UNKNOWN");
                    
        return buffer.toString();
    }


    /**
     * <p>Prepare the query server.</p>
     * 
     * <p>
     * During preparation step, this method does the following :
     * <ol>
     * <li>create a CSBAsed Source Definer</li>
     * <li>open it with a valid query server url</li>
     * <li>get the current configuration</li>
     * <li>set the mandatory configuration values</li>
     * <li>undeploy/deploy</li>
     * </ol>
     * </p>
     * 
     * @throws FileNotFoundException 
     * @throws DataFederatorSourceDefinerException 
     * @throws IOException 
     */
    private static void prepareQueryServer() throws FileNotFoundException, DataFederatorSourceDefinerException, IOException
    {
        // prepare a new Data Federator Instance
        System.out.println("Preparing Query Server ...");
        // undeploy
        createSourceDefiner().undeploy(CONNECTOR_NAME);
        // deploy
        createSourceDefiner().deploy(CONNECTOR_NAME);
        // Undeploy and deploy each use their own newly opened definer, and neither one is closed
        // here.
        System.out.println("Prepare done.");
    }
    
    /**
     * Create a Connection Server Source Definer.
     * 
     * @return a Connectiion Server Source Definer.
     * @throws IOException
     * @throws FileNotFoundException
     * @throws DataFederatorSourceDefinerException
     */
    private static CSBasedSourceDefiner createSourceDefiner() throws DataFederatorSourceDefinerException, FileNotFoundException, IOException
    {
        String nl = "JDBC";
        String dbms = "MySQL 5"; // sample uses MySQL
        // The same resource names as AppCSBasedSourceDefinerDemo are used, resolved through that
        // class in the same package.
        String connectString = AppCSBasedSourceDefinerDemo.readFile("mysql_alice_connectString");
        String paramString = AppCSBasedSourceDefinerDemo.readFile("mysql_alice_paramString"); 
        CSBasedSourceDefiner definer = CSBasedSourceDefinerFactory.getInstance().createSourceDefiner();
        definer.open(getQueryServerConnectionFactoryJDBC());
        CSBasedConfiguration config = definer.getConfiguration();      
        config.setNetworkLayer(nl);
        config.setDatabase(dbms);
        config.setConnectString(connectString);
        config.setParamString(paramString);
        return definer;
    }

    /**
     * Return the query server connection factory using JDBC.
     * @return the query server connection factory.
     */
    private static QueryServerConnectionFactory getQueryServerConnectionFactoryJDBC() 
    {
        // connect to query server managed by Data Federator Instance
        String connectURL = JDBC_LESELECT + HOST + ":" +PORT ;
        if (PROPERTIES != null && PROPERTIES.length() > 0)
        {
            connectURL += ";" + PROPERTIES;
        }
        return new QueryServerConnectionFactory(connectURL, USER_NAME, PASSWORD);
    }
}
