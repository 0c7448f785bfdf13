/*
 * Value holder for one database and network layer pair, with no setters.
 * ConnectionServerConfigurationBuilder creates one per supported combination when it flattens the
 * server's connectivity map.
 */
package com.torvevia.datafederator.sourcedefiner.definers.csbased.impl;

import com.torvevia.datafederator.sourcedefiner.definers.csbased.ConnectionServerConnectivity;

/**
 * Implementation of {@link ConnectionServerConnectivity}.
 */

public final class ConnectionServerConnectivityImpl implements ConnectionServerConnectivity {
    private String dbms;

    private String networkLayer;

    ConnectionServerConnectivityImpl(String dbms, String networkLayer) {
        this.dbms = dbms;
        this.networkLayer = networkLayer;
    }

    public String getDbms() {
        return this.dbms;
    }

    public String getNetworkLayer() {
        return this.networkLayer;
    }
}
