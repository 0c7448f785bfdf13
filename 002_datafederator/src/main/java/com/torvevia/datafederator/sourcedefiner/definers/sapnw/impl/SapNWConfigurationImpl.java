package com.torvevia.datafederator.sourcedefiner.definers.sapnw.impl;

import com.torvevia.datafederator.sourcedefiner.AuthenticationMode;
import com.torvevia.datafederator.sourcedefiner.CheckerException;
import com.torvevia.datafederator.sourcedefiner.definers.sapnw.ConnectionMode;
import com.torvevia.datafederator.sourcedefiner.definers.sapnw.SapNWConfiguration;
import com.torvevia.datafederator.sourcedefiner.impl.ConfigurationImpl;
import com.torvevia.datafederator.sourcedefiner.impl.ConfigurationPropertyCreatorService;
import com.torvevia.datafederator.sourcedefiner.impl.ConfigurationPropertyCreatorServiceImpl;

/**
 * The Class SapNWConfigurationImpl.
 */
public class SapNWConfigurationImpl extends ConfigurationImpl
        implements SapNWConfiguration{
    /**
     * Classpath resource that initConfigurationProperties reads to create every property this
     * class gets or sets by name.
     */
    private static final String XML_CONF_FILE =
        "com/torvevia/datafederator/sourcedefiner/definers/sapnw/source.xml";

    /** The Constant CLIENT_NAME. */
    private static final String CLIENT_NAME = "clientName";
    
    /** The Constant CONNECTION_MODE. */
    private static final String CONNECTION_MODE = "connectionMode";    

    /** The Constant AUTHENTICATION_MODE. */
	private static final String AUTHENTICATION_MODE = "authenticationMode";
	
	/** The Constant LOGIN_DOMAIN. */
	private static final String LOGIN_DOMAIN = "loginDomain";
	
	/** The Constant USER. */
	private static final String USER = "user";
	
	/** The Constant PASSWORD. */
	private static final String PASSWORD = "password";
	
    /** The Constant LANGUAGE. */
    private static final String LANGUAGE = "language";
    
    /** The Constant DATA_LANGUAGE. */
    private static final String DATA_LANGUAGE = "dataLanguage";    
    
    /** The Constant HOST_NAME. */
    private static final String HOST_NAME = "hostName";
    
    /** The Constant SYSTEM_NUMBER. */
    private static final String SYSTEM_NUMBER = "systemNumber";

    /** The disable SNC parameter */
    private static final String DISABLE_SNC = "disableSNC";
    
    
    /** The Constant PROPERTY_FACT_TABLE_XML. */
    static final String PROPERTY_FACT_TABLEXML = "factTableXml" ;
    
    /** The Constant PROPERTY_SKIP_EXPORT_TABLES. */
    static final String PROPERTY_SKIP_EXPORT_TABLES = "skipExportTables";
    
    /** The Constant PROPERTY_EXPOSE_REFDATE_COLS. */
    private static final String PROPERTY_EXPOSE_REFDATE_COLS = 
                                                    "exposeRefDateCols" ;

    /** The property fact table name */
    private static final String PROPERTY_FACT_TABLENAME = "factTableName" ;
    
    /** The property description in configuration for the base cube */
    static final String PROPERTY_FACT_TABLEDESC =  "factTableDescription";

    /** This property holds the system id */
    static final String PROPERTY_SYSTEM_ID = "systemId" ;

    /** This property holds the messages server name */
    static final String PROPERTY_MESSAGE_SERVER_NAME = "messagesServerName" ;

    /** This property holds the group name */
    static final String PROPERTY_GROUP_NAME = "groupName" ;

    /** Property defining the maximum path length of hierarchies */    
    static final String PROPERTY_MAX_PATH_LENGTH = "maxPathLength";
    
    /** The Constant GATEWAY_HOST_NAME. */
    static final String GATEWAY_HOST_NAME = "gatewayHostname";
    
    /** The Constant GATEWAY_SERVICE_NAME. */
    static final String GATEWAY_SERVICE_NAME = "gatewayServiceName" ;
    
    /** The Constant USE_USER_GATEWAY_PARAMETER. */
    static final String USE_USER_GATEWAY_PARAMETER = "useUserGatewayParameter" ;
    
    /** The Constant USE_USER_PROGRAM_ID_MAPPING_PARAMETER. */
    static final String USE_USER_PROGRAM_ID_MAPPING_PARAMETER = "useUserProgramIDMappingParameter" ;

    /** The Constant PROGRAM_ID_MAPPING. */
    static final String PROGRAM_ID_MAPPING = "programIDMapping" ;


    /**
     * Instantiates a new sap nw configuration impl.
     */
    SapNWConfigurationImpl() {
    	// This runs the overridable initConfigurationProperties from the constructor, before any
    	// subclass fields are initialised.
    	initConfigurationProperties();
    }

	/* (non-Javadoc)
	 * @see com.torvevia.datafederator.sourcedefiner.impl.ConfigurationImpl#getResource()
	 */
	public String getResource() {	
		// There is no resource value for this configuration; this always returns null.
		return null;
	}

	/* (non-Javadoc)
	 * @see com.torvevia.datafederator.sourcedefiner.impl.ConfigurationImpl#setResource(java.lang.String)
	 */
	public void setResource(String resource) throws CheckerException {
		
	}

	/* (non-Javadoc)
	 * @see com.torvevia.datafederator.sourcedefiner.impl.ConfigurationImpl#getAuthenticationMode()
	 */
	public AuthenticationMode getAuthenticationMode() {
	    // The stored text must match a constant name exactly; Enum.valueOf throws
	    // IllegalArgumentException on other text and NullPointerException if the value is null.
	    return Enum.valueOf(AuthenticationMode.class, 
	            getPropertyValue(AUTHENTICATION_MODE));
	}

	/* (non-Javadoc)
	 * @see com.torvevia.datafederator.sourcedefiner.impl.ConfigurationImpl#getLoginDomain()
	 */
	public String getLoginDomain() {
	    return getPropertyValue(LOGIN_DOMAIN);
	}

	/* (non-Javadoc)
	 * @see com.torvevia.datafederator.sourcedefiner.impl.ConfigurationImpl#getUser()
	 */
	public String getUser() {
	    return getPropertyValue(USER);
	}

	/* (non-Javadoc)
	 * @see com.torvevia.datafederator.sourcedefiner.impl.ConfigurationImpl#setAuthenticationMode(com.torvevia.datafederator.sourcedefiner.AuthenticationMode)
	 */
	public void setAuthenticationMode(AuthenticationMode authMode)
			throws CheckerException {
		 // Stored by name() so that getAuthenticationMode can rebuild it with Enum.valueOf. A null
		 // authMode throws NullPointerException.
		 setPropertyValue(AUTHENTICATION_MODE, authMode.name()) ; 

	}

	/* (non-Javadoc)
	 * @see com.torvevia.datafederator.sourcedefiner.impl.ConfigurationImpl#setLoginDomain(java.lang.String)
	 */
	public void setLoginDomain(String domain) throws CheckerException {
		setPropertyValue(LOGIN_DOMAIN, domain) ;
		
	}

	/* (non-Javadoc)
	 * @see com.torvevia.datafederator.sourcedefiner.impl.ConfigurationImpl#setPassword(java.lang.String)
	 */
	public void setPassword(String password) throws CheckerException {
		setPropertyValue(PASSWORD, password) ;
		
	}

	/* (non-Javadoc)
	 * @see com.torvevia.datafederator.sourcedefiner.impl.ConfigurationImpl#setUser(java.lang.String)
	 */
	public void setUser(String user) throws CheckerException {
		setPropertyValue(USER, user) ;
		
	}

	/* (non-Javadoc)
	 * @see com.torvevia.datafederator.sourcedefiner.definers.sapnw.SapNWConfiguration#getClientName()
	 */
	public String getClientName() {
	    return getPropertyValue(CLIENT_NAME);
	}

	/* (non-Javadoc)
	 * @see com.torvevia.datafederator.sourcedefiner.definers.sapnw.SapNWConfiguration#getConnectionMode()
	 */
	public ConnectionMode getConnectionMode() {
	    // Same rule as for authentication mode: the value must be "direct" or "loadBalancing", or
	    // valueOf throws.
	    return Enum.valueOf(ConnectionMode.class, 
	            getPropertyValue(CONNECTION_MODE));
	}

	/* (non-Javadoc)
	 * @see com.torvevia.datafederator.sourcedefiner.definers.sapnw.SapNWConfiguration#getGatewayHostName()
	 */
	public String getGatewayHostName() {
	    return getPropertyValue(GATEWAY_HOST_NAME);
	}

	/* (non-Javadoc)
	 * @see com.torvevia.datafederator.sourcedefiner.definers.sapnw.SapNWConfiguration#getGatewayServiceName()
	 */
	public String getGatewayServiceName() {
	    return getPropertyValue(GATEWAY_SERVICE_NAME);
	}

	/* (non-Javadoc)
	 * @see com.torvevia.datafederator.sourcedefiner.definers.sapnw.SapNWConfiguration#setClientName(java.lang.String)
	 */
	public void setClientName(String clientName) throws CheckerException {
		setPropertyValue(CLIENT_NAME, clientName) ;
	}

	/* (non-Javadoc)
	 * @see com.torvevia.datafederator.sourcedefiner.definers.sapnw.SapNWConfiguration#setConnectionMode(com.torvevia.datafederator.sourcedefiner.definers.sapnw.ConnectionMode)
	 */
	public void setConnectionMode(ConnectionMode connectionMode)
			throws CheckerException {
		// name() is the form getConnectionMode expects back; a null mode throws
		// NullPointerException before anything is stored.
		setPropertyValue(CONNECTION_MODE, connectionMode.name()) ;
	}
     
    /**
     * Sets the property with given name to given value 
     * 
     * @param propertyName the property name
     * @param propertyValue the property value
     * @throws CheckerException
     */
    void setProperty (String propertyName, String propertyValue)
            throws CheckerException
    {
        // Package-level access by raw property name, used for keys with no typed accessor such as
        // PROPERTY_FACT_TABLEXML and PROPERTY_SKIP_EXPORT_TABLES. The value goes straight to the
        // property object rather than through setPropertyValue.
        getConfigurationPropertyImpl(propertyName)
                .setValue(propertyValue);
    }
    
    
    /**
     * Returns the property with given name
     * 
     * @param propertyName the property name
     * @return the property value
     */
    String getProperty (String propertyName)
    {
        // Reads the value straight from the property object, not through getPropertyValue.
        return getConfigurationPropertyImpl(propertyName)
                .getValue() ;
    }
     
    /* (non-Javadoc)
     * @see com.torvevia.datafederator.sourcedefiner.definers.sapnw.SapNWConfiguration#getHostName()
     */
    public String getHostName()
    {
        return getPropertyValue(HOST_NAME) ;
    }
    
    
    /* (non-Javadoc)
     * @see com.torvevia.datafederator.sourcedefiner.definers.sapnw.SapNWConfiguration#getLanguage()
     */
    public String getLanguage()
    {
        return getPropertyValue(LANGUAGE) ;
    }
    

    /* (non-Javadoc)
     * @see com.torvevia.datafederator.sourcedefiner.definers.sapnw.SapNWConfiguration#getDataLanguage()
     */
    public String getDataLanguage()
    {
        return getPropertyValue(DATA_LANGUAGE) ;
    }
    
    
    
    /* (non-Javadoc)
     * @see com.torvevia.datafederator.sourcedefiner.definers.sapnw.SapNWConfiguration#getSystemNumber()
     */
    public String getSystemNumber()
    {
        return getPropertyValue(SYSTEM_NUMBER) ;
    }
    
    
    /* (non-Javadoc)
     * @see com.torvevia.datafederator.sourcedefiner.definers.sapnw.SapNWConfiguration#setHostName(java.lang.String)
     */
    public void setHostName(String propertyValue) throws CheckerException
    {
        setPropertyValue(HOST_NAME, propertyValue);            
    }
    

    /* (non-Javadoc)
     * @see com.torvevia.datafederator.sourcedefiner.definers.sapnw.SapNWConfiguration#setLanguage(java.lang.String)
     */
    public void setLanguage(String propertyValue) throws CheckerException
    {
        setPropertyValue(LANGUAGE, propertyValue);       
    }
    
    /* (non-Javadoc)
     * @see com.torvevia.datafederator.sourcedefiner.definers.sapnw.SapNWConfiguration#setDataLanguage(java.lang.String)
     */
    public void setDataLanguage(String propertyValue) throws CheckerException
    {
        setPropertyValue(DATA_LANGUAGE, propertyValue);       
    }
    
    
    /* (non-Javadoc)
     * @see com.torvevia.datafederator.sourcedefiner.definers.sapnw.SapNWConfiguration#setSystemNumber(java.lang.String)
     */
    public void setSystemNumber(String propertyValue) throws CheckerException
    {
        setPropertyValue(SYSTEM_NUMBER, propertyValue);          
    }
    
    
    /* (non-Javadoc)
     * @see com.torvevia.datafederator.sourcedefiner.definers.sapnw.SapNWConfiguration#setGatewayHostName(java.lang.String)
     */
    public void setGatewayHostName(String hostName) throws CheckerException
    {
        setPropertyValue(GATEWAY_HOST_NAME, hostName);                     
    }

    
    /* (non-Javadoc)
     * @see com.torvevia.datafederator.sourcedefiner.definers.sapnw.SapNWConfiguration#setGatewayServiceName(java.lang.String)
     */
    public void setGatewayServiceName(String serviceName) throws CheckerException
    {
        setPropertyValue(GATEWAY_SERVICE_NAME, serviceName); 
    }

    
    /* (non-Javadoc)
     * @see com.torvevia.datafederator.sourcedefiner.impl.ConfigurationImpl#initConfigurationProperties()
     */
    @Override
    protected void initConfigurationProperties()
    {       
        ConfigurationPropertyCreatorService creator =
                new ConfigurationPropertyCreatorServiceImpl();
        // Only names defined in XML_CONF_FILE become properties. Each key constant in this class
        // must match an entry there for its accessor to find a property.
        creator.createConfigurationPropertiesFromXML(XML_CONF_FILE, this);
    }

    /**
     * @return the fact table name
     */
    public String getFactTableName() {
        return getPropertyValue(PROPERTY_FACT_TABLENAME);
    }

    /**
     * @return true if reference date columns are exposed
     */
    public boolean isExposeRefDateCols() {
        // Boolean.valueOf gives true only for "true" in any case; null or any other text reads as
        // false.
        return Boolean.valueOf(getPropertyValue(PROPERTY_EXPOSE_REFDATE_COLS));
    }

    /**
     * @param exposeRefDateCols true to expose reference date columns
     * @throws CheckerException 
     */
    public void setExposeRefDateCols(boolean exposeRefDateCols) throws CheckerException 
    {
        // Stored as "true" or "false" so that Boolean.valueOf reads it back the same way.
        setPropertyValue(PROPERTY_EXPOSE_REFDATE_COLS, Boolean
                .toString(exposeRefDateCols));
    }

    /**
     * @return the maxpathlength of the hierarchies
     */
    public String getMaxPathLength() {
        return getPropertyValue(PROPERTY_MAX_PATH_LENGTH);
    }
    
    /**
     * sets maxpathlength property
     * @param maxPathLength the maxpathlength property to set
     * @throws CheckerException if the maxpathlength is not valid
     */
    public void setMaxPathLength(String maxPathLength) throws CheckerException
    {
        setPropertyValue(PROPERTY_MAX_PATH_LENGTH, maxPathLength);
    }

    /**
     * @param factTableName the fact table name to set
     * @throws CheckerException
     */
    public void setFactTableName(String factTableName) throws CheckerException {
        setPropertyValue(PROPERTY_FACT_TABLENAME, factTableName); 
    }

    /**
     * @return the description of the base cube
     */
    public String getFactTableDescription() {
        return getPropertyValue(PROPERTY_FACT_TABLEDESC);
    }
    
    /* (non-Javadoc)
     * @see com.torvevia.datafederator.sourcedefiner.definers.sapnw.SapNWConfiguration#setFactTableDescription(java.lang.String)
     */
    public void setFactTableDescription(String desc) throws CheckerException
    {
        setPropertyValue(PROPERTY_FACT_TABLEDESC, desc);      
    }
    
    /* (non-Javadoc)
     * @see com.torvevia.datafederator.sourcedefiner.definers.sapnw.SapNWConfiguration#getGroupName()
     */
	public String getGroupName() {
	    return getPropertyValue(PROPERTY_GROUP_NAME);
	}

    
    /* (non-Javadoc)
     * @see com.torvevia.datafederator.sourcedefiner.definers.sapnw.SapNWConfiguration#getMessagesServerName()
     */
	public String getMessagesServerName() {
	    return getPropertyValue(PROPERTY_MESSAGE_SERVER_NAME);
	}

    
    /* (non-Javadoc)
     * @see com.torvevia.datafederator.sourcedefiner.definers.sapnw.SapNWConfiguration#getSystemID()
     */
	public String getSystemID() {
	    return getPropertyValue(PROPERTY_SYSTEM_ID);
	}

    
    /* (non-Javadoc)
     * @see com.torvevia.datafederator.sourcedefiner.definers.sapnw.SapNWConfiguration#setGroupName(java.lang.String)
     */
	public void setGroupName(String groupName) throws CheckerException {
	    setPropertyValue(PROPERTY_GROUP_NAME, groupName);
		
	}

    
    /* (non-Javadoc)
     * @see com.torvevia.datafederator.sourcedefiner.definers.sapnw.SapNWConfiguration#setMessagesServerName(java.lang.String)
     */
	public void setMessagesServerName(String messagesServerName) throws CheckerException {
	    setPropertyValue(PROPERTY_MESSAGE_SERVER_NAME, messagesServerName);
		
	}

    
    /* (non-Javadoc)
     * @see com.torvevia.datafederator.sourcedefiner.definers.sapnw.SapNWConfiguration#setSystemID(java.lang.String)
     */
	public void setSystemID(String systemID) throws CheckerException {
	    setPropertyValue(PROPERTY_SYSTEM_ID, systemID);
		
	}

    /**
     * Stored as text; useUserGatewayParameter reads it back with Boolean.valueOf.
     */
    public void setUserGatewayParameter (boolean useUserGatewayParameter) 
        throws CheckerException
    {
		setPropertyValue(USE_USER_GATEWAY_PARAMETER, Boolean.toString(useUserGatewayParameter));
    }

    /**
     * Indicates whether Gateway parameter is set by the user or not
     * 
     * @return 
     *      true to use user defined gateway parameter values,false otherwise
     */
    public boolean useUserGatewayParameter ()
    {
    	// A missing or non-"true" value means the user values are not used.
    	return Boolean.valueOf(getPropertyValue(USE_USER_GATEWAY_PARAMETER));
    }
    
	/* (non-Javadoc)
	 * @see com.torvevia.datafederator.sourcedefiner.definers.sapnw.SapNWConfiguration#isSNCDisabled()
	 */
	public boolean isSNCDisabled() 
	{
		// Any value other than "true", null included, gives false, so SNC counts as not disabled.
		return Boolean.valueOf(getPropertyValue(DISABLE_SNC));
	}

	/* (non-Javadoc)
	 * @see com.torvevia.datafederator.sourcedefiner.definers.sapnw.SapNWConfiguration#setDisableSNC(boolean)
	 */
	public void setDisableSNC(boolean disableSNC) throws CheckerException 
	{
		setPropertyValue(DISABLE_SNC, Boolean.toString(disableSNC));
	}

	/* (non-Javadoc)
     * @see com.torvevia.datafederator.sourcedefiner.definers.sapnw.SapNWConfiguration#getProgramIDMapping()
     */
    public String getProgramIDMapping() 
    {
        return getPropertyValue(PROGRAM_ID_MAPPING);
    }

    /* (non-Javadoc)
     * @see com.torvevia.datafederator.sourcedefiner.definers.sapnw.SapNWConfiguration#setProgramIDMapping(java.lang.String)
     */
    public void setProgramIDMapping(String programIDMapping) 
        throws CheckerException 
    {
        setPropertyValue(PROGRAM_ID_MAPPING, programIDMapping);
        
    }

    /* (non-Javadoc)
     * @see com.torvevia.datafederator.sourcedefiner.definers.sapnw.SapNWConfiguration#setUserProgramIdMappingParameter(boolean)
     */
    public void setUserProgramIdMappingParameter(
            boolean useUserProgramIDMappingParameter) 
        throws CheckerException 
    {
        setPropertyValue(USE_USER_PROGRAM_ID_MAPPING_PARAMETER, Boolean.toString(useUserProgramIDMappingParameter));
    }

    /* (non-Javadoc)
     * @see com.torvevia.datafederator.sourcedefiner.definers.sapnw.SapNWConfiguration#useUserProgramIdMappingParameter()
     */
    public boolean useUserProgramIdMappingParameter() {
        // As with the gateway flag, anything but "true" in any case reads as false.
        return Boolean.valueOf(getPropertyValue(USE_USER_PROGRAM_ID_MAPPING_PARAMETER));

    }

}
