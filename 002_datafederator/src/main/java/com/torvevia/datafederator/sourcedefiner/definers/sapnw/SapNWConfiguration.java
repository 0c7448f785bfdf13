package com.torvevia.datafederator.sourcedefiner.definers.sapnw;

import com.torvevia.datafederator.sourcedefiner.CheckerException;
import com.torvevia.datafederator.sourcedefiner.ResourceConfiguration;

/**
 * Configuration class for the SapNW resource definer.
 */
public interface SapNWConfiguration extends ResourceConfiguration 
{
	/**
	 * Name of the client (ex: 100)
	 * @return the client name
	 */
	public String getClientName();

	/**
	 * Connection mode, it can be direct or load balanced
	 * @return The Connection Mode
	 */
	public ConnectionMode getConnectionMode();

	/**
     * Name of the application gateway host
     * @return the gateway host name
     */
    public String getGatewayHostName();

     /**
     * Name of the application gateway service
     * @return the gateway service name
     */
    public String getGatewayServiceName();

    /**
     * SAP language 
     * @return the SAP language
     */
    public String getLanguage() ;
 
    /**
     * @param language the SAP language
     * @throws CheckerException if the language value is not valid.
     */
    public void setLanguage(String language) throws CheckerException ; 

    
    /**
     * SAP data language 
     * @return the SAP data language
     */
    public String getDataLanguage();
    
    /**
     * @param dataLanguage the SAP data language
     * @throws CheckerException if the language value is not valid.
     */
    public void setDataLanguage(String dataLanguage) throws CheckerException ;

    /**
	 * sets the client name
	 * @param clientName client name to set
	 * @throws CheckerException if the client name is not valid
	 */
	public void setClientName(String clientName) throws CheckerException ;

	/**
	 * Name of the server
	 * @return the host name
	 */
	public String getHostName();

	/**
	 * sets the host name
	 * @param hostName host name to set
	 * @throws CheckerException if the host name is not valid
	 */
	public void setHostName(String hostName) throws CheckerException ;

	/**
	 * SAP system number
	 * @return the system number
	 */
	public String getSystemNumber();

	/**
	 * sets the system number
	 * @param systemNumber system number to set
	 * @throws CheckerException if the system number is not valid
	 */
	public void setSystemNumber(String systemNumber) throws CheckerException ;

	/**
	 * Gateway parameters should used user defined values
	 * @return true if gateway parameters should be used, false otherwise
	 */
	public boolean useUserGatewayParameter();
	
    /**
     * programIDMapping parameters should used user defined values
     * @return true if programIDMapping parameters should be used, false otherwise
     */
    public boolean useUserProgramIdMappingParameter();


	/**
	 * sets use user gateway parameter
	 * @param useUserGatewayParameter a boolean value to use with user parameters or not
	 * @throws CheckerException if the value is not valid
	 */
	public void setUserGatewayParameter (boolean useUserGatewayParameter) throws CheckerException ;
	
    /**
     * sets use user program ID mapping parameter
     * @param useUserProgramIdMappingParameter a boolean value to use with user parameters or not
     * @throws CheckerException if the value is not valid
     */
    public void setUserProgramIdMappingParameter (boolean useUserProgramIdMappingParameter) throws CheckerException ;
    
	/**
	 * sets the connection mode (direct / load balanced)
	 * @param connectionMode to set
	 * @throws CheckerException if the new connection mode is not valid
	 */
	public void setConnectionMode(ConnectionMode connectionMode) throws CheckerException ;
	
	/**
	 * sets the gateway host name
	 * @param gatewayHostName gateway host name to set
	 * @throws CheckerException if the new gateway host name is not valid
	 */
	public void setGatewayHostName(String gatewayHostName) throws CheckerException ;
	
	/**
	 * sets the gateway service name
	 * @param gatewayServiceName gateway service name to set
	 * @throws CheckerException if the new gateway service name is not valid
	 */
	public void setGatewayServiceName(String gatewayServiceName) throws CheckerException ;

	/**
     * Takes a user defined program ID  
	 * @return the programIDMapping
	 */
	public String getProgramIDMapping();

	/**
     * Sets the program ID mapping
	 * @param programIDMapping the programIDMapping to set
	 * @throws CheckerException if the ProgramIDMapping is not valid
	 */
	public void setProgramIDMapping(String programIDMapping) throws CheckerException ;

    /**
     * @param factTableName the fact table name to set
     * @throws CheckerException if the fact table name is not valid
     */
    public void setFactTableName(String factTableName)
            throws CheckerException ;

    /**
     * @return the fact table name
     */
    public String getFactTableName() ;
    
    /**
     * Returns a switch indicating whether it is necessary to expose
     * reference date column .
     * 
     * @return true if reference date column is necessary to expose
     */
    public boolean isExposeRefDateCols() ;
    
    /**
     * Sets the expose refdate columns value. 
     * 
     * @param exposeRefDateCols true to expose reference date columns
     * @throws CheckerException if the value is not valid
     */
    public void setExposeRefDateCols(boolean exposeRefDateCols)
            throws CheckerException ;
      
    /**
     * @return the maxpathlength of the hierarchies
     */
    public String getMaxPathLength() ;
        
    /**
     * @param maxPathLength the desired maxpathlength property
     * @throws CheckerException if the value is not valid
     */
    public void setMaxPathLength(String maxPathLength) throws CheckerException;

    
    /**
     * @param factTableDescription the fact table description to set
     * @throws CheckerException if the description is not valid
     */
    public void setFactTableDescription(String factTableDescription)
            throws CheckerException ;
    
    /**
     * @return the description of the base cube
     */
    public String getFactTableDescription() ;
    
    /**
     * @return the messages server name
     */
    public String getMessagesServerName();

    /**
     * sets the messagesServerName
     * @param messagesServerName the messagesServerName to set
     * @throws CheckerException if the messagesServerName is not valid
     */
    public void setMessagesServerName(String messagesServerName) throws CheckerException ;


    /**
     * @return the groupname
     */
	public String getGroupName();

	/**
     * sets the group name
	 * @param groupName the groupName to set
     * @throws CheckerException if the groupName is not valid
	 */
	public void setGroupName(String groupName) throws CheckerException;

	/**
	 * 
	 * @return the systemID
	 */
	public String getSystemID();

	/**
	 * Sets the system id
	 * @param systemID the systemID to set
	 */
	public void setSystemID(String systemID) throws CheckerException ;

	/**
	 * Sets the snc disable flag
	 * @param disableSNC true to disable SNC
	 */
	public void setDisableSNC(boolean disableSNC) throws CheckerException ;


	/**
	 * 
	 * @return the disableSNC
	 */
	public boolean isSNCDisabled();



}
