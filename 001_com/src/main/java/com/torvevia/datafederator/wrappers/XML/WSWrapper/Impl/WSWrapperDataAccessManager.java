/*
 * Supplies input streams for the web-service wrapper, reusing the configuration handling of
 * XMLWrapperDataAccessManagerImpl and reporting its protocol as "ws". getDataStreamList builds a
 * connection description from the first data access unit and the inherited connection settings. It
 * then wraps that description in a WSInputStreamListImpl for the requested table and bindings.
 */
package com.torvevia.datafederator.wrappers.XML.WSWrapper.Impl;

import com.torvevia.datafederator.spi.wrapper.InfoNode;
import com.torvevia.datafederator.wrappers.XML.Commons.Connection.Impl.ReadOnlyConnectionInfoNodeImpl;
import com.torvevia.datafederator.wrappers.XML.Commons.Connection.ReadOnlyConnectionInfoNode;
import com.torvevia.datafederator.wrappers.XML.Commons.Connection.WSConnectionInfoNodeImpl;
import com.torvevia.datafederator.wrappers.XML.Commons.Exception.XMLException;
import com.torvevia.datafederator.wrappers.XML.Commons.MetaData.XMLMetaData;
import com.torvevia.datafederator.wrappers.XML.Commons.Stream.InputStreamList;
import com.torvevia.datafederator.wrappers.XML.Commons.Stream.WebService.WSInputStreamListImpl;
import com.torvevia.datafederator.wrappers.XML.XMLWrapper.WDAccessConstants;
import com.torvevia.datafederator.wrappers.XML.XMLWrapper.impl.XMLWrapperDataAccessManagerImpl;

import java.util.Map;

public class WSWrapperDataAccessManager extends XMLWrapperDataAccessManagerImpl
{
    public WSWrapperDataAccessManager(InfoNode in, WDAccessConstants ak)
            throws XMLException
    {
        super(in, ak);
    }

    public String getProtocol()
    {
        return "ws";
    }

    public InputStreamList getDataStreamList(String tableName,
            Map<String, String> bindings, XMLMetaData xmm) throws XMLException
    {
        String dataPath = null;
        String dataPattern = null;

        // Only the first data access unit is used. With no units, or when its path or pattern is
        // null, null is returned and no stream list is created.
        if (das != null && das.size() > 0)
        {
            DataAccessUnit dau = das.get(0);
            dataPath = dau.getDataPath();
            dataPattern = dau.getDataPattern();
            if (dataPattern != null && dataPath != null)
            {
                // cc, timeout, the WS-I flag, encoding and proxy settings are fields inherited
                // from the superclass, combined here with the unit's path and pattern.
                ReadOnlyConnectionInfoNode rocin = new ReadOnlyConnectionInfoNodeImpl(
                        cc, dataPath, dataPattern, timeout, isWSICompliant,
                        dataEncoding, httpProxyServer, httpProxyPort);

                // The metadata, table name and bindings are attached so the stream list can
                // request data for that table.
                return new WSInputStreamListImpl(new WSConnectionInfoNodeImpl(
                        rocin, xmm, tableName, bindings));
            }
            else
            {
                // No input stream can be created.
                return null;
            }
        }
        else
        {
            // No input stream can be created.
            return null;
        }
    }
}
