package com.torvevia.datafederator.wrappers.SapNWBI;

import com.torvevia.datafederator.spi.wrapper.BootstrapContext;
import com.torvevia.datafederator.spi.wrapper.InfoNode;
import com.torvevia.datafederator.spi.wrapper.Wrapper;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperFactory;
import com.torvevia.datafederator.spi.wrapper.service.UIDGenerator;
import com.torvevia.datafederator.wrappers.SapNWBI.JCOServer.JCOCallbackServer;
import com.sap.tracelog.TraceLog;

import java.util.HashMap;
import java.util.Properties;

/**
 * Factory class to create SapNWBIWrapper instances. This class keeps the callback servers, indexed by
 * CallbackServerID.
 */
public class SapNWBIWrapperFactory implements WrapperFactory {

    /**
     * The parameter name of UID generator max value
     */
    private static final String MAX_UID_PARAMETER_NAME = "com.torvevia.datafederator.wrappers.sapnwbi.max_uid";

    /**
     * Used to check to prevent several factory instanciation
     */
    private static volatile boolean alreadyCreated = false;

    /**
     * Created on the first getWrapper call from the bootstrap context and reused by every later
     * wrapper; reserveConnectionID and releaseConnectionID fail until that first call has run.
     */
    private UIDGenerator uidGenerator;

    /**
     * The maximum of simultaneous connections
     */
    private int maxUID;

    /**
     * a map of JCOServers, indexed by CallbackServerID
     */
    private HashMap<String, JCOCallbackServer> allCallbackServers = new HashMap<String, JCOCallbackServer>();

    /**
     * Overwritten on every getWrapper call, so it always holds the context of the most recent
     * wrapper creation.
     */
    private BootstrapContext bootstrapContext;

    /**
     * Constructs SapNWBIWrapperFactory object.
     * <p>
     * Only one instance may be created; a second instantiation fails.
     */
    public SapNWBIWrapperFactory() {
        // check that we don't create several instances
        if (alreadyCreated) {
            // The flag is static and is never reset in this class, so once one instance exists
            // every later construction in the same class loader fails here.
            throw new RuntimeException("[Fatal Internal Error] " + SapNWBIWrapperFactory.class.getName()
                    + " already created.");
        }

        // The check and this set are not atomic; volatile only makes the flag visible, so two
        // threads constructing at the same moment can both get past the check.
        alreadyCreated = true;
        // retrieve unique ID generator parameters
        this.maxUID = SapNWBIWrapperInstallParameters.getInstance().getInt(MAX_UID_PARAMETER_NAME);
    }

    /**
     * Creates a wrapper instance.
     * 
     * @param wrapperInfo
     *            the wrapper information data
     * @param securityParameters
     *            the wrapper properties
     * @param bootstrapContext
     *            the bootstrap context, also used to obtain the UID generator
     * @return a SapNWBIWrapper instance
     * @throws WrapperException
     *             in the case of an error
     */
    public Wrapper getWrapper(InfoNode wrapperInfo, Properties securityParameters, BootstrapContext bootstrapContext)
            throws WrapperException {
        // a callBackServer isn't created and setup until we have a connection parametrized
        this.bootstrapContext = bootstrapContext;
        // Built before the UID generator, so invalid wrapper parameters fail here before any
        // generator is obtained.
        SapNWBIWrapperParameters wrParameters = new SapNWBIWrapperParameters(wrapperInfo, securityParameters,
                this.bootstrapContext);

        // Only the first call obtains a generator, so later calls keep the first context's
        // generator, sized by maxUID, even when they pass a different bootstrap context.
        if (uidGenerator == null) {
            // maxUID was read from the install parameters in the constructor; the generator is
            // sized by it, and getMaxConnections reports the same value.
            uidGenerator = this.bootstrapContext.getUIDGenerator(this.maxUID);
        }

        // The factory passes itself so the wrapper can reach the shared callback servers and the
        // connection ID pool.
        return new SapNWBIWrapper(wrParameters, this);
    }

    /**
     * registers a new wrapperConnection to the corresponding callbackServer
     * 
     * @param wrapperConnection
     *            the wrapper connection
     * @return the server
     */
    synchronized JCOCallbackServer getCallbackServer(SapNWBIWrapperConnection wrapperConnection)
            throws WrapperException {
        // Callback servers are shared per CallbackServerID, so all wrapper connections whose
        // wrapper gives the same ID use one server.
        JCOCallbackServer server = this.allCallbackServers.get(wrapperConnection.getWrapper().getCallbackServerID());
        // no callbackServer found for this CallbackServerID ... then create a new callbackServer
        if (server == null) {
            // A new server is put into the map only after its first registration succeeds, so if
            // registerWrapper throws, no empty server is left behind.
            server = new JCOCallbackServer();
            server.registerWrapper(wrapperConnection);
            this.allCallbackServers.put(wrapperConnection.getWrapper().getCallbackServerID(), server);
        } else {
            // a callbackServer exist for this CallbackServerID ... register wrapperConnection (if not already registered)
            if (!server.isWrapperRegistered(wrapperConnection.getWrapper())) {
                // Registration is checked against the wrapper, not the connection, so a second
                // connection of an already registered wrapper is not registered again.
                server.registerWrapper(wrapperConnection);
            }
        }
        // The method is synchronized on the factory, so lookup, creation and registration for one
        // ID cannot interleave with releaseCallbackServer or deleteCallbackServer.
        return server;
    }

    /**
     * unregisters the wrapperConnection from its callbackServer
     * 
     * @param wrapperConnection
     *            the wrapper connection
     */
    synchronized void releaseCallbackServer(SapNWBIWrapperConnection wrapperConnection) {
        JCOCallbackServer server = this.allCallbackServers.get(wrapperConnection.getWrapper().getCallbackServerID());
        // no callbackServer available for this CallbackServerID
        if (server == null) {
            // A missing server is only traced, not thrown, so releasing an already deleted server
            // does not fail.
            TraceLog.S("Could not find a callback server for the CallbackServerID : "
                    + wrapperConnection.getWrapper().getCallbackServerID());
        } else {
            // The server stays in the map after its last wrapper is unregistered; it is removed
            // only by deleteCallbackServer.
            server.unregisterWrapper(wrapperConnection);
        }
    }

    BootstrapContext getBootstrapContext() throws WrapperException {
        return this.bootstrapContext;
    }

    /**
     * removes a callback server from the map
     * 
     * @param callbackServerID
     *            the ID of the callback server to remove
     */
    synchronized public void deleteCallbackServer(String callbackServerID) {
        // Removing an ID that is not present has no effect; a later getCallbackServer for that ID
        // creates a new server.
        this.allCallbackServers.remove(callbackServerID);
    }

    public String getWrapperInfo() {
        return null;
    }

    /**
     * Returns a new connection ID.
     * 
     * @return a new connection ID
     */
    synchronized public int reserveConnectionID() {
        // Uses the generator set by the first getWrapper call.
        return uidGenerator.reserveID();
    }

    /**
     * Returns no longer used connection ID to the internal pool.
     * 
     * @param connectionID
     *            the connection ID to release
     */
    synchronized public void releaseConnectionID(int connectionID) {
        // Hands the ID back to the generator so it can be reserved again.
        uidGenerator.returnID(connectionID);
    }

    /**
     * Returns number of maximum sharable connections.
     * 
     * @return number of maximum sharable connections
     */
    public int getMaxConnections() {
        // Same limit the UID generator was sized with.
        return this.maxUID;
    }

}
