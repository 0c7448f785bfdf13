/*
 * Records, for a source query, the data source name, connector type and wrapper capabilities, all
 * read from one Localization when constructed. The setters can later replace any of them
 * independently.
 */
package com.torvevia.datafederator.server.engine.planinfo.info;

import com.torvevia.datafederator.server.engine.optimizer.Localization;
import com.torvevia.datafederator.server.legacycore.Capabilities;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.metadata.database.CapabilitiesImpl;

/**
 * Annotate a source query with information about the connector that is used to
 * access the database
 */
public class ConnectorInfo
{
    private String sourceName;
    
    private Localization.Type connectorType;
    
    private Capabilities capabilities;
    
    /**
     * LeSelectException propagates from the Localization calls. If one is thrown, no ConnectorInfo
     * is built.
     */
    public ConnectorInfo(Localization source) throws LeSelectException{
        
        // The cast requires the wrapper capabilities to be a CapabilitiesImpl, otherwise
        // ClassCastException is thrown. The value is still stored and returned through the
        // Capabilities interface.
        this.capabilities = ((CapabilitiesImpl)source.getWrapperCapabilities());
        
        this.setSourceName(source.getSource().getName());
        
        this.setConnectorType(source.getType());
    }

    public void setSourceName(String sourceName)
    {
        this.sourceName = sourceName;
    }
    
    public String getSourceName()
    {
        return this.sourceName;
    }

    public void setConnectorType(Localization.Type connectorType)
    {
        this.connectorType = connectorType;
    }
    
    public Localization.Type getConnectorType()
    {
        return this.connectorType;
    }

    public void setCapabilities(Capabilities capabilities)
    {
        this.capabilities = capabilities;
    }
    
    public Capabilities getCapabilities()
    {
        return this.capabilities;
    }
}
