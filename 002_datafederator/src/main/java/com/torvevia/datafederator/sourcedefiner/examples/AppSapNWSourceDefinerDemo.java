package com.torvevia.datafederator.sourcedefiner.examples;

import com.torvevia.connectionserver.ConnectionServer;
import com.torvevia.connectionserver.Environment;
import com.torvevia.datafederator.sourcedefiner.AuthenticationMode;
import com.torvevia.datafederator.sourcedefiner.DataFederatorSourceDefinerException;
import com.torvevia.datafederator.sourcedefiner.Messages;
import com.torvevia.datafederator.sourcedefiner.connection.QueryServerConnectionFactory;
import com.torvevia.datafederator.sourcedefiner.definers.sapnw.FactTable;
import com.torvevia.datafederator.sourcedefiner.definers.sapnw.SapNWConfiguration;
import com.torvevia.datafederator.sourcedefiner.definers.sapnw.SapNWSourceDefiner;
import com.torvevia.datafederator.sourcedefiner.definers.sapnw.SapNWSourceDefinerFactory;
import com.sap.connectivity.foundation.api.CSException;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Locale;

/**
 * <p>
 * <code>AppSapNWSourceDefinerDemo</code> is a simple console sample 
 * to use the Source Definer API.
 * </p>
 * <p>
 * This sample does the following :
 * <ol>
 * <li>create a sapnw Source Definer</li>
 * <li>open it with a valid query server url</li>
 * <li>get the current configuration</li>
 * <li>set the mandatory configuration values</li>
 * <li>test the connection</li>
 * <li>undeploy/deploy</li>
 * </ol>
 * 
 * </p>
 */
public class AppSapNWSourceDefinerDemo
{
    /**
     * Exercise includes : <br>
     * <ul>
     * <li>Set CS connectivity system property</li>
     * <li>open Connection </li>
     * <li>Get Config</li>
     * <li>set mandatory properties</li>
     * <li>test connection</li>
     * <li>getFactTableFromSapNw</li>
     * <li>test connection</li>
     * <li>undeploy</li>
     * <li>deploy</li>
     * <li>closeConnection</li>
     * </ul>
     * 
     * @param args
     *            args[0] : Query Server host name.
     * @throws CSException CS Error 
     * @throws DataFederatorSourceDefinerException DF Source Definer Error
     * @throws IOException 
     * @see com.torvevia.datafederator.sourcedefiner.Messages Messages
     */
    public static void main( String[] args ) throws CSException,
        DataFederatorSourceDefinerException, IOException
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
        Environment env = ( Environment ) ( ConnectionServer
            .getInstance( ConnectionServer.ImplementationID.csEX) );

        // CONNECTSTRING for the QueryServer .

        // we are not in a SDK, so we first read the CONNECTSTRING from a file. 
        // this file contains the connectstring or this sample, 
        // but without the hostname ({0} will be replaced by the hostname of the machine
        // running the query server)
        String connectStringDF = MessageFormat.format(AppCSBasedSourceDefinerDemo.readFile
                ( AppCSBasedSourceDefinerDemo.CS_DF_STRING ), host) ;

        // create QueryServer connection factory using CONNECTSTRING
        QueryServerConnectionFactory factory = new QueryServerConnectionFactory(env,
            connectStringDF, null );
            
        // create SapNW based Source Definer using factory
        SapNWSourceDefiner sapDefiner = SapNWSourceDefinerFactory
            .getInstance(  ).createSourceDefiner(  );

        // open the source definer          
        sapDefiner.open( factory );

        // get current configuration .
        SapNWConfiguration config = sapDefiner.getConfiguration(  );

        // print Mandatory properties to complete.
        String[] notCompletedMandatoryProperties = config
            .getNotCompletedMandatoryProperties(  );
        // These names are printed before any setter is called, so they show what starts out
        // incomplete.
        for ( String prop : notCompletedMandatoryProperties )
            System.out.println( prop );
           
        // SET mandatory values
        config.setClientName( "410" );
        config.setUser( "DFTEST" );
        config.setPassword( "PASSWORD" );
        config.setAuthenticationMode( AuthenticationMode.configuredIdentity );   	
        config.setLanguage( "en" );
        config.setSystemNumber( "00" );
        config.setHostName( "sap-host.example" );
        config.setSystemID( "01" );
           
        // is this configuration completed
        System.out.println( "Config complete status : " + config.isCompleted(  ) );

        // test the connection!
        try
        {
            // A failure here is only printed, because the fact table has not been set yet and the
            // next steps still need to run.
            sapDefiner.testConnection(  );
        }
        catch ( DataFederatorSourceDefinerException e )
        {
            System.err.println( "EXCEPTION : " + e.getMessage(  ) );
        }

        // get fact tables
        FactTable[] factTables = sapDefiner.getFactTablesFromSapNw(  );

        // set one of the fact table name to the configuration
        sapDefiner.getConfiguration(  ).setFactTableName( factTables[ 0 ]
            .getName(  ) );
        // test the connection!
        sapDefiner.testConnection(  );
        
        // refresh dependent data (database, measure, dimension...)
        sapDefiner.refreshDependentTables(  );

        // undeploy and deploy
        String cataLogCSName = "DEMO_SAP_catalog_on_DF";
       
        // undeploy the Virtual Db
        sapDefiner.undeploy( cataLogCSName );
        
        //deploy the virtual db
        sapDefiner.deploy( cataLogCSName );
        

        // close
        sapDefiner.close(  );
        
        // Calling exit makes the process end even if library threads are still running.
        System.exit(0);
    }

}
