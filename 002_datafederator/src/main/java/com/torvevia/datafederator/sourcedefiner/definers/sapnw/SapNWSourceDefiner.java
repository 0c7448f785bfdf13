package com.torvevia.datafederator.sourcedefiner.definers.sapnw;

import com.torvevia.datafederator.sourcedefiner.DataFederatorSourceDefiner;
import com.torvevia.datafederator.sourcedefiner.DataFederatorSourceDefinerException;

/**
 * Interface to be implemented by sapnw datafederator source definers, such as definers
 * for BEX, ODS, InfoCubes
 *
 */
public interface SapNWSourceDefiner extends DataFederatorSourceDefiner {

    /**
     * Returns the SapNW specific configuration of this definer.
     * @return the SapNW configuration
     */
    public SapNWConfiguration getConfiguration() ; 
    
    /**
     * Retrieve fact table stored in sapnw
     * @return An array of FactTables
     * @throws DataFederatorSourceDefinerException
     */
    public FactTable[] getFactTablesFromSapNw()  throws DataFederatorSourceDefinerException  ;
        
    
    /**
     * Set gateway parameters to value got from SAP system
     * @throws DataFederatorSourceDefinerException
     */
    public void setGatewayParametersFromSapNw() throws DataFederatorSourceDefinerException ;

    /**
     * Retrieve dependent tables for source in SapNW.
     * @throws DataFederatorSourceDefinerException
     */
    public void refreshDependentTables() throws DataFederatorSourceDefinerException ;

    /**
     * Retrieve infoprovider type that describes the type of tables which are imported.
     * @throws DataFederatorSourceDefinerException
     */    
    public String getInfoProviderType() throws DataFederatorSourceDefinerException;
}
