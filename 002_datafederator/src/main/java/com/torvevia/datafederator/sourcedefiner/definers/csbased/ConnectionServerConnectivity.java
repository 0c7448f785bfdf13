/*
 * Exposes a DBMS name and a network layer name as strings.
 */
package com.torvevia.datafederator.sourcedefiner.definers.csbased;

public interface ConnectionServerConnectivity {

  String getDbms();

  String getNetworkLayer();
}
