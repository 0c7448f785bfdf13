/*
 * Runs the XML wrapper lifecycle: init reads an optional CONFIG part for connection settings, a
 * data access manager and a schema string, then an optional METADATA part for table definitions.
 * When table definitions are found, init builds a metadata manager, a fresh data access manager
 * and a query manager over them, after which connections created here can run queries. Each part
 * is read once while its flag is set. close clears only the metadata flag, so a later init
 * rebuilds the metadata-side managers. Last, init indexes the files that match the first data path
 * and pattern.
 */
package com.torvevia.datafederator.wrappers.XML.XMLWrapper.impl;

import com.torvevia.datafederator.spi.wrapper.BootstrapContext;
import com.torvevia.datafederator.spi.wrapper.InfoNode;
import com.torvevia.datafederator.spi.wrapper.InfoNodeEnumeration;
import com.torvevia.datafederator.spi.wrapper.WrapperConnection;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperPrincipal;
import com.torvevia.datafederator.spi.wrapper.WrapperPropertyInfo;
import com.torvevia.datafederator.wrappers.XML.Commons.Stream.ConnectionConfig;
import com.torvevia.datafederator.wrappers.XML.WSWrapper.Impl.MetaDataManagerImpl;
import com.torvevia.datafederator.wrappers.XML.WSWrapper.MetaDataManager;
import com.torvevia.datafederator.wrappers.XML.XMLWrapper.DataAccessManager;
import com.torvevia.datafederator.wrappers.XML.XMLWrapper.QueryManager;
import com.torvevia.datafederator.wrappers.XML.XMLWrapper.XMLWrapper;
import com.torvevia.datafederator.wrappers.XML.XMLWrapper.tools.filestat.Stat;
import com.torvevia.datafederator.wrappers.XML.XMLWrapper.tools.filestat.XMLWrapperFileStatFactory;

import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class XMLWrapperImpl implements XMLWrapper
{
  private QueryManager qm;
  private DataAccessManager dam;
  private ConnectionConfig cc;
  /**
   * Table definitions from METADATA; null until initMetadata runs.
   */
  private Map tables = null;
  private Map systemTables;
  private boolean metadataConfigured = false;
  
  private String schemaString;
  private boolean schemaConfigured = false;  
  
  private InfoNode in;
  
  public XMLWrapperImpl() throws WrapperException
  {
  }

  public void init(InfoNode infoNode, BootstrapContext bc) throws WrapperException
  {
    in = infoNode;
    if (infoNode != null)
    {
      // The CONFIG check tests for the element but hands the whole info node to initConfig.
      if (!schemaConfigured){
        InfoNodeEnumeration configINE = infoNode.getElements("CONFIG");
        if (configINE.hasMoreElements()){
          schemaConfigured = initConfig(infoNode);
        }
      }
      if (!metadataConfigured) {
        InfoNodeEnumeration metadataINE = infoNode.getElements("METADATA");
        if (metadataINE.hasMoreElements()) {
          // Only the first METADATA element is read.
          metadataConfigured = initMetadata (metadataINE.nextElement());
          if (metadataConfigured) {
              MetaDataManager metadataManager = new MetaDataManagerImpl();
              metadataManager.init(infoNode, bc);
              
              // Replaces any data access manager taken from CONFIG with one built from the same
              // info node.
              dam = new XMLWrapperDataAccessManagerImpl(infoNode, new XMLWDAccessConstants());
              qm = new QueryManagerImpl(tables, dam, metadataManager);
          }
          
        }
      }
      initSystemTables();      
    }
  }


  private boolean initConfig(InfoNode config) throws WrapperException {
    List confs = XMLWrapperConfigurationHelper.getDataAccessConfig(config);
    // The helper's list is positional: connection config, data access manager, schema string; a
    // list of any other size leaves the fields unchanged and reports not configured.
    if (confs.size()==3){
      cc = (ConnectionConfig)confs.get(0);
      dam = (DataAccessManager)confs.get(1);
      schemaString = (String)confs.get(2);
      if (schemaString!= null){
        return true;
      }else {
        return false;
      }
    }else {
      return false;
    }
  }

  private boolean initMetadata (InfoNode metadata) throws WrapperException
  {    
    tables = XMLWrapperConfigurationHelper.getMetadata (metadata);
    // An empty or null table map counts as not configured, so no query manager is built.
    if (tables != null && tables.keySet().size() > 0){
      return true;      
    }else {
      return false;
    }
  }
  
  private boolean initSystemTables() throws WrapperException {
    
    Stat st = XMLWrapperFileStatFactory.createStat(dam.getDataPathName(), dam.getDataPattern(), cc);
    st.init();
    List files = st.getFileList();
    if (files != null){      
      // Keys are the stat's file entries and values their list positions; a duplicate entry keeps
      // its last index, and Hashtable rejects null keys.
      systemTables = new Hashtable();
      for(int i=0;i<files.size();i++){
        systemTables.put(files.get(i),new Integer(i));
      }      
    }
    return true;
  }
  
  public InfoNode getInfoNode()
  {
    return in;
  }

  public WrapperPropertyInfo[] getWrapperPropertyInfo(Locale locale)
      throws WrapperException
  {
    return new WrapperPropertyInfo[0];
  }
  
  public void close()
  {
    // Only the metadata flag is cleared; schema settings and managers stay in place.
    metadataConfigured= false;
  }

  public WrapperConnection getConnection(WrapperPrincipal principal)
      throws WrapperException
  {
    // The principal is not used; every call returns a new connection bound to this wrapper.
    return new XMLWrapperConnectionImpl(this);
  }

  public boolean isSchemaConfigured() {
    return schemaConfigured;
  }
  
  public String getSchemaAsString(){
    return schemaString;
  }

  public Map getMetaData()
  {
    return tables;
  }

  public QueryManager getQueryManager()
  {
    return qm;
  }
  
  public DataAccessManager getDataAccessManager()
  {
    return dam;
  }

  public boolean isMetadataconfigured()
  {
    return metadataConfigured;
  }

}
