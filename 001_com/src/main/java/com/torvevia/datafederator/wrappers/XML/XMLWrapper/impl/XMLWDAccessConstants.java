/*
 * Gives the InfoNode element-name paths PARAMETERS/CONFIG/CONNECTION and PARAMETERS/CONFIG/DATA,
 * which the configuration helper passes to the data access manager to locate connection and data
 * nodes.
 */
package com.torvevia.datafederator.wrappers.XML.XMLWrapper.impl;

import com.torvevia.datafederator.wrappers.XML.XMLWrapper.WDAccessConstants;

public class XMLWDAccessConstants implements WDAccessConstants {
	
	/**
	 * @see com.torvevia.datafederator.wrappers.XML.XMLWrapper.WDAccessConstants#getConnectionInfoNodePathAsStringArray()
	 */
	public String[] getConnectionInfoNodePathAsStringArray() {		
		return new String[]{XMLInfoNodeConstants.ELEMENTPARAMETERS,XMLInfoNodeConstants.ELEMENTCONFIG,XMLInfoNodeConstants.ELEMENTCONNECTION};
	}
   /**
    * @see com.torvevia.datafederator.wrappers.XML.XMLWrapper.WDAccessConstants#getDataInfoNodePathAsStringArray()
	*/
	public String[] getDataInfoNodePathAsStringArray() {
		return new String[]{XMLInfoNodeConstants.ELEMENTPARAMETERS,XMLInfoNodeConstants.ELEMENTCONFIG,XMLInfoNodeConstants.ELEMENTDATA};
	}
}
