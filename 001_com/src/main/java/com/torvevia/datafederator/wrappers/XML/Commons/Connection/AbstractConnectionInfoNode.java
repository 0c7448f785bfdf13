/*
 * Base class that answers the general connection getters by forwarding each one to a wrapped
 * ReadOnlyConnectionInfoNode, so subclasses only add their own data. It leaves the timeout, WSI,
 * encoding and proxy getters of the interface to subclasses.
 */
package com.torvevia.datafederator.wrappers.XML.Commons.Connection;

public abstract class AbstractConnectionInfoNode implements ReadOnlyConnectionInfoNode {
    protected ReadOnlyConnectionInfoNode      rocin;

    /**
     * The node is not checked, so a null only fails when a getter is first called.
     */
    public AbstractConnectionInfoNode(ReadOnlyConnectionInfoNode rocin) {
        this.rocin = rocin;
    }

    public String getFile() {
        return rocin.getFile();
    }

    public String getFragment() {
        return rocin.getFragment();
    }

    public String getHost() {
        return rocin.getHost();
    }

    public String getPassword() {
        return rocin.getPassword();
    }

    public String getNTLMDomain() {
        return rocin.getNTLMDomain();
    }

    public String getPath() {
        return rocin.getPath();
    }

    public String getPort() {
        return rocin.getPort();
    }

    public String getProtocol() {
        return rocin.getProtocol();
    }

    public String getQuery() {
        return rocin.getQuery();
    }

    public String getUsername() {
        return rocin.getUsername();
    }
}
