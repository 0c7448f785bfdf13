package com.torvevia.datafederator.server.metadata;

/**
 * Object representing a data source - basically anything that can be accessed through a wrapper.
 * <p>
 * This interface (and all sub-interfaces) represent access to information about source.
 * The information retrieval is client-transparent - client should not care if the object is local or remote etc. The
 * implementation takes care of getting the information from local or remote objects.
 * 
 */
public interface Source {
    /**
     * Name of the source.
     */
    public String getName();
}
