/*
 * Reads the wrapper's configuration tree into connection settings and a list of data access units,
 * each holding a data path, a file pattern and an optional query, and turns those units into input
 * streams. The constructor copies the HTTP timeout, WS-I flag, encoding and proxy settings. It
 * then finds the connection node and one data node per unit by the paths that the access constants
 * supply. getDataPaths and getDataStreamList sort the shared unit list in place by trimmed path
 * and then pattern, so every later read of the list, including the first-unit getters, sees that
 * order.
 */
package com.torvevia.datafederator.wrappers.XML.XMLWrapper.impl;

import com.torvevia.datafederator.spi.wrapper.InfoNode;
import com.torvevia.datafederator.wrappers.XML.Commons.Exception.XMLException;
import com.torvevia.datafederator.wrappers.XML.Commons.MetaData.XMLMetaData;
import com.torvevia.datafederator.wrappers.XML.Commons.Stream.ConnectionConfig;
import com.torvevia.datafederator.wrappers.XML.Commons.Stream.GenericInputStreamListImpl;
import com.torvevia.datafederator.wrappers.XML.Commons.Stream.InputStreamList;
import com.torvevia.datafederator.wrappers.XML.Commons.Stream.XMLInputStreamListFactory;
import com.torvevia.datafederator.wrappers.XML.Commons.Tools.InfoNodeTools;
import com.torvevia.datafederator.wrappers.XML.WSWrapper.Impl.WSWrapperConfigurationHelper;
import com.torvevia.datafederator.wrappers.XML.XMLWrapper.DataAccessManager;
import com.torvevia.datafederator.wrappers.XML.XMLWrapper.WDAccessConstants;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class XMLWrapperDataAccessManagerImpl implements DataAccessManager {

  /**
   * Units in insertion order until a sorting method reorders them in place.
   */
  protected List<DataAccessUnit> das;
  protected ConnectionConfig cc;
  private InfoNode wrapperInfoNode;
  /**
   * Stays -1, and the WS-I flag stays true, when no info node is given.
   */
  protected int timeout = -1;
  protected boolean isWSICompliant = true;
  protected String dataEncoding; 
  protected String httpProxyServer;
  protected int httpProxyPort;

  public XMLWrapperDataAccessManagerImpl(InfoNode in, WDAccessConstants accessConstants) throws XMLException {

    wrapperInfoNode = in;
    das = new LinkedList<DataAccessUnit>();

    // With no info node the manager keeps an empty unit list and no connection config.
    if(wrapperInfoNode == null) {
      return;
    }    

    timeout = WSWrapperConfigurationHelper.getHTTPTimeout(wrapperInfoNode);
    isWSICompliant = WSWrapperConfigurationHelper.getIsWSICompliant(wrapperInfoNode);
    // data encoding 
    dataEncoding = WSWrapperConfigurationHelper.getDataEncoding(wrapperInfoNode);
    // HTTP proxy
    httpProxyServer = WSWrapperConfigurationHelper.getHttpProxyServer(wrapperInfoNode);
    httpProxyPort = WSWrapperConfigurationHelper.getHttpProxyPort(wrapperInfoNode);

    if(in != null && accessConstants != null) {
      String[] connNodePath = accessConstants.getConnectionInfoNodePathAsStringArray();
      InfoNode connectionNode = InfoNodeTools.getInfoNodeByPath(in, connNodePath);
      // Without a connection node no units are read, even if data nodes exist.
      if(connectionNode != null) {
        cc = new ConnectionConfig(connectionNode);
        String[] dataNodePath = accessConstants.getDataInfoNodePathAsStringArray();
        List<InfoNode> dataInfoNodes = new LinkedList<InfoNode>();
        /* DataInfoNodes contains one InfoNode for each configured
         * DataAccessUnit.
         * DataInfoNode contains the respectives attributes.
         * Every InfoNode will be converted in to a DataAccessUnit
         * (which is a small data structure to store the values
         * of the attributes.
         */
        InfoNodeTools.getInfoNodeListByPath(in, dataNodePath, 0, dataInfoNodes);

        if(dataInfoNodes != null) {
          for(int i = 0; i < dataInfoNodes.size(); i++) {
            InfoNode dataNode  = dataInfoNodes.get(i); 
            // A missing attribute is passed on as whatever getAttributeValue returns; a null QUERY
            // later selects the query-less stream factory.
            addDataAccessUnit(dataNode.getAttributeValue("PATHNAME"),
                dataNode.getAttributeValue("PATTERN"),
                dataNode.getAttributeValue("QUERY"));
          }
        }
      }
    }
  }

  public void addDataAccessUnit(String dataPath, String dataPattern, String query) {
    DataAccessUnit toAdd = new DataAccessUnit(dataPath, dataPattern, query);
    das.add(toAdd);
  }

  /**
   * Reports the first unit only; which unit that is depends on whether a sorting method has
   * already run.
   */
  public String getDataPathName() {
    if(das.size() > 0) {
      return das.get(0).getDataPath();
    }
    return null;
  }

  public String getDataPattern() {
    if(das.size() > 0) {
      return das.get(0).getDataPattern();
    }
    return null;
  }

  public String[] getDataPaths() {
    Collections.sort(das);
    String[] dataPaths = new String[das.size()];

    for(int i = 0; i < das.size(); i++) {
      dataPaths[i] = das.get(i).dataPath;
    }

    return dataPaths;
  }

  /**
   * Does not sort, so its order matches getDataPaths only after one of the sorting methods has
   * been called.
   */
  public String[] getDataPatterns() {
    String[] dataPatterns = new String[das.size()];

    for(int i = 0; i < das.size(); i++) {
      dataPatterns[i] = das.get(i).dataPattern;
    }

    return dataPatterns;
  }

  /**
   * Builds one stream list per unit and chains them in sorted order; for example, units ' b.xml'
   * and 'a.xml' yield the 'a.xml' streams first because compareTo trims before comparing.
   */
  public InputStreamList getDataStreamList() throws XMLException {
    Collections.sort(das);
    InputStreamList[] streamArray = new InputStreamList[das.size()];

    for(int i = 0; i < das.size(); i++) {
      DataAccessUnit current = das.get(i);

      InputStreamList dataStreamList; 

      // A unit with a query uses the query-aware factory overload; otherwise only the path,
      // pattern and connection config are passed.
      if(current.getQuery() != null) {
        dataStreamList = XMLInputStreamListFactory.createInputStreamList(current.getDataPath(), 
            current.getDataPattern(), current.getQuery(), cc);
      }
      else {
        dataStreamList = XMLInputStreamListFactory.createInputStreamList(current.getDataPath(), 
            current.getDataPattern(), cc);
      }

      streamArray[i] = dataStreamList;
    }
    return new GenericInputStreamListImpl(streamArray);
  }

  @Override
  public InputStreamList getDataStreamList(String tableName, Map<String, String> bindings, XMLMetaData metaData) throws XMLException {
    // The table name, bindings and metadata are not used; for the ws protocol no stream list is
    // produced and null is returned.
    if (cc.getProtocol().equals("ws")) {
      return null;
    }
    return getDataStreamList();
  }

  public String getProtocol() {
    return cc != null ? cc.getProtocol() : null;
  }

  protected class DataAccessUnit implements Comparable<DataAccessUnit> {
    private String dataPath;
    private String dataPattern;
    private String query;

    DataAccessUnit(String dataPath, String dataPattern, String query) {
      this.dataPath = dataPath;
      this.dataPattern = dataPattern;
      this.query = query;
    }

    public String getDataPath() {
      return dataPath;
    }

    public String getDataPattern() {
      return dataPattern;
    }

    public String getQuery() {
      return query;
    }

    /**
     * Orders by trimmed data path and breaks ties on trimmed pattern, so paths that differ only in
     * surrounding spaces are ordered by pattern.
     */
    public int compareTo(DataAccessUnit toCompareTo) {
      int compareResult = dataPath.trim().compareTo(toCompareTo.getDataPath().trim());
      if(compareResult != 0) {
        return compareResult;
      }
      else {
        return dataPattern.trim().compareTo(toCompareTo.getDataPattern().trim());
      }
    }
  }

  public String getDataStreamListEncoding() {
    return dataEncoding;
  }  
}
