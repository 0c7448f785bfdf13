package com.torvevia.datafederator.sourcedefiner.examples;

import com.torvevia.connectionserver.ConnectionServer;
import com.torvevia.connectionserver.Environment;
import com.torvevia.datafederator.sourcedefiner.DataFederatorSourceDefinerException;
import com.torvevia.datafederator.sourcedefiner.Messages;
import com.torvevia.datafederator.sourcedefiner.connection.QueryServerConnectionFactory;
import com.torvevia.datafederator.sourcedefiner.definers.csbased.CSBasedConfiguration;
import com.torvevia.datafederator.sourcedefiner.definers.csbased.CSBasedSourceDefiner;
import com.torvevia.datafederator.sourcedefiner.definers.csbased.CSBasedSourceDefinerFactory;
import com.torvevia.datafederator.sourcedefiner.definers.csbased.ConnectionServerConnectivity;
import com.sap.connectivity.foundation.api.CSException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.Locale;

/**
 * <p>
 * <code>AppCSBasedSourceDefinerDemo</code> is a simple console sample 
 * to use the Source Definer API.
 * </p>
 * <p>
 * This sample does the following :
 * <ol>
 * <li>create a CSBASed Source Definer</li>
 * <li>open it with a valid query server url</li>
 * <li>Out the available connectivities</li>
 * <li>Get the current configuration</li>
 * <li>Set the mandatory configuration values</li>
 * <li>Test the connection</li>
 * <li>deploy a virtual database using this configuration</li>
 * <li>export the virtual database definition (as xml)</li>
 * <li>close the source definer</li>
 * <li>reopen the source definer</li>
 * <li>import the previous exported virtual database definition</li>
 * <li>update connect string according to an existing connectivity</li>
 * <li>deploy an other virtual database using this new config</li>
 * <li>close the source definer</li>
 * </ol>
 * 
 * </p>
 */
public class AppCSBasedSourceDefinerDemo
{
    /**
     * MySQL Connect string code is stored in this file .
     */
    static final String CS_CONNECT_STRING = "mysql_alice_connectString";

    /**
     * MySQL param string code is stored in this file .
     */
    static final String CS_PARAM_STRING = "mysql_alice_paramString";
    /**
     * Data Federator query server connect string is stored in this file.
     */
    static final String CS_DF_STRING = "DF_CONNECT_STRING";

    /**
     * Exercise includes : <br>
     * <ul>
     * <li>Set CS connectivity system property.
     * </li>
     * <li>open Connection </li>
     * <li>Get Connectivities</li>
     * <li>Get config</li>
     * <li>Test connection</li>
     * <li>undeploy</li>
     * <li>deploy</li>
     * <li>export source definition</li>
     * <li>close Connection</li>
     * <li>open
     * import
     *  source definition</li>
     * <li>Get config</li>
     * <li>Test connection</li>
     * <li>undeploy</li>
     * <li>deploy</li>
     * <li>close Connection</li>
     * <li>delete file</li>
     * <ul>
     * 
     * @param args
     *            args[0] : Query Server host name.
     * @throws CSException
     *             CS error exception
     * @throws DataFederatorSourceDefinerException
     *             DF error exception
     * @throws FileNotFoundException 
     * 				if a file cannot be opened
     * @throws IOException 
     * 				if a file cannot be read or written
     */
    public static void main( String[] args ) throws CSException,
        DataFederatorSourceDefinerException, FileNotFoundException, IOException
    {
        // set the desired locale (by default, uses operating system configuration)
        Messages.setLocale(new Locale("dev"));

        // Set Connection server path/system property
        CSPropertyHelper.setCSProperty(  );

        // SET Query Server Hostname
        String host = "localhost";

        // if args are given
        if ( args.length > 0 )
            host = args[ 0 ];

        // get CS Environment
        Environment env = (Environment) (ConnectionServer
            .getInstance( ConnectionServer.ImplementationID.csEX));

        // CONNECTSTRING for the QueryServer .

        // we are not in a SDK, so we first read the CONNECTSTRING from a file.
        // this file contains the connectstring or this sample,
        // but without the hostname ({0} will be replaced by the hostname of the machine
        // running the query server).
        String connectStringDF = MessageFormat.format( readFile( CS_DF_STRING
            ), host );

        // create QueryServer connection factory using CONNECTSTRING
        QueryServerConnectionFactory factory = new QueryServerConnectionFactory(
            env, connectStringDF, null );

        // create CSBased Source Definer using factory
        CSBasedSourceDefiner csDefiner = CSBasedSourceDefinerFactory
            .getInstance(  ).createSourceDefiner(  );

        // open the source definer          
        csDefiner.open( factory );

        // get + out available CS connectivity
        ConnectionServerConnectivity[] connectivities = csDefiner
            .getConnectionServerConnectivities(  );
        // Each connectivity is printed as its network layer and DBMS, which are the values
        // setNetworkLayer and setDatabase expect further down.
        System.out.println( "Available connectivities:" );
        for ( ConnectionServerConnectivity connectivity : connectivities )
        {
            System.out.println( "\tNetworkLayer:"
                + connectivity.getNetworkLayer(  ) + ", Database:"
                + connectivity.getDbms(  ) );
        }

        // get current configuration .
        CSBasedConfiguration config = csDefiner
            .getConfiguration(  );

        // is this configuration completed
        System.out.println( "Config complete status : " + config.isCompleted(  ) );

        // test this bad configuration
        try
        {
            // The configuration is still incomplete here, so this call is expected to fail; the
            // exception is caught and printed so that the demo continues.
            csDefiner.testConnection(  );
        }
        catch (DataFederatorSourceDefinerException e)
        {
            System.err.println( "EXCEPTION : " + e.getMessage(  ) );
        }

        // Configure SourceDefiner with values for this environment.
        // use CSs code to define NetworkLayer, Database, ConnectString,ParamString
        String networkLayer = "JDBC";
        String database = "MySQL 5";
        // readFile drops line breaks, so a multi-line resource file becomes one single-line
        // connect string.
        String connectString = readFile( CS_CONNECT_STRING );
        String paramString = readFile( CS_PARAM_STRING );

        // ALTER config        
        config.setNetworkLayer( networkLayer );
        System.out.println( "\nNetworkLayer : \n"
            + config.getNetworkLayer(  ) );
        config.setDatabase( database );
        System.out.println(
            "\nDatabase : \n" + config.getDatabase(  ) );
        config.setConnectString( connectString );
        System.out.println( "\nConnectString : \n"
            + config.getConnectString(  ) );
        config.setParamString( paramString );
        System.out.println( "\nParamString : \n"
            + config.getParamString(  ) );

        // should be completed now!
        System.out.println( "\nConfig complete status : "
            + config.isCompleted(  ) );

        // test the connection!
        csDefiner.testConnection(  );

        // The same name is first undeployed and then deployed, so the demo can be run again over
        // an earlier deployment of this catalog.
        String cataLogCSName = "DEMO_CS_catalog_on_DF";

        // undeploy the Virtual Db
        csDefiner.undeploy( cataLogCSName );

        //deploy the virtual db
        csDefiner.deploy( cataLogCSName );

        // get temporary file name
        String filePath = getFilePath(  );

        // then export the config
        OutputStream output = new FileOutputStream(
            filePath );
        // The export is written while the definer is still open, because close() follows on the
        // next steps.
        csDefiner.exportDefinition( output );
        // The stream is closed before the file is read back, so the exported XML is complete when
        // it is imported.
        output.close(  );

        //close Connection
        csDefiner.close(  );

        // import that config.		
        InputStream input = new FileInputStream( filePath );

        // open a new connection
        csDefiner.open( factory );
        // The definer is reopened with the same factory and its definition is replaced by the one
        // exported above.
        csDefiner.importDefinition( input );

        // close inputstream
        input.close(  );

        // Alter imported defn.
        // At this point config points directly to the Imported config.
        connectString = changeCSString( config.getConnectString(  ) );
        // The param string is built from getParamString(), so each string keeps its own text.
        paramString = changeCSString( config.getParamString(  ) );

        // set CONNECTSTRING
        config.setConnectString( connectString );
        config.setParamString( paramString );

        // display values
        System.out.println( "\nNetworkLayer : \n"
            + config.getNetworkLayer(  ) );
        System.out.println(
            "\nDatabase : \n" + config.getDatabase(  ) );
        System.out.println( "\nConnectString : \n"
            + config.getConnectString(  ) );
        System.out.println( "\nParamString : \n"
            + config.getParamString(  ) );

        // This call is not wrapped, so a failure here ends main with the exception.
        csDefiner.testConnection(  );

        // The suffix gives a separate catalog name, so the first deployment stays in place, for
        // example "DEMO_CS_catalog_on_DF_imported".
        cataLogCSName += "_imported";

        // undeploy the Virtual Db
        csDefiner.undeploy( cataLogCSName );

        //deploy the virtual db
        csDefiner.deploy( cataLogCSName );

        // close
        csDefiner.close(  );

        // delete file
        File file = new File( filePath );
        // The file is deleted only when the JVM ends normally, and the System.exit call below
        // triggers that.
        file.deleteOnExit(  );
        System.exit( 0 );
    }

    /**
     * Utility method to write <code>stringtoWrite</code> in file
     * represented as <code>filePath</code>.
     * @param filePath
     * @param stringtoWrite
     * @throws IOException
     */
    static void writeToFile( String filePath, String stringtoWrite )
        throws IOException
    {
        File file = new File( filePath );
        // Opening a FileWriter creates the file on its own, so an existing file is truncated
        // either way.
        file.createNewFile(  );

        BufferedWriter bw = new BufferedWriter( new FileWriter( filePath ) );
        bw.write( stringtoWrite );
        bw.close(  );
    }

    /**
     * Utility method to modify CS string.
     * @param string
     * @return updated string
     */
    static String changeCSString( String string )
    {

        // replaceAll treats "demo" as a regular expression and is case-sensitive, so for example
        // "db=demo" becomes "db=football_test". A null argument throws NullPointerException.
        String chString = string.replaceAll( "demo", "football_test" );
        return chString;
    }

    /**
     * Utility method to read the file named filename into the
     * memory.
     * @param fileName
     * @return string that represents data read from file.
     * @throws IOException 
     */
    static String readFile( String fileName ) throws IOException
    {
        // The name is resolved relative to this class's package. A missing resource gives null,
        // which then fails when the reader is built.
        InputStream is = AppCSBasedSourceDefinerDemo.class
            .getResourceAsStream( fileName );
        StringWriter writer = new StringWriter(  );
        InputStreamReader streamReader = new InputStreamReader( is, "UTF-8" );
        BufferedReader buffer = new BufferedReader( streamReader );

        String line = "";

        // readLine strips line terminators, so the lines are joined with no separator between
        // them.
        while ( (line = buffer.readLine(  )) != null )
        {
            writer.write( line );
        }
        buffer.close(  );
        streamReader.close(  );

        String content = writer.toString(  );
        writer.close(  );

        return content;
    }

    /**
     * @return path of a new temporary file for the exported definition
     */
    private static String getFilePath(  )
    {
        // The millisecond timestamp keeps names from repeated runs apart, but two runs started in
        // the same millisecond would share a file.
        String fileName = "sourceDefinition_" + System.currentTimeMillis(  )
            + ".xml";
        String tmpDirPath = System.getProperty( "java.io.tmpdir" );
        String filePath = tmpDirPath + System.getProperty( "file.separator" )
            + fileName;
        return filePath;
    }
}
