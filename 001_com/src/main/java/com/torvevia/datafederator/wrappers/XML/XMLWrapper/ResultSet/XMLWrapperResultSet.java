/*
 * Adds an open step to the wrapper result set that receives an input stream and an encoding name,
 * and may fail with WrapperException.
 */
package com.torvevia.datafederator.wrappers.XML.XMLWrapper.ResultSet;

import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperResultSet;

import java.io.InputStream;

public interface XMLWrapperResultSet extends WrapperResultSet{

	void open(InputStream is, String _encoding) throws WrapperException; 

	
}
