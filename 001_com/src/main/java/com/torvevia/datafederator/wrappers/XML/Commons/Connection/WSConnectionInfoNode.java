package com.torvevia.datafederator.wrappers.XML.Commons.Connection;

import com.torvevia.datafederator.wrappers.XML.Commons.Exception.XMLException;
import com.torvevia.datafederator.wrappers.XML.Commons.MetaData.Impl.SOAPHeaderDescriptor;
import com.torvevia.datafederator.wrappers.XML.Commons.Security.XMLCredentials;
import com.torvevia.datafederator.wrappers.XML.Commons.Stream.WebService.WSNamespace;
import com.torvevia.datafederator.wrappers.XML.Commons.Stream.WebService.WSParameter;

import java.util.Map;

/**
 * Holds the connection information related to WS especially.
 * 
 */
public interface WSConnectionInfoNode extends ReadOnlyConnectionInfoNode {

	/**
	 * 
	 * @return op
	 */
	public String getOperationName();

	/**
	 * 
	 * @return op-xml
	 */
	public String getSOAPXMLOperationName();

	/**
	 * 
	 * @return ns
	 */
	public WSNamespace getNamespace();

	/**
	 * 
	 * @return parameters
	 */
	public Map<String, WSParameter> getParameters();

	/**
	 * 
	 * @return (optional) SOAP action
	 */
	public String getSOAPAction();

	/**
	 * 
	 * @return binding use
	 */
	public String getBindingUse();

	/**
	 * 
	 * @return binding style
	 */
	public String getBindingStyle();

	/**
	 * 
	 * @return isWrapped "true", "false"
	 */
	public String getIsWrapped();

	/**
	 * 
	 * @return credentials (if any) for this connection
	 */
	public XMLCredentials getCredentials() throws XMLException;

	/**
	 * 
	 * @return the SOAP header defined for this table
	 */
	public SOAPHeaderDescriptor getSOAPHeader();
	
	/**
	 * 
	 * @return whether namespaces should be added in parameters
	 */
	public Boolean addNamespaceInParameter();

	/**
	 * 
	 * @return qualified status for a column
	 */
	public Boolean isXMLQualified(String tableName, String columnName);

	/**
	 * 
	 * @return value of WSI compliant option
	 */
	public boolean isWSICompliant();

	/**
	 * 
	 * @return HTTP proxy server
	 */
	public String getHttpProxyServer();

	
	/**
	 * 
	 * @return HTTP proxy port
	 */
	public int getHttpProxyPort();
}
