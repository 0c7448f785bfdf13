/*
 * Web service connection node that combines a wrapped general node with per-table metadata.
 * General getters come from the base class or forward to the wrapped node. Service getters such as
 * namespace, operation, SOAP action, credentials, header and binding attributes are looked up in
 * the XMLMetaData by the stored table name on every call, so nothing is cached here. The parameter
 * map is returned as stored.
 */
package com.torvevia.datafederator.wrappers.XML.Commons.Connection;

import com.torvevia.datafederator.wrappers.XML.Commons.Exception.XMLException;
import com.torvevia.datafederator.wrappers.XML.Commons.MetaData.Impl.SOAPHeaderDescriptor;
import com.torvevia.datafederator.wrappers.XML.Commons.MetaData.XMLMetaData;
import com.torvevia.datafederator.wrappers.XML.Commons.Security.XMLCredentials;
import com.torvevia.datafederator.wrappers.XML.Commons.Stream.WebService.WSNamespace;

import java.util.Map;

/**
 * Specifies the functionality for read-only access to GENERAL and WS specific
 * connection information.
 * 
 */
public class WSConnectionInfoNodeImpl extends AbstractConnectionInfoNode implements WSConnectionInfoNode {

    private XMLMetaData xmm;

    /**
     * Key for every table metadata lookup; it is handed to the metadata unchanged, even when null.
     */
    private String      tableName;

    private Map<?, ?>   parameters;

    public WSConnectionInfoNodeImpl(ReadOnlyConnectionInfoNode wocin,
                                    XMLMetaData xmm,
                                    String tableName,
                                    Map<?, ?> parameters) {
        super(wocin);
        this.xmm = xmm;
        this.tableName = tableName;
        this.parameters = parameters;
    }

    public WSNamespace getNamespace() {
        // Builds a new WSNamespace on each call from the table's namespace.
        return new WSNamespace(xmm.getTableNamespace(tableName));
    }

    public String getOperationName() {
        return xmm.getTableOperation(tableName);
    }

    public Map getParameters() {
        return parameters;
    }

    public String getSOAPAction() {
        return xmm.getSOAPAction(tableName);
    }

    public XMLCredentials getCredentials() throws XMLException {
        return xmm.getCredentials(tableName);
    }

    public String getBindingStyle() {
        // Binding style, binding use, the wrapped flag and the SOAP XML operation name are read as
        // table attributes under fixed upper-case keys and come back as text, for example "true"
        // or "false" for ISWRAPPED.
        return xmm.getTableAttributeValue(tableName, "BINDINGSTYLE");
    }

    public String getBindingUse() {
        return xmm.getTableAttributeValue(tableName, "BINDINGUSE");
    }

    public String getIsWrapped() {
        return xmm.getTableAttributeValue(tableName, "ISWRAPPED");
    }

    public SOAPHeaderDescriptor getSOAPHeader() {
        return xmm.getSOAPHeader(tableName);
    }

    public String getSOAPXMLOperationName() {
        return xmm.getTableAttributeValue(tableName, "SOAPXMLOPERATIONNAME");
    }
    public Boolean addNamespaceInParameter(){
       return xmm.addNamespaceInParameter();
    }
    
    /**
     * Uses the tableName argument, not the stored field, so a caller can query any table's column.
     */
    public Boolean isXMLQualified(String tableName, String columnName) {
       return xmm.isXMLQualified(tableName, columnName);
    }

    /**
     * This getter and the four after it are not in the base class, so they forward directly to the
     * wrapped node.
     */
    public int getHTTPConnectionTimeout() {
        return rocin.getHTTPConnectionTimeout();
    }

    public boolean isWSICompliant() {
        return rocin.isWSICompliant();
    }

    public String getDataEncoding() {
        return rocin.getDataEncoding();
    }
 
    public String getHttpProxyServer() {
       return rocin.getHttpProxyServer();
    }
 
    public int getHttpProxyPort() {
       return rocin.getHttpProxyPort();
    }
 
}
