package com.torvevia.datafederator.wrappers.SapNWBI.JCOServer;

import com.sap.conn.jco.JCoTable;

/**
 * Represent a package returned by the BW CallBack.
 * A package may be empty
 */
public interface JCOPackage
{
    public abstract boolean isXMLPackage();
    
    public abstract JCoTable getJCoTable();
    
    public abstract boolean isEmpty();
}
