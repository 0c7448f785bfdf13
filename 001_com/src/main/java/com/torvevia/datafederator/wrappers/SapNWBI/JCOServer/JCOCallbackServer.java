/*
 * Runs one JCo callback server that several wrappers share. The first registerWrapper call builds
 * the server properties, registers them with JCoManager under the wrapper's callback server ID,
 * obtains the JCoServer, attaches a state listener and a handler for RSDRI_DF_RECEIVER calls,
 * starts it and blocks until the listener reports ALIVE. Later registrations only add the wrapper
 * to a set. When unregisterWrapper removes the last wrapper, the server is stopped, released, its
 * repository destination removed, and the wrapper factory is asked to delete it. Register and
 * unregister are synchronized on this object, so a start or stop never overlaps another
 * registration.
 */
package com.torvevia.datafederator.wrappers.SapNWBI.JCOServer;

import com.torvevia.datafederator.wrappers.SapNWBI.SapNWBIWrapper;
import com.torvevia.datafederator.wrappers.SapNWBI.SapNWBIWrapperConnection;
import com.torvevia.datafederator.wrappers.SapNWBI.SapNWBIWrapperException;
import com.torvevia.datafederator.wrappers.SapNWBI.SapNWBIWrapperExceptionHelper;
import com.torvevia.datafederator.wrappers.SapNWBI.SapNWBIWrapperParameters;
import com.sap.bip.jco.JCoManager;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.server.DefaultServerHandlerFactory;
import com.sap.conn.jco.server.JCoServer;
import com.sap.conn.jco.server.JCoServerFactory;
import com.sap.conn.jco.server.JCoServerState;
import com.sap.tracelog.TraceLog;

import java.util.HashSet;
import java.util.Map;
import java.util.Properties;

public class JCOCallbackServer
{
    /**
     * Written to jco.server.connection_count, the number of connections the server registers at
     * the gateway.
     */
    private static final String JCO_CONNECTION_COUNT = "2";
    /**
     * Written to jco.server.snc_mode, and only when the connection has SNC enabled.
     */
    private static final String SNC_MODE_ON = "1";

    // Server
    private JCoServer jcoServer;
    /**
     * A new listener is created with each server in createJCoServer; start waits on it for ALIVE
     * and stop waits on it for STOPPED.
     */
    private JCOCallbackServerListener jcoServerListener;
    /**
     * Created together with each new server and given this object as a back-reference; a later
     * start replaces it with a fresh handler.
     */
    private JCOPackageDispatcherHandler callbackHandler;

    // Registered wrappers
    private HashSet<SapNWBIWrapper> registeredWrappers;
    
    /**
     * True when the program ID was generated through the metadata facade instead of taken from the
     * parameters; stop then unregisters that generated ID.
     */
    private boolean automaticCallbackServerProgramID;
    
    /**
     * Reads the live server, so call it only between start and stop; jcoServer is null before the
     * first registration and after the last unregistration.
     */
    public String getCallbackProgramID() { return this.jcoServer.getProgramID(); }

    /**
     * Returns the handler of the current server; it is null until the first start.
     */
    public JCOPackageDispatcherHandler getCallbackHandler()
    {
        return callbackHandler;
    }

    /**
     * A null registeredWrappers means no server is running, so the first wrapper starts it using
     * its own connection. If start throws, the set stays null and the next registration tries to
     * start again. Registering the same wrapper twice only logs a warning.
     */
    public synchronized void registerWrapper(SapNWBIWrapperConnection wrapperConnection) throws SapNWBIWrapperException
    {
        TraceLog.S("Register wrapper: " + wrapperConnection.getWrapper());
        if (registeredWrappers == null)
        {
            TraceLog.S("First registered wrapper for this server. Start it.");
            start(wrapperConnection);
            // Created only once start succeeded, so a failed start leaves the server not running.
            registeredWrappers = new HashSet<SapNWBIWrapper>();
        }

        // HashSet.add returns false when the wrapper is already present; the set is unchanged, so
        // a single unregister still removes it.
        if (!registeredWrappers.add(wrapperConnection.getWrapper()))
        {
            TraceLog.Warning("Wrapper is already registred");
        }
        
    }

    /**
     * Call only while at least one wrapper is registered; the set is null otherwise.
     */
    public synchronized boolean isWrapperRegistered(SapNWBIWrapper wrapper)
    {
        return registeredWrappers.contains(wrapper);
    }
    
    /**
     * Same precondition as getCallbackProgramID: it reads the live server.
     */
    public boolean isSNCEnabled() { return this.jcoServer.getSncMode(); }

    /**
     * The order is required: properties must be registered with JCoManager before JCoServerFactory
     * can find the server by its ID, and the repository must be set before start. If the server
     * reaches STOPPED or DEAD instead of ALIVE, waitIsAlive throws and stop releases everything
     * before the exception is passed on.
     */
    private void start(SapNWBIWrapperConnection wrapperConnection) throws SapNWBIWrapperException
    {
        TraceLog.S("[DFJCoClient] JCOCallBackServer starts by connection ID: " + wrapperConnection.getConnectionID());
        
        addServerPropertiesToServerDataProvider(wrapperConnection);
        createJCoServer(wrapperConnection.getWrapper());
        
        TraceLog.S("[DFJCoClient] JCOCallBackServer Repository set by connection ID : " + wrapperConnection.getConnectionID());
        TraceLog.S("[DFJCoClient] JCOCallBackServer Repository name : " + wrapperConnection.getJCoDestination().getDestinationName());
        jcoServer.setRepository(wrapperConnection.getJCoDestination());
        
        // The outcome of the start arrives as a state change on the listener, which the next step
        // waits for.
        jcoServer.start();
        try
        {
            jcoServerListener.waitIsAlive();
        }
        catch (SapNWBIWrapperException e)
        {
            stop(wrapperConnection);
            throw e;
        }
    }

    /**
     * Setting the set to null before stop means the next registerWrapper starts a new server.
     * Removing a wrapper that is not in the set still runs the size check.
     */
    public synchronized void unregisterWrapper(SapNWBIWrapperConnection wrapperConnection)
    {
        TraceLog.S("Unregister wrapper: " + wrapperConnection.getWrapper());
        registeredWrappers.remove(wrapperConnection.getWrapper());
        if (registeredWrappers.size() == 0)
        {
            registeredWrappers = null;
            TraceLog.S("Last registered wrapper for this server. Stop it.");
            stop(wrapperConnection);
        }
    }

    /**
     * Cleans up with the connection of the last wrapper to unregister, which need not be the one
     * that started the server. Steps: stop and wait if needed, detach the listener, release the
     * server, unregister a generated program ID, remove the repository destination, clear the
     * wrapper's callback flag, and ask the factory to delete the server.
     */
    private void stop(SapNWBIWrapperConnection wrapperConnection)
    {        
        TraceLog.S("[DFJCoClient] JCOCallBackServer. Stop requested by connection ID: " + wrapperConnection.getConnectionID());
        // Stop server
        JCoServerState state = jcoServer.getState();
        
        // Stop and wait only when the server is not already STOPPED; a server in DEAD still goes
        // through stop and waits for the STOPPED change.
        if (state != JCoServerState.STOPPED)
        {
        	jcoServer.stop();
        	jcoServerListener.waitIsStopped();
        }
        
        // Release JCoServer
        jcoServer.removeServerStateChangedListener(jcoServerListener);
        jcoServer.removeServerExceptionListener(jcoServerListener);
        jcoServer.removeServerErrorListener(jcoServerListener);
        jcoServer.release();
        // Only an ID generated in addServerPropertiesToServerDataProvider is unregistered; a
        // configured ID is left alone. A failure is only logged, so the rest of the cleanup still
        // runs.
        if(this.automaticCallbackServerProgramID)
        {
            try
            {
                wrapperConnection.getWrapper().getNWFacadeMetadata().unregisterCallbackProgramID(wrapperConnection.getJCoDestination(), jcoServer.getProgramID());
            }
            catch (SapNWBIWrapperException e)
            {
                TraceLog.Error(e, e.getLocalizedMessage());
            }
        }
        
        String destinationName = "";
        destinationName = wrapperConnection.getJCoDestination().getDestinationName();
        TraceLog.S("[DFJCoServer] Remove jcoDestination: " + destinationName);
        JCoManager.removeDestination(destinationName);
        wrapperConnection.getWrapper().setIsUsedByJCOCallBack(false);
        TraceLog.S("[DFJCoServer] Remove jcoDestination DONE: " + destinationName);
        
        // Clean
        jcoServer = null;
        String serverName = wrapperConnection.getWrapper().getCallbackServerID();
        TraceLog.S("[DFJCoServer] Remove server: " + serverName);
      
        // Final step: the wrapper factory is asked to delete the callback server registered under
        // the wrapper's ID.
        wrapperConnection.getWrapper().getWrapperFactory().deleteCallbackServer(wrapperConnection.getWrapper().getCallbackServerID());
    }

    /**
     * Sets the gateway host and service, the program ID, the repository destination, the
     * connection count and, with SNC, the library, mode, protection and own name, then registers
     * the properties under the callback server ID. A false result from addServer is only logged.
     */
    private void addServerPropertiesToServerDataProvider(SapNWBIWrapperConnection connection) throws SapNWBIWrapperException
    {
        SapNWBIWrapper wrapper = connection.getWrapper();
        SapNWBIWrapperParameters wrParameters = wrapper.getParameters();

        String callbackServerProgramID = wrParameters.getCallbackServerProgramID();
        // A configured program ID wins; otherwise one is generated from the destination and the
        // SNC parameters and marked for unregistration in stop.
        if(callbackServerProgramID!=null)
        {
            this.automaticCallbackServerProgramID = false;
        }
        else
        {
            callbackServerProgramID = wrapper.getNWFacadeMetadata().generateCallbackProgramID(connection.getJCoDestination(), connection.getSNCParameters());
            this.automaticCallbackServerProgramID = true;
        }
        
        // Server Properties
        Properties propsServer = new Properties();
        propsServer.setProperty("jco.server.gwhost", wrapper.getGatewayHostName());
        propsServer.setProperty("jco.server.gwserv", wrapper.getGatewayServiceName());
        propsServer.setProperty("jco.server.progid", callbackServerProgramID);
        propsServer.setProperty("jco.server.repository_destination", connection.getJCoDestination().getDestinationName());
        // Set here, before the server exists; stop resets it to false.
        connection.getWrapper().setIsUsedByJCOCallBack(true);
        
        propsServer.setProperty("jco.server.connection_count", JCO_CONNECTION_COUNT);
        
        if (connection.isSNCEnabled())
        {
            // SNC
            // 0 : library, 2 : protection, 4 : MyName
            String[] sncParameters = connection.getSNCParameters();
            TraceLog.S("Using the SNC mode.");
            propsServer.setProperty("jco.server.snc_lib"                    , sncParameters[0]);
            
            propsServer.setProperty("jco.server.snc_mode"                   , SNC_MODE_ON);
            
            propsServer.setProperty("jco.server.snc_qop"                    , sncParameters[2]);

            propsServer.setProperty("jco.server.snc_myname"                 , sncParameters[4]);
        }

        Map<String, String> jcoServerMap = wrParameters.getJcoServerMap();
        // Added after the fixed entries, so the configured map overrides them: a map holding
        // jco.server.connection_count "5" replaces "2".
        propsServer.putAll(jcoServerMap);

        TraceLog.S("[DFJCoServer]  JCOCallBackServer creation request by Destination = " + connection.getJCoDestination().getDestinationName());
        // Register server
        boolean added = JCoManager.addServer(wrapper.getCallbackServerID(), propsServer);
        if (added)
        {
            TraceLog.S("[DFJCoServer] Server added: " + wrapper.getCallbackServerID());
        }
        else
        {
            TraceLog.Warning("[DFJCoServer] Server already registered:" + wrapper.getCallbackServerID());
        }
    }

    /**
     * Finds the server by callback server ID, which works only after addServer has registered its
     * properties; a JCoException is wrapped and rethrown. One listener object receives state
     * changes, exceptions and errors.
     */
    private void createJCoServer(SapNWBIWrapper wrapper) throws SapNWBIWrapperException
    {
        try
        {
            
            jcoServer = JCoServerFactory.getServer(wrapper.getCallbackServerID());
            TraceLog.S("[DFJCoServer] JcoServer create by Callback Server ID: " + wrapper.getCallbackServerID());
        }
        catch (JCoException e)
        {
            throw SapNWBIWrapperExceptionHelper.reportedJCoException(e);
        }

        // Attach listeners
        jcoServerListener = new JCOCallbackServerListener();
        jcoServer.addServerStateChangedListener(jcoServerListener);
        jcoServer.addServerExceptionListener(jcoServerListener);
        jcoServer.addServerErrorListener(jcoServerListener);


        // CallHandler
        callbackHandler = new JCOPackageDispatcherHandler(this);
        DefaultServerHandlerFactory.FunctionHandlerFactory factory = new DefaultServerHandlerFactory.FunctionHandlerFactory();
        // handleRequest checks the function name again before it dispatches.
        factory.registerHandler("RSDRI_DF_RECEIVER", callbackHandler);
        jcoServer.setCallHandlerFactory(factory);
    }
}
