/*
 * Common row interface over both package formats: call hasNext before each next, and close ends
 * reception through the handler.
 */
package com.torvevia.datafederator.wrappers.SapNWBI.JCOServer;

import com.torvevia.datafederator.wrappers.SapNWBI.JCOAccess.FieldReader;
import com.torvevia.datafederator.wrappers.SapNWBI.SapNWBIWrapperException;

public interface RowIterator {

    public boolean hasNext() throws SapNWBIWrapperException;

    public FieldReader next() throws SapNWBIWrapperException;

    public void close();
}
