package com.torvevia.datafederator.wrappers.XML.Engine.Executor.Plan;

import java.util.Map;

/**
 * Called in the case of Web Service support
 */
public interface WSScanOpTree extends ScanOpTree{

    /**
     * Set the parameters of the scan
     * @param colNameValueMap : a Map with the values for parameters
     */
    void setParameters (Map colNameValueMap);
	
}
