/*
 * Reads a web-service wrapper's configuration tree of InfoNode elements and turns it into
 * connection settings and table metadata. The two public connection getters pick the CONFIG/WSDL
 * or CONFIG/SERVICE branch and pass it to a shared builder. That builder reads the branch's
 * CONNECTION and DATA children and adds the HTTP timeout, WS-I, proxy and encoding settings, which
 * the public single-value getters read from the root's attributes. getMetadata walks
 * TABLES/TABLE/COLUMN nodes into a name-keyed map of RTable objects and throws XMLException when
 * mandatory attributes are missing. All members are static and keep no state between calls.
 */
package com.torvevia.datafederator.wrappers.XML.WSWrapper.Impl;

import com.torvevia.datafederator.spi.wrapper.InfoNode;
import com.torvevia.datafederator.spi.wrapper.InfoNodeEnumeration;
import com.torvevia.datafederator.wrappers.PrintableEncrypt;
import com.torvevia.datafederator.wrappers.XML.Commons.Connection.ReadOnlyConnectionInfoNode;
import com.torvevia.datafederator.wrappers.XML.Commons.Exception.XMLException;
import com.torvevia.datafederator.wrappers.XML.Commons.Exception.XMLExceptionFactory;
import com.torvevia.datafederator.wrappers.XML.Commons.Tools.InfoNodeTools;
import com.torvevia.datafederator.wrappers.XML.datamodel.RColumn;
import com.torvevia.datafederator.wrappers.XML.datamodel.RTable;
import com.torvevia.datafederator.wrappers.XML.datamodel.impl.RColumnImpl;
import com.torvevia.datafederator.wrappers.XML.datamodel.impl.RTableImpl;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This class provides some helper functions for handling the wrapper xml
 * config node.
 */

public class WSWrapperConfigurationHelper
{

    /**
     * Returns connection settings built from the CONFIG/WSDL branch under the root, or null when
     * the root has no such branch.
     */
    public static ReadOnlyConnectionInfoNode getWSDLConnectionInfoNode(
            InfoNode rootInfo) throws XMLException
    {

        String[] path = new String[2];
        path[0] = "CONFIG";
        path[1] = "WSDL";

        return getReadOnlyConnectionInfoNode(rootInfo, path);
    }

    /**
     * Returns connection settings built from the CONFIG/SERVICE branch under the root, or null
     * when the root has no such branch.
     */
    public static ReadOnlyConnectionInfoNode getServiceDataConnectionInfoNode(
            InfoNode rootInfo) throws XMLException
    {

        String[] path = new String[2];
        path[0] = "CONFIG";
        path[1] = "SERVICE";

        return getReadOnlyConnectionInfoNode(rootInfo, path);
    }

    /**
     * Builds read-only connection info for the branch found at path. The first CONNECTION child
     * gives protocol, host, port, credentials and NTLM domain. The first DATA child gives path
     * name, pattern, query and fragment. The root node's own attributes give timeout, WS-I flag,
     * proxy and encoding. Returns null only when the branch itself is absent.
     */
    private static ReadOnlyConnectionInfoNode getReadOnlyConnectionInfoNode(
            InfoNode rootInfo, String[] path) throws XMLException
    {

        InfoNode wsdlIN = getNodeByPath(rootInfo, path);

        if (wsdlIN != null)
        {
            String[] cp = new String[1];
            cp[0] = "CONNECTION";

            InfoNode connIN = getNodeByPath(wsdlIN, cp);

            String protocol = connIN
                    .getAttributeValue("PROTOCOL");
            String host = connIN
                    .getAttributeValue("HOST");
            String port = connIN
                    .getAttributeValue("PORT");
            String username = connIN
                    .getAttributeValue("USERNAME");
            String password = connIN
                    .getAttributeValue("PASSWORD");
            String ntlmDomain = connIN
                    .getAttributeValue("NTLMDOMAIN");

            String isPasswordEncryptedString = connIN
                    .getAttributeValue("ISPASSWORDENCRYPTED");
            // A Boolean built from a string is true only for "true" in any letter case, so a
            // missing or other value leaves the password exactly as read.
            if (new Boolean(isPasswordEncryptedString).booleanValue())
            {
                try
                {
                    password = PrintableEncrypt.decrypt(password);
                }
                catch (IllegalArgumentException e)
                {
                    // The password is kept as read when it cannot be decrypted.
                }
            }

            // These settings are read from the root node rather than from the branch, so WSDL and
            // SERVICE connections of one wrapper share them.
            int timeout = getHTTPTimeout(rootInfo);
            boolean isWSICompliant = getIsWSICompliant(rootInfo);
            String httpProxyServer = getHttpProxyServer(rootInfo);
            int httpProxyPort = getHttpProxyPort(rootInfo);
            String encoding = getDataEncoding(rootInfo);

            String[] cd = new String[1];
            cd[0] = "DATA";

            InfoNode dataIN = getNodeByPath(wsdlIN, cd);

            String apath = dataIN
                    .getAttributeValue("PATHNAME");
            String pattern = dataIN
                    .getAttributeValue("PATTERN");
            String query = dataIN
                    .getAttributeValue("QUERY");
            String fragment = dataIN
                    .getAttributeValue("FRAGMENT");

            // The constructor takes host before protocol, so the argument order here must follow
            // its parameter list exactly.
            ReadOnlyConnectionInfoNode cin = new ConnectionInfoNodeImpl(host,
                    protocol, port, username, password, apath, pattern, query,
                    fragment, timeout, isWSICompliant, encoding, ntlmDomain,
                    httpProxyServer, httpProxyPort);

            return cin;
        }
        else
        {
            return null;
        }
    }

    /**
     * Returns a first node that is calculated based on the current one and on
     * the roots of the path. The path is an array of Strings, each identifying
     * the element name for each level. The path will include only the elements
     * that are under the root node.
     * 
     * @param root
     * @param path
     * @return
     */
    private static InfoNode getNodeByPath(InfoNode root, String[] path)
    {

        InfoNode temp = root;

        InfoNodeEnumeration ine;
        // Walks one level per path entry, e.g. {CONFIG, WSDL} goes from root to its first CONFIG
        // child and then to that node's first WSDL child. An empty path returns root itself, and a
        // level with no match returns null.
        for (int i = 0; i < path.length; i++)
        {
            ine = temp.getElements(path[i]);
            // Only the first matching node of each level is followed.
            if (ine == null)
            {
                return null;
            }
            if (!ine.hasMoreElements())
            {
                return null;
            }
            temp = ine.nextElement();
        }
        return temp;
    }

    /**
     * Method will take out the following from the config node : PATHNAME(rez[0]),
     * PATTERN(rez[1]).
     * 
     * @param config
     * @return
     */
    public static String[] getServiceDataAttributes(InfoNode config)
    {

        // Follows the first CONFIG, then SERVICE, then DATA element in turn; if any level has
        // none, null is returned.
        InfoNodeEnumeration configNodeEnumeration = config
                .getElements("CONFIG");
        if (configNodeEnumeration.hasMoreElements())
        {
            InfoNode configNode = configNodeEnumeration.nextElement();
            InfoNodeEnumeration serviceNodeEnumeration = configNode
                    .getElements("SERVICE");
            if (serviceNodeEnumeration.hasMoreElements())
            {
                InfoNode serviceNode = serviceNodeEnumeration.nextElement();
                InfoNodeEnumeration dataServiceEnumeration = serviceNode
                        .getElements("DATA");
                if (dataServiceEnumeration.hasMoreElements())
                {
                    InfoNode dataServiceNode = dataServiceEnumeration
                            .nextElement();
                    // Slots 0 and 1 receive PATHNAME and PATTERN, and slot 2 stays null.
                    String[] rez = new String[3];
                    rez[0] = dataServiceNode
                            .getAttributeValue("PATHNAME");
                    rez[1] = dataServiceNode
                            .getAttributeValue("PATTERN");
                    return rez;
                }
            }
        }
        return null;
    }

    /**
     * This method extracts the metadata attributes from the wrapper xml config
     * node.
     * 
     * @param metadata
     * @return
     * @throws XMLException
     */
    public static Map<String, RTable> getMetadata(InfoNode metadata)
            throws XMLException
    {

        Map<String, RTable> tables = null;

        // Default behavior is that there is only one tables node.
        InfoNodeEnumeration tablesIN = metadata.getElements("TABLES");

        // Each TABLES node replaces the map, so with several TABLES nodes only the last one's
        // tables are returned; with none, the result is null.
        while (tablesIN.hasMoreElements())
        {

            // LinkedHashMap keeps tables in document order; a repeated NAME replaces the earlier
            // table but keeps its first position.
            tables = new LinkedHashMap<String, RTable>();

            InfoNodeEnumeration tableIN = tablesIN.nextElement().getElements(
                    "TABLE");

            while (tableIN.hasMoreElements())
            {

                InfoNode tableInfo = tableIN.nextElement();

                String tableName = tableInfo.getAttributeValue("NAME");
                String tableIDPath = tableInfo.getAttributeValue("PATH");
                String tableDesc = tableInfo.getAttributeValue("DESC");

                // NAME and PATH are mandatory for a table, while DESC may be null.
                if (tableName == null || tableIDPath == null) { throw XMLExceptionFactory
                        .errorMANDATORYTABLEATTRIBUTEMISSINGERROR(); }

                RTable table = new RTableImpl(tableName, tableIDPath, tableDesc);

                tables.put(tableName, table);

                InfoNodeEnumeration columnIN = tableInfo
                        .getElements("COLUMN");

                while (columnIN.hasMoreElements())
                {

                    InfoNode columnInfo = columnIN.nextElement();

                    String attName = columnInfo.getAttributeValue("NAME");
                    String primaryKey = columnInfo.getAttributeValue("PRIMARYKEY");
                    String foreignKey = columnInfo.getAttributeValue("FOREIGNKEY");
                    String path = columnInfo.getAttributeValue("PATH");
                    String type = columnInfo.getAttributeValue("TYPE");
                    String size = columnInfo.getAttributeValue("SIZE");
                    String nillable = columnInfo.getAttributeValue("ISNULLABLE");
                    String system = columnInfo.getAttributeValue("SYSTEM");
                    String columnDesc = columnInfo.getAttributeValue("DESC");

                    String fkcname = null;
                    String fktname = null;

                    // NAME, PRIMARYKEY, FOREIGNKEY, TYPE, SIZE and ISNULLABLE are mandatory; PATH,
                    // SYSTEM and DESC may be null.
                    if (attName == null || primaryKey == null
                            || foreignKey == null || type == null
                            || size == null || nillable == null) { throw XMLExceptionFactory
                            .errorMANDATORYCOLUMNATTRIBUTEMISSINGERROR(); }

                    // For a foreign-key column, InfoNodeTools must find a FKCOLUMN node along the
                    // listed element path whose name attribute equals the column name; otherwise
                    // the foreign-key error is thrown. fkcname and fktname still go to the column
                    // as null.
                    if (new Boolean(foreignKey).booleanValue())
                    {
                        InfoNode mapInfoNode = InfoNodeTools
                                .getInfoNodeByAttributeValue(
                                        tableInfo,
                                        new String[]
                                        { "TABLE", "FOREIGNKEYDEFINITIONS",
                                                "FOREIGNKEYDEFINITION",
                                                "COLUMNMAPPING", "FKCOLUMN" },
                                        "name", attName);
                        if (mapInfoNode == null) { throw XMLExceptionFactory
                                .errorWDFKCNAMEFKTNAMENULLERROR(); }
                    }

                    RColumn att = null;

                    // A PATH attribute takes precedence over SYSTEM, and such a column is never
                    // flagged as a file-id or file-name column.
                    if (path != null)
                    {
                        att = new RColumnImpl(attName, new Boolean(primaryKey)
                                .booleanValue(),
                                new Boolean(foreignKey).booleanValue(), fkcname,
                                fktname, path, type, size, new Boolean(nillable)
                                        .booleanValue(), false, false, columnDesc);
                    }
                    else
                    {
                        // For the cases where it is there is a system attribute
                        // instead of a path attribute.
                        if (system == null)
                            { throw XMLExceptionFactory
                                    .errorNOPATHORSYSTEMATTERROR(attName); }
                        else if (system.equalsIgnoreCase("NONE")) { throw XMLExceptionFactory
                                .errorNOPATHORSYSTEMATTERROR(attName); }

                        // SYSTEM set to FILEID or FILENAME, in any case, sets the matching flag.
                        // Any other value except NONE leaves both flags false, e.g. SYSTEM="OTHER"
                        // yields a plain column with a null path.
                        boolean isFID = false;
                        boolean isFN = false;

                        if (system.equalsIgnoreCase("FILEID"))
                        {
                            isFID = true;
                            isFN = false;
                        }

                        if (system.equalsIgnoreCase("FILENAME"))
                        {
                            isFID = false;
                            isFN = true;
                        }

                        att = new RColumnImpl(attName, new Boolean(primaryKey)
                                .booleanValue(),
                                new Boolean(foreignKey).booleanValue(), fkcname,
                                fktname, path, type, size, new Boolean(nillable)
                                        .booleanValue(), isFID, isFN, columnDesc);
                    }

                    // The table is already in the map, so adding columns here fills the object
                    // that the map returns.
                    table.addColumn(att);
                }
            }
        }
        return tables;
    }

    public static int getHTTPTimeout(InfoNode rootInfo) throws XMLException
    {
        String httpConnectionTimeout = rootInfo
                .getAttributeValue("HTTPCONNECTIONTIMEOUT");

        // -1 is returned when the attribute is missing or blank. Otherwise the text, untrimmed,
        // must parse as an int: "30000" gives 30000, and "30s" raises the invalid-timeout
        // XMLException.
        int timeout = -1;

        if (httpConnectionTimeout != null
                && httpConnectionTimeout.trim().length() > 0)
        {
            try
            {
                timeout = Integer.parseInt(httpConnectionTimeout);
            }
            catch (NumberFormatException nfe)
            {
                throw XMLExceptionFactory
                        .invalidHTTPTimetoutInWD(nfe.getLocalizedMessage());
            }
        }
        return timeout;
    }

    public static boolean getIsWSICompliant(InfoNode rootInfo)
            throws XMLException
    {
        // wsicompliancy
        String wsiCompliancy = rootInfo
                .getAttributeValue("WSICOMPLIANT");

        // WS-I compliance defaults to true and is kept only when the attribute is missing or
        // blank. Any other value other than "true" in some case, such as "no", gives false.
        boolean wsiCompliant = true;

        if (wsiCompliancy != null && wsiCompliancy.trim().length() > 0)
        {
            wsiCompliant = new Boolean(wsiCompliancy).booleanValue();
        }

        return wsiCompliant;
    }

    public static String getDataEncoding(InfoNode rootInfo)
            throws XMLException
    {
        // dataEncoding
        String dataEncoding = rootInfo
                .getAttributeValue("DATAENCODING");

        // A blank or missing encoding yields null; a non-blank one is returned untrimmed.
        if (dataEncoding != null && dataEncoding.trim().length() > 0)
            return dataEncoding;
        else
            return null;
    }

    public static String getHttpProxyServer(InfoNode rootInfo)
    {
        // http proxy server
        String httpProxyServer = rootInfo
                .getAttributeValue("HTTPPROXYSERVER");
        // The proxy host is returned trimmed, e.g. " proxy " becomes "proxy", and a blank value
        // yields null.
        if (httpProxyServer != null && httpProxyServer.trim().length() > 0)
        {
            return httpProxyServer.trim();
        }
        else
        {
            return null;
        }
    }

    public static int getHttpProxyPort(InfoNode rootInfo) throws XMLException
    {
        // http proxy port
        String httpProxyPort = rootInfo
                .getAttributeValue("HTTPPROXYPORT");
        // -1 means no proxy port is set. A non-blank value must parse as an int, or the
        // invalid-proxy-port XMLException is thrown.
        if (httpProxyPort != null && httpProxyPort.trim().length() > 0)
        {
            try
            {
                return Integer.parseInt(httpProxyPort);
            }
            catch (NumberFormatException nfe)
            {
                throw XMLExceptionFactory
                        .invalidProxyPortInWD(nfe.getLocalizedMessage());
            }
        }
        else
        {
            return -1;
        }
    }
}
