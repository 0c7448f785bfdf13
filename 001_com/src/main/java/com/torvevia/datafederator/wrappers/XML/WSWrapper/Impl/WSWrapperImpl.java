/*
 * Sets up a web-service wrapper from its configuration node. init stores the bootstrap context and
 * reads the METADATA tables. Only when at least one table is found does it initialise the metadata
 * manager and build a data access manager and a query manager over those tables. The WSDL
 * connection node is looked up on every init, with or without tables, and getServiceMetaData later
 * reads the service description from it. Statements reach the query manager through
 * getQueryManager, which returns null while no tables have been configured.
 */
package com.torvevia.datafederator.wrappers.XML.WSWrapper.Impl;

import com.torvevia.datafederator.spi.wrapper.BootstrapContext;
import com.torvevia.datafederator.spi.wrapper.InfoNode;
import com.torvevia.datafederator.spi.wrapper.InfoNodeEnumeration;
import com.torvevia.datafederator.spi.wrapper.MultipleThreadsModel;
import com.torvevia.datafederator.spi.wrapper.WrapperConnection;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperPrincipal;
import com.torvevia.datafederator.spi.wrapper.WrapperPropertyInfo;
import com.torvevia.datafederator.wrappers.XML.Commons.Connection.ReadOnlyConnectionInfoNode;
import com.torvevia.datafederator.wrappers.XML.Commons.Exception.XMLException;
import com.torvevia.datafederator.wrappers.XML.Commons.Exception.XMLExceptionFactory;
import com.torvevia.datafederator.wrappers.XML.Commons.Stream.InputStreamList;
import com.torvevia.datafederator.wrappers.XML.Commons.Stream.XMLInputStreamListFactory;
import com.torvevia.datafederator.wrappers.XML.WSWrapper.MetaData.ServiceMetaData;
import com.torvevia.datafederator.wrappers.XML.WSWrapper.MetaData.ServiceMetaDataImpl;
import com.torvevia.datafederator.wrappers.XML.WSWrapper.MetaDataManager;
import com.torvevia.datafederator.wrappers.XML.WSWrapper.WSWrapper;
import com.torvevia.datafederator.wrappers.XML.XMLWrapper.DataAccessManager;
import com.torvevia.datafederator.wrappers.XML.XMLWrapper.QueryManager;
import com.torvevia.datafederator.wrappers.XML.XMLWrapper.impl.QueryManagerImpl;
import com.torvevia.datafederator.wrappers.XML.XMLWrapper.impl.WSWDAccessConstants;

import java.io.InputStream;
import java.util.Locale;
import java.util.Map;

/**
 * WSWrapper - Implementation
 */
public class WSWrapperImpl
  implements WSWrapper, MultipleThreadsModel
{
  /**
   * Created together with the wrapper but initialised only inside init, and only when tables were
   * configured; getMetaDataManager returns it in either case.
   */
  private MetaDataManager metadataManager = new MetaDataManagerImpl();
  
  private ReadOnlyConnectionInfoNode wsdlInfoNode;
  
  protected QueryManager queryManager;
  
  private DataAccessManager dam;
  
  /**
   * Table definitions set by initMetadata; they may be empty or null, and they are handed to the
   * query manager only when non-empty.
   */
  private Map tables;
  
  /**
   * Set from initMetadata's result; once true, later configureMetadata calls leave the tables as
   * they are.
   */
  private boolean metadataConfigured;
  
  private BootstrapContext bc;
  
  public WSWrapperImpl()
  {
  }
  
  /* (non-Javadoc)
   * @see com.torvevia.datafederator.wrappers.XML.WSWrapper.WSWrapper#getConnection(com.torvevia.datafederator.spi.wrapper.WrapperPrincipal)
   */
  public WrapperConnection getConnection(WrapperPrincipal principal)
    throws WrapperException
  {
    // Each call builds a new connection tied to this wrapper and the given principal.
    return new WSWrapperConnectionImpl(this, principal);
  }
  
  /* (non-Javadoc)
   * @see com.torvevia.datafederator.wrappers.XML.WSWrapper.WSWrapper#getWrapperPropertyInfo(java.util.Locale)
   */
  public WrapperPropertyInfo[] getWrapperPropertyInfo(Locale locale)
    throws WrapperException
  {
    return new WrapperPropertyInfo[0];
  }
  
  /* (non-Javadoc)
   * @see com.torvevia.datafederator.wrappers.XML.WSWrapper.WSWrapper#close()
   */
  public void close()
  {
  }
  
  /* (non-Javadoc)
   * @see com.torvevia.datafederator.wrappers.XML.WSWrapper.WSWrapper#getServiceMetaData()
   */
  public ServiceMetaData getServiceMetaData()
    throws XMLException
  {
    // Needs init to have run first so that wsdlInfoNode is set. A null stream list returns null,
    // an empty list raises the no-WSDL error, and otherwise only the first stream is parsed.
    InputStreamList wsdlStreamList = XMLInputStreamListFactory.getInputStreamList(wsdlInfoNode);
    if(wsdlStreamList != null){
	    if (wsdlStreamList.hasMoreStreams())
	    {
	      wsdlStreamList.open();
	      InputStream wsdlStream = wsdlStreamList.getNextStream();
	      return new ServiceMetaDataImpl(wsdlStream, wsdlInfoNode);
	    }
	    throw XMLExceptionFactory.errorNoWSDLDefinitionFound();
    }
    return null;
  }
  
  /**
   * Reads the METADATA element once and records whether any tables were configured.
   */
  public void configureMetadata(InfoNode in) throws WrapperException {
	  // A null node does nothing. Only the first METADATA element counts; if it is absent or
	  // defines no table, metadataConfigured stays false and a later call may try again.
	  if (in != null){
		if(!metadataConfigured){
		    InfoNodeEnumeration metadataINE = in.getElements("METADATA");
		    if (metadataINE.hasMoreElements())
		    {
		      InfoNode metadataIN = metadataINE.nextElement();
		      metadataConfigured = initMetadata(metadataIN);
		    }
		}
	  }
  }
  
  /* (non-Javadoc)
   * @see com.torvevia.datafederator.spi.wrapper.MultipleThreadsModel#init(com.torvevia.datafederator.spi.wrapper.InfoNode, com.torvevia.datafederator.spi.wrapper.BootstrapContext)
   */
  public void init(InfoNode nodeInfo, BootstrapContext bc)
    throws WrapperException
  {
    this.bc = bc;
    // Metadata must be read before the managers below are built, because the check that follows
    // depends on its result.
    configureMetadata(nodeInfo);
    // With no tables, the metadata manager stays uninitialised and queryManager keeps its earlier
    // value, which is null on a fresh instance.
    if(metadataConfigured){
	    metadataManager.init(nodeInfo, this.bc);
	    dam = new WSWrapperDataAccessManager(nodeInfo,new WSWDAccessConstants());
	    queryManager = new QueryManagerImpl(tables, dam, metadataManager);
    }
    //Get WSDL Connection Info Node
    wsdlInfoNode = WSWrapperConfigurationHelper.getWSDLConnectionInfoNode(nodeInfo);
  }
  
  public QueryManager getQueryManager(){
	  return this.queryManager;
  }
  
  /**
   * @return true if the metadata defines at least one table
   */
  public boolean initMetadata(InfoNode in) throws WrapperException{
	  // Example: a map with two table entries gives true; an empty map or null gives false, and
	  // tables keeps that value either way.
	  tables = WSWrapperConfigurationHelper.getMetadata(in);
	  if(tables!=null && tables.keySet().size() > 0)
		  return true;
	  return false;
  }

/* (non-Javadoc)
 * @see com.torvevia.datafederator.wrappers.XML.WSWrapper.WSWrapper#getMetaDataManager()
 */
public MetaDataManager getMetaDataManager() {
	return this.metadataManager;
}
}
