package com.torvevia.datafederator.wrappers.SapNWBI;

import com.torvevia.datafederator.spi.wrapper.BootstrapContext;
import com.torvevia.datafederator.spi.wrapper.MultipleThreadsModel;
import com.torvevia.datafederator.spi.wrapper.Wrapper;
import com.torvevia.datafederator.spi.wrapper.WrapperConnection;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperPrincipal;
import com.torvevia.datafederator.spi.wrapper.WrapperPropertyInfo;
import com.torvevia.datafederator.spi.wrapper.service.Credential;
import com.torvevia.datafederator.spi.wrapper.service.CredentialService;
import com.torvevia.datafederator.spi.wrapper.service.CredentialServiceException;
import com.torvevia.datafederator.wrappers.SapNWBI.JCOAccess.GetSystemInfoCommand;
import com.torvevia.datafederator.wrappers.SapNWBI.JCOAccess.SapNWBIJCOMetaData;
import com.torvevia.datafederator.wrappers.SapNWBI.JCOServer.JCOCallbackServer;
import com.sap.bip.jco.JCoManager;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoException;
import com.sap.tracelog.TraceLog;

import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * Main Wrapper class
 */
public class SapNWBIWrapper implements Wrapper, MultipleThreadsModel
{
    private static final String         DESTINATION_NAME_SEPARATOR         = "-";
    private static final String         SERVER_NAME_SEPARATOR              = "-";
    private static final String         DESTINATION_NAME_PREFIX            = "DF_DEST";
    private static final String         SERVER_NAME_PREFIX                 = "DF_SERV";
    private static final String         SERVER_NAME_SNC_ENABLED            = "SNC";
    private static final String         SERVER_NAME_SNC_DISABLED           = "NOSNC";
    private static final String         SSO_SNC_KEY                        = "CONTAINER_CREDENTIAL_SAP_SNC";
    private static final String         SSO_SAP_USER_PROPS_KEY             = "SSO_SAP_USER_PROPS";
    private static final String         SSO_SAP_USERNAME_KEY               = "SSO_SAP_USERNAME";
    private static final String         SAP_LOGON_TICKET                   = "SAP_LOGON_TICKET";
    private static final String         CMC_SAP_ID_PROPS_SEPARATOR         = "CLNT";
    private static final String         SNC_LIBRARY_PATH_KEY               = "SNC_LIB";
    private static final String         SNC_PARTNER_NAME_KEY               = "SNC_PARTNERNAME";
    private static final String         SNC_MYNAME_KEY                     = "SNC_MYNAME";
    private static final String         SNC_QOP_KEY                        = "SNC_QOP";
    private static final String         SNC_MODE_KEY                       = "SNC_MODE";
    private static final String         SNC_MODE_ON                        = "1";

    private SapNWBIWrapperFactory       wrapperFactory;
    private SapNWBIWrapperParameters    wrParameters;
    private SapNWBIJCOMetaData          nwFacadeMetadata;
    private SapNWBIMetadata             nwMetadata;
    private String                      callbackServerID;
    private String                      gatewayHostname;
    private String                      gatewayServiceName;
    private int                         connectionCounter;
    private boolean isUsedByJCOCallBack = false;   // By default False - other objects which passed the same Wrapper object by PARAMETER PASSED value (Session,SelectionBuffer,InsertImageBuffer, etc) are not looking for this.

    public SapNWBIWrapper(final SapNWBIWrapperParameters wrapperParameters, final SapNWBIWrapperFactory wrapperFactory) throws WrapperException
    {
        this.wrParameters = wrapperParameters;
        this.wrapperFactory = wrapperFactory;
        this.connectionCounter = 0;
    }
    
    public void setIsUsedByJCOCallBack(boolean inUse)
    {
        isUsedByJCOCallBack = inUse;
    }
    
    public boolean IsUsedByJCOCallBack()
    {
        return isUsedByJCOCallBack;
    }
    
    /**
     * Returns the Wrapper Factory instance
     * @return wrapper factory
     */
    public SapNWBIWrapperFactory getWrapperFactory()
    {
        return this.wrapperFactory;
    }

    public SapNWBIWrapperParameters getParameters()
    {
        return this.wrParameters;
    }

    public SapNWBIJCOMetaData getNWFacadeMetadata()
    {
        return this.nwFacadeMetadata;
    }

    SapNWBIMetadata getNWMetadata()
    {
        return this.nwMetadata;
    }

    JCOCallbackServer getCallbackServer(final SapNWBIWrapperConnection wrapperConnection) throws WrapperException
    {
        return this.wrapperFactory.getCallbackServer(wrapperConnection );
    }

    /**
     * Obtains connection to th SAP server.
     * {@inheritDoc}
     */
    @Override
    public synchronized WrapperConnection getConnection(final WrapperPrincipal principal) throws WrapperException
    {
        BootstrapContext bootstrapContext = this.wrapperFactory.getBootstrapContext();

        // Retrieve credential from Security Service for SAP connections
        String jcoUserName = null;
        String jcoPassword = null;
        String sapLogonTicket = null;
        boolean sncEnabled = false;
        String[] sncParameters = null;

        // 0 uses the administrator-configured identity, 1 uses pass-through credentials from the
        // session, and 2 uses a login-domain mapping. Any other code is treated like 0 after a
        // warning.
        switch (wrParameters.getAuthenticationMode())
        {
        // connection using user and password provided by administrator:
        case SapNWBIWrapperParameters.CONFIGURED_IDENTITY:
            jcoUserName = wrParameters.getUserName();
            jcoPassword = wrParameters.getPassword();
            break;

        // connection using passed-through credentials (user and password taken from the web session):
        case SapNWBIWrapperParameters.CALLER_IMPERSONATION:
            try
            {
                CredentialService service = bootstrapContext.getCredentialService();
                // Retrieve credential from Security Service
                Credential credential = service.getCredential(principal);
                if (credential == null)
                {
                    throw SapNWBIWrapperExceptionHelper.credentialNotFoundForCallerImpersonation(principal.getName());
                }
                String sapSystemID = wrParameters.getSystemID();
                String sapClientName = wrParameters.getClientName();
                
                if (wrParameters.isSNCDisabled())
                {
                	//SNC should not be used since the connectionMode is not "SNC"
                	sncEnabled = false;
                }
                else
                {
                	// The connection URI is defined with SNC => Check that sapSystemID (= logicalSystemName) + sapClientName (= ClientName) is SNC declared in the CMC
                    String sapLogicalSystemName = sapSystemID + CMC_SAP_ID_PROPS_SEPARATOR + sapClientName;
                    sncParameters = getSNCconfiguration(service, sapLogicalSystemName);

                    // A null result, meaning no SNC entry for this system, silently falls back to
                    // the non-SNC SSO path instead of failing.
                    if (sncParameters == null)
                    {
                    	// 1. The SNC configuration is not defined in the CMC for the BW instance that we are connecting to. Fall back to true SSO.
                    	// 2. There is no SNC configuration defined in the CMC => Fall back to traditional SSO (using SAP credentials instead of SNC).
                        sncEnabled = false;
                    }
                    else
                    {
                    	// Secure Network Communications (SNC) is used for this connection
                        sncEnabled = true;
                    }
                }
                
                TraceLog.S("SNC is used for this connection:" + sncEnabled);
                
                if (sncEnabled)
                {
                    //
                    // Using SNC, SSO2 is not applicable. In this scenario, the certificate exchanged between the Java Application Server and the SAP server determines the exact SAP User account which is matched with the CMC user name.
                    //
                    // True SSO through External Platform Login user mapping:
                    // The SAP user name is retrieved based on the External Platform authenticated CMC user name (ie. Session username) and SAP Client credential.
                    jcoUserName = (String) credential.getSecondaryCredential(SSO_SAP_USERNAME_KEY, sapSystemID);
                    // With SNC and no mapping, jcoUserName stays null here. The legacy block below
                    // then fills in the session user name and password.
                    if (jcoUserName == null)
                    {
                        // True SSO through Legacy mode user mapping: there is no External Platform Login mapping for this BusinessObjects username, but the same username exist in SAP.
                    	// The CMC username is used as SAP user name.
                    	TraceLog.S("Using SNC SSO in legacy mode. Session username:" + credential.getPublicCredential());
                    }
                    else
                    {
                        TraceLog.S("Using SNC SSO through external platform. SAP username:" + jcoUserName + ". Session username:" + credential.getPublicCredential());
                    }
                }
                else
                {
                    // retrieve SAP credential associated with systemID
                    Properties sapUserProps = (Properties) credential.getSecondaryCredential(SSO_SAP_USER_PROPS_KEY, sapSystemID);
    
                    // If no data mapping is defined external for this BO user, BO will internally make mapping work using same user(name) as BO non-SAP systems
                    // For this type of login mode, the credential returned from BO SecurityService is not SAPSessionCredential, it's just from normal defaultLogincallback from BO.
                    // consequently, sapUserProps is null in this case
                    if (sapUserProps != null)
                    {
                        jcoUserName = sapUserProps.getProperty("user"); // from javacredential-complement sap information: user.
                        if (jcoUserName == null)
                        {
                            // Possible root cause: It's possible that web connection is created for SAP, if user doesn't supply SAP user information (see above), the jcoUserName can be null
                            // In this case, it can't provide value - throw exception
                            TraceLog.S("No SAP login alias found for user " + credential.getPublicCredential() + " and systemID " + sapSystemID);
    
                            throw SapNWBIWrapperExceptionHelper.credentialNotFoundForCallerImpersonation(credential.getPublicCredential());
                        }
                        
                        TraceLog.S("Using true SSO. SAP username:" + jcoUserName + ". Session username:" + credential.getPublicCredential());
    
                        sapLogonTicket = sapUserProps.getProperty(SAP_LOGON_TICKET);
                        // An empty ticket is normalized to null, so getSAPConnection picks
                        // password authentication rather than an empty mysapsso2 value.
                        if (sapLogonTicket == null || sapLogonTicket.length() == 0)
                        {
                            TraceLog.S("SAP logon ticket not present for user " + credential.getPublicCredential() + ". Using SSO password.");
                            sapLogonTicket = null;
    
                            // If there is no logon ticket, get the SSO password:
                            jcoPassword = sapUserProps.getProperty("password");
                            // A missing password is also normalized to null, so no
                            // jco.client.passwd property is set at all.
                            if (jcoPassword == null || jcoPassword.length() == 0)
                            {
                                TraceLog.S("No SAP SSO password found for user " + credential.getPublicCredential());
                                jcoPassword = null;
                            }
                        }
                    }
                }

                // This also covers the case where sapUserProps was null, so the session's own name
                // and password are used as SAP credentials.
                if (jcoUserName == null)
                {
					// Legacy mode (see above): Username mapping cannot be found in the security service either as SAP login
					// credential information or SAP SSO credentials.
                    // Create a SAP connection with user and password entered by the user.
                    jcoUserName = credential.getPublicCredential();
                    TraceLog.S("Legacy mode. Using same password as the login password.");

                    jcoPassword = credential.getPrivateCredential();
                }
            }
            catch (CredentialServiceException e)
            {
                TraceLog.S(e, e.getMessage());
                throw SapNWBIWrapperExceptionHelper.reportedCredentialServiceError(e);
            }
            break;

        // connection using credentials entered by the user and mapped by SAP Login Mapping
        case SapNWBIWrapperParameters.PRINCIPAL_MAPPING:
            String loginDomain = wrParameters.getLoginDomain();

            try
            {
                CredentialService service = bootstrapContext.getCredentialService();
                // Retrieve the SAP credential from Security Service
                Credential credential = service.getCredential(principal, loginDomain);
                // A missing mapping in the login domain fails the call; unlike mode 1, there is no
                // fallback to the session credentials.
                if (credential == null)
                {
                    throw SapNWBIWrapperExceptionHelper.credentialNotFoundForPrincipalMapping(principal.getName(), loginDomain);
                }
                jcoUserName = credential.getPublicCredential();
                jcoPassword = credential.getPrivateCredential();
            }
            catch (CredentialServiceException e)
            {
                TraceLog.S(e, e.getMessage());
                throw SapNWBIWrapperExceptionHelper.reportedCredentialServiceError(e);
            }
            break;
        default:
            TraceLog.Warning("Unexpected authenticationMode code: " + wrParameters.getAuthenticationMode() + ". Ignoring and considering as 'configuredIdentity'");
            jcoUserName = wrParameters.getUserName();
            jcoPassword = wrParameters.getPassword();
            break;
        }

        return getSAPConnection(jcoUserName, jcoPassword, sapLogonTicket, sncEnabled, sncParameters);
    }

    /**
     * Initialize connection to specific SAP System
     * @param jcoUserName
     * @param jcoPassword
     * @param sapLogonTicket
     * @param sncEnabled
     * @param sncParameters
     * @return
     * @throws WrapperException
     */
    private WrapperConnection getSAPConnection(String jcoUserName, String jcoPassword, String sapLogonTicket, boolean sncEnabled, String[] sncParameters) throws WrapperException
    {
        boolean configurePooling = false;
        // A negative ID means the factory has no free slot. Every path after a successful
        // reservation either returns the connection or releases the ID in the catch block below,
        // so IDs are not leaked on WrapperException.
        int connectionID = this.wrapperFactory.reserveConnectionID();
        if (connectionID < 0)
        {
            throw SapNWBIWrapperExceptionHelper.maxConnectionsReached(this.wrapperFactory.getMaxConnections());
        }

        try
        {
            String destinationName;

            // Dynamic creation of destination to connect to a determined SAP Server
            if (this.wrParameters.isForDirectConnection())
            {
                // Connection with fixed server
                destinationName = DESTINATION_NAME_PREFIX + DESTINATION_NAME_SEPARATOR + this.wrParameters.getHostname() + DESTINATION_NAME_SEPARATOR + jcoUserName + DESTINATION_NAME_SEPARATOR + connectionID + DESTINATION_NAME_SEPARATOR + this.wrParameters.getLanguage() + DESTINATION_NAME_SEPARATOR + this.wrParameters.getSystemNumber() + DESTINATION_NAME_SEPARATOR + this.wrParameters.getClientName();
            }
            else
            {
                // Connection with logon
                destinationName = DESTINATION_NAME_PREFIX + DESTINATION_NAME_SEPARATOR + this.wrParameters.getSystemID() + DESTINATION_NAME_SEPARATOR + this.wrParameters.getMessageServerHostname() + DESTINATION_NAME_SEPARATOR + jcoUserName + DESTINATION_NAME_SEPARATOR + connectionID + DESTINATION_NAME_SEPARATOR + this.wrParameters.getLanguage() + DESTINATION_NAME_SEPARATOR + this.wrParameters.getClientName() + DESTINATION_NAME_SEPARATOR + this.wrParameters.getGroupName();
            }

            TraceLog.S("[DFJCoClient] Add destination: " + destinationName);

            Properties propsDestination = new Properties();
            propsDestination.setProperty("jco.client.client", this.wrParameters.getClientName());
            // SNC takes precedence over a logon ticket. With SNC, only the user is set and no
            // password is sent.
            if (sncEnabled)
            {
                // ANOTHER AUTHENTICATION WITH SNC
                propsDestination.setProperty("jco.client.user", jcoUserName);
                // The indexes 0..4 must match the order getSNCconfiguration fills: library, QOP,
                // mode, partner name, my name. Entries may be null, because that method only logs
                // blank values and still returns the array.
                if (sncParameters[0] != null) propsDestination.setProperty("jco.client.snc_lib", sncParameters[0]);
                if (sncParameters[1] != null) propsDestination.setProperty("jco.client.snc_qop", sncParameters[1]);
                if (sncParameters[2] != null) propsDestination.setProperty("jco.client.snc_mode", sncParameters[2]);
                if (sncParameters[3] != null) propsDestination.setProperty("jco.client.snc_partnername", sncParameters[3]);
                if (sncParameters[4] != null) propsDestination.setProperty("jco.client.snc_myname", sncParameters[4]);
                TraceLog.S("SNC config: " + propsDestination.toString());
            }
            else if (sapLogonTicket == null)
            {
                // AUTHENTICATION USING SAP PASSWORD CREDENTIAL
                propsDestination.setProperty("jco.client.user", jcoUserName);
                if (jcoPassword != null)
                {
                    propsDestination.setProperty("jco.client.passwd", jcoPassword);
                }
            } 
            else
            {
            	// True SSO - AUTHENTICATION USING SAP LOGON TICKET
                // MYSAP Single Sign-On Mode 2
                propsDestination.setProperty("jco.client.mysapsso2", sapLogonTicket);
                // The authorization concept of CURRENT_USER has been implemented to enable the SSO mechanism for Java.
                // If the CURRENT_USER authorization is defined, 
                //    The user is redirected to the logon screen if an invalid SAP logon ticket is detected. The user can delete the invalid logon ticket and log on again to a new call;
                //    The SAP logon ticket is invalidated at logoff;
                //    The users are automatically logged on if they have a valid SAP logon ticket.
                propsDestination.setProperty("jco.destination.auth_type", "CURRENT_USER");
                // Only ticket logons get a single-connection pool, which is needed for stateful
                // contexts.
                configurePooling = true;
            }

            propsDestination.setProperty("jco.client.lang", this.wrParameters.getLanguage());
            
            if (this.wrParameters.isForDirectConnection())
            {
                // Create destination for a fixed server
                propsDestination.setProperty("jco.client.ashost", this.wrParameters.getHostname());
                propsDestination.setProperty("jco.client.sysnr", "" + this.wrParameters.getSystemNumber());
            }
            else
            {
                // Create destination for a logon
                propsDestination.setProperty("jco.client.r3name", this.wrParameters.getSystemID());
                propsDestination.setProperty("jco.client.mshost", this.wrParameters.getMessageServerHostname());
                propsDestination.setProperty("jco.client.group", this.wrParameters.getGroupName());
            }

            if (configurePooling)
            {
                // 28,800,000 ms: 8 h x 60 min x 60 s x 1000 ms; the int product stays well below
                // Integer.MAX_VALUE, so no overflow.
                final int timeout = 8 * 60 * 60 * 1000;
                // Pool creation in order to have a session inside of connection (ie. stateful). In another case, create a JCoContext requires a valid pool.
                // That seems suspicious. As you seems to connect as the same user, create the context usually lead to a SapException.
                // If there is such issue with your functions, try to replace all your calls to function "createContext" by "getJCoMetaData().setStateful(*true*)"
                // (aka calling setStateful before calling JCoMetadataImpl._checkContext)
                // Create a pool for destination :
                //    Expiration time in milliseconds
                //    Capacity : maximal number of SAP connections for the pool
                //    peak_limit : maximal number of SAP connections opened at the same time, even if exceeds the capacity
                // This timeout corresponds to the session length in SAP (8 hours).
                propsDestination.setProperty("jco.destination.expiration_time", "" + timeout);
                // A capacity and peak of 1 limit each ticket destination to one open SAP
                // connection.
                propsDestination.setProperty("jco.destination.pool_capacity", "1");
                propsDestination.setProperty("jco.destination.peak_limit", "1");
            }

            Map<String, String> jcoDestinationMap = this.wrParameters.getJcoDestinationMap();
            // Entries from the configured destination map are applied last and overwrite any key
            // set above, including user, password and SNC settings.
            propsDestination.putAll(jcoDestinationMap);

            //
            // The destination for this wrapper will be managed by a JCOManager.
            // Add a destination to the connection pool, if it does not exist or if the parameters are different.
            // If the destination exists and the parameters are not different, do nothing.
            //

            if (JCoManager.destinationMatches(destinationName, propsDestination))
            {
                TraceLog.S("[DFJCoClient] Destination already exist. Remove destination : " + destinationName);
            }
            else
            {
                TraceLog.S("[DFJCoClient] Destination doesn't exist. Create destination : " + destinationName);
                JCoManager.addDestination(destinationName, propsDestination);
            }

            JCoDestination jcoDestination;
            try
            {
                jcoDestination = JCoDestinationManager.getDestination(destinationName);
                TraceLog.S("[DFJCoClient] Wrapper sets destination OK : " + destinationName);
            }
            catch (JCoException e)
            {
                TraceLog.S("[DFJCoClient] Wrapper failed to set destination due to JCOException : " + destinationName);
                TraceLog.S("[DFJCoClient] JCOException message : " + e.getMessage());
                throw SapNWBIWrapperExceptionHelper.reportedJCoException(e);
            }

            try
            {
                // The ping makes an unreachable server or rejected credentials fail here as
                // connectionFailed, before any metadata or callback state on this wrapper is
                // touched.
                jcoDestination.ping();
                TraceLog.S("[DFJCoClient] JCO Destination ping OK");
            }
            catch (JCoException e)
            {
                TraceLog.S("[DFJCoClient] JCO Destination ping FAILED !");
                TraceLog.S("[DFJCoClient] JCOException message : " + e.getMessage());
                throw SapNWBIWrapperExceptionHelper.connectionFailed(e);
            }

            // Create new wrapper connection with above destination object
            SapNWBIWrapperConnection wrConnection = new SapNWBIWrapperConnection(connectionID, this, jcoDestination, sncParameters, sncEnabled);

            // Create metadata objects and retrieve information about the SAP system
            if (this.nwFacadeMetadata == null)
            {
                this.nwFacadeMetadata = new SapNWBIJCOMetaData();
            }

            if (this.nwMetadata == null)
            {
                this.nwMetadata = new SapNWBIMetadata(this);
            }

            // Get the hostname of the gateway and its service name in order to create the RFC ID for the callback server
            this.gatewayHostname = wrParameters.getGatewayHostname();
            this.gatewayServiceName = wrParameters.getGatewayServiceName();

            // If gateway hostname and service name were not defined, then get them using the SystemInfoCommand
            if (this.gatewayHostname == null || this.gatewayServiceName == null)
            {
                TraceLog.S("The gateway hostname and / or service name were not defined.");
                GetSystemInfoCommand command = new GetSystemInfoCommand(jcoDestination);
                String[] commandResult = command.getGatewayParameters();
                this.gatewayHostname = commandResult[0];
                this.gatewayServiceName = commandResult[1];
            }

            // Retrieve callback server program ID (might be null)
            String callbackServerProgramID = wrParameters.getCallbackServerProgramID();
            // Create the server ID to be used
            if (callbackServerProgramID != null)
            {
                // The ID encodes gateway host, service, optional program ID and SNC state.
                // Connections with and without SNC therefore map to different callback servers,
                // e.g. DF_SERV-host-sapgw00-SNC.
                this.callbackServerID = SERVER_NAME_PREFIX + SERVER_NAME_SEPARATOR + this.gatewayHostname + SERVER_NAME_SEPARATOR + this.gatewayServiceName + SERVER_NAME_SEPARATOR + callbackServerProgramID + SERVER_NAME_SEPARATOR + (sncEnabled ? SERVER_NAME_SNC_ENABLED : SERVER_NAME_SNC_DISABLED);
            }
            else
            {
                this.callbackServerID = SERVER_NAME_PREFIX + SERVER_NAME_SEPARATOR + this.gatewayHostname + SERVER_NAME_SEPARATOR + this.gatewayServiceName + SERVER_NAME_SEPARATOR + (sncEnabled ? SERVER_NAME_SNC_ENABLED : SERVER_NAME_SNC_DISABLED);
            }
            TraceLog.S("Callback Server ID is: " + this.callbackServerID);

            int retries = 3;
            // The PING command is tried up to 3 times. The third WrapperException is rethrown,
            // which releases the connection ID through the outer catch.
            while (true)
                try
                {
                    // Try to execute a basic command
                    wrConnection.executeCommand("PING");
                    break;
                }
                catch (WrapperException e)
                {
                    retries--;

                    if (retries == 0)
                    {
                        throw e;
                    }
                }

            // This is incremented only after a fully successful connection. releaseConnection
            // decrements it and frees the callback server when it reaches 0.
            this.connectionCounter++;

            // return the connection
            return wrConnection;
        }
        catch (WrapperException we)
        {
            this.wrapperFactory.releaseConnectionID(connectionID);
            throw we;
        }
    }

    /**
     * Retrieve the ID of the callback server program ID
     * @return server ID
     */
    public String getCallbackServerID()
    {
        return this.callbackServerID;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public WrapperPropertyInfo[] getWrapperPropertyInfo(final Locale locale) throws WrapperException
    {
        return this.wrParameters.createWrapperPropertyInfo(locale);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close()
    {
        // Index 4 skips getStackTrace, close and intermediate frames to name a caller further up.
        // A shallower stack would throw ArrayIndexOutOfBoundsException.
        final StackTraceElement callingFrame = Thread.currentThread().getStackTrace()[4];

        // Trace who is closing the wrapper
        TraceLog.S(" [RD21]  [DFJCoClient] Who call stack SAPNWBIWRAPPER : " +
                callingFrame.getFileName() + " --- " +
                callingFrame.getMethodName() + " --- " +
                callingFrame.getLineNumber());
    }

    public String getGatewayHostName()
    {
        return this.gatewayHostname;
    }

    public String getGatewayServiceName()
    {
        return this.gatewayServiceName;
    }

    /**
     * Release connection with given scheme
     * @param wrapperConnection to be released
     */
    public void releaseConnection(final SapNWBIWrapperConnection wrapperConnection)
    {
        // Synchronized like getConnection, which increments the same counter. A release
        // that is not paired with a successful getConnection drives the counter below zero, and
        // the callback server is then never released.
        synchronized (this)
        {
            this.connectionCounter --;
            if (connectionCounter == 0)
            {
                this.wrapperFactory.releaseCallbackServer(wrapperConnection);
            }
        }
        this.wrapperFactory.releaseConnectionID(wrapperConnection.getConnectionID());
    }

    /**
     * Obtain Secure Network Communications configuration for provided SAP dimension
     * @param service
     * @param sapPropertiesID
     * @return Array of SNC parameters or null
     * @throws CredentialServiceException if the method fails to obtain configuration
     */
    private String[] getSNCconfiguration(CredentialService service, String sapPropertiesID) throws CredentialServiceException
    {
        // the order of elements in the table is important !!!
        // callers read the SNC parameters by index
        String[] sncProps = new String[5];

        if (sapPropertiesID != null)
        {
            Credential containerCredential = service.getContainerCredential();
            @SuppressWarnings("rawtypes")
            Map sncInfo = (Map) containerCredential.getSecondaryCredential(SSO_SNC_KEY);

            // The system must be present in the container's SNC map. Otherwise null is returned
            // and the caller falls back to non-SNC.
            if ((sncInfo != null) && sncInfo.containsKey(sapPropertiesID))
            {
                Properties sncProperties = (Properties) sncInfo.get(sapPropertiesID);
                sncProps[0] = sncProperties.getProperty(SNC_LIBRARY_PATH_KEY);
                if (sncProps[0] == null || sncProps[0].trim().length() == 0)
                {
                    TraceLog.Warning("Invalid SNC parameter: libraryPath = '" + sncProps[0] + "'.");
                }

                sncProps[1] = sncProperties.getProperty(SNC_QOP_KEY);
                if (sncProps[1] == null || sncProps[1].trim().length() == 0)
                {
                    TraceLog.Warning("Invalid SNC parameter: sncQOP = '" + sncProps[1] + "'.");
                }

                sncProps[2] = sncProperties.getProperty(SNC_MODE_KEY);
                if (sncProps[2] == null || sncProps[2].trim().length() == 0)
                {
                    TraceLog.Warning("Invalid SNC parameter: sncMode = '" + sncProps[2] + "'.");
                }

                sncProps[3] = sncProperties.getProperty(SNC_PARTNER_NAME_KEY);
                if (sncProps[3] == null || sncProps[3].trim().length() == 0)
                {
                    TraceLog.Warning("Invalid SNC parameter: sncPartnerName = '" + sncProps[3] + "'.");
                }

                sncProps[4] = sncProperties.getProperty(SNC_MYNAME_KEY);
                if (sncProps[4] == null || sncProps[4].trim().length() == 0)
                {
                    TraceLog.Warning("Invalid SNC parameter: sncMyName = '" + sncProps[4] + "'.");
                }
                TraceLog.S(" SNC settings: libraryPath = '" + sncProps[0] + "'; sncQOP = '" + sncProps[1] + "'; sncMode= '" + sncProps[2] + "'; sncParterName= '" + sncProps[3] + "'; sncMyName = '" + sncProps[4] + "'.");
            }
            else
            {
                if (sncInfo == null)
                {
                    TraceLog.Warning("Could not retrieve SNC information from secondary credential.");
                }
                else if (!sncInfo.containsKey(sapPropertiesID))
                {
                    TraceLog.Warning("Could not retrieve SNC information for the specified SAP system from secondary credential.");
                }
                return null;
            }
        }
        else
        {
            // Reached when the SNC lookup key is null. The key built in getConnection is never
            // null, because string concatenation turns null parts into "null".
            TraceLog.Warning("Missing value for SAP connection parameter: 'sapSystemID'. Could not use SNC.");
            return null;
        }

        return sncProps;
    }
}
