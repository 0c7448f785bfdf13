package com.torvevia.datafederator.spi.wrapper;

import java.util.Locale;

/**
 * This interface is implemented by a wrapper to enable Business Objects
 * Data Federator to query it.  It provides the method, <code>getWrapperPropertyInfo</code>,
* to describe information used to connect to your backend,
* and the <code>getConnection</code> methods, to connect to the backend.
*
 */
public interface Wrapper {
    /**
     * A connection may also implement MultipleThreadsModel to indicate that several threads can
     * share it.
     */
    public WrapperConnection getConnection(WrapperPrincipal principal)
        throws WrapperException;

    public WrapperPropertyInfo[] getWrapperPropertyInfo(Locale locale)
        throws WrapperException;

    /**
     * Closes the wrapper as a whole, separately from the connections it has handed out.
     */
    public void close();
}
