/*
 * Static factory that builds a web service connection node by wrapping a general connection node
 * together with the metadata, table name and parameter map that supply the service-specific
 * values.
 */
package com.torvevia.datafederator.wrappers.XML.Commons.Connection;

import com.torvevia.datafederator.wrappers.XML.Commons.MetaData.XMLMetaData;

import java.util.Map;

/**
 * Creates WS connection nodes on top of the general connection information.
 * 
 */
public class ConnectionInfoNodeFactory {
    /**
     * Returns a new node on each call, and the arguments are stored as given without checks.
     */
    public static WSConnectionInfoNode createWSConnectionInfoNode(ReadOnlyConnectionInfoNode wocin,
                                                                  XMLMetaData xmm,
                                                                  String tableName,
                                                                  Map parameters) {
        return new WSConnectionInfoNodeImpl(wocin, xmm, tableName, parameters);
    }
}
