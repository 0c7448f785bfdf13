/*
 * Gives the InfoNode element-name paths from the configuration root to the connection and data
 * nodes, with a SERVICE level between CONFIG and the leaf.
 */
package com.torvevia.datafederator.wrappers.XML.XMLWrapper.impl;

import com.torvevia.datafederator.wrappers.XML.XMLWrapper.WDAccessConstants;

public class WSWDAccessConstants implements WDAccessConstants{

	public String[] getConnectionInfoNodePathAsStringArray() {
		return new String[]{XMLInfoNodeConstants.ELEMENTPARAMETERS,XMLInfoNodeConstants.ELEMENTCONFIG,XMLInfoNodeConstants.ELEMENTSERVICE,XMLInfoNodeConstants.ELEMENTCONNECTION};
	}

	public String[] getDataInfoNodePathAsStringArray() {
		return new String[]{XMLInfoNodeConstants.ELEMENTPARAMETERS,XMLInfoNodeConstants.ELEMENTCONFIG,XMLInfoNodeConstants.ELEMENTSERVICE,XMLInfoNodeConstants.ELEMENTDATA};
	}
}
