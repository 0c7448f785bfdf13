package com.torvevia.datafederator.sourcedefiner.tools;

import com.torvevia.datafederator.sourcedefiner.connection.ConnectionException;
import com.torvevia.datafederator.sourcedefiner.connection.QueryResult;
import com.torvevia.datafederator.sourcedefiner.connection.QueryServerConnection;
import com.torvevia.datafederator.sourcedefiner.connection.Tuple;
import com.torvevia.datafederator.sourcedefiner.definers.xml.Protocol;
import com.torvevia.datafederator.sourcedefiner.impl.WDDeployer;

import java.text.MessageFormat;
import java.util.List;

/**
 * This class makes it possible to browse files made available through <i>FileBrowserWrapper</i> connector.
 * The typical usage of this class is the following:<br>
 * <ol><li>create a FileBrowser.</li>
 * <li>retrieve default file list through browse(null).</li>
 * <li>retrieve next files and parent and sub directories list through browse(selectedDirectory or file).</li>
 * <li>close the FileBrowser to free any used resources.</li></ol>
 */
public class FileBrowser {

    /**
     * MessageFormat placeholders are filled in order: protocol, host, port, username, password.
     * Every value must be XML-escaped first because it lands inside a quoted attribute.
     */
    private static final String WD_TEMPLATE_FTP =
        "<!DOCTYPE Wrapper SYSTEM \"leselect:dtd/filebrowser_wrapper.dtd\">" +
        "<Wrapper WrapperName=\"FileBrowserWrapper\">" +
        "    <Parameters>" +
        "            <Connection" +
        "            protocol=\"{0}\"" +
        "            host=\"{1}\"" +
        "            port=\"{2}\"" +
        "            username=\"{3}\"" +
        "            password=\"{4}\"" +
        "            />" +
        "    </Parameters>" +
        "</Wrapper>";

    /**
     * Same layout as the FTP template but with no port, so the username is {2} and the password is
     * {3}.
     */
    private static final String WD_TEMPLATE_SMB =
        "<!DOCTYPE Wrapper SYSTEM \"leselect:dtd/filebrowser_wrapper.dtd\">" +
        "<Wrapper WrapperName=\"FileBrowserWrapper\">" +
        "    <Parameters>" +
        "            <Connection" +
        "            protocol=\"{0}\"" +
        "            host=\"{1}\"" +
        "            username=\"{2}\"" +
        "            password=\"{3}\"" +
        "            />" +
        "    </Parameters>" +
        "</Wrapper>";


    /**
     * Query patterns
     */
    private static final String QUERY_TEMPLATE_DEFAULT_DIR =
        "select F.queryPath, F.filePath, F.fileName, F.fileTypeID, F.fileTypeName from {0}.PUBLIC.FILES F, {0}.PUBLIC.DEFAULT_DIR D where F.queryPath=D.defaultDirPath order by F.fileTypeID, F.fileName";
        
    /**
     * MessageFormat treats a single quote as an escape, so each SQL quote is doubled here. The
     * path in {1} still has to be SQL-escaped before formatting.
     */
    private static final String QUERY_TEMPLATE =
        "select F.queryPath, F.filePath, F.fileName, F.fileTypeID, F.fileTypeName from {0}.PUBLIC.FILES F where F.queryPath=''{1}'' order by F.fileTypeID, F.fileName";

    private QueryServerConnection connection;
    private WDDeployer deployer;
    private String wrapperAddress;
    private String connectorConfig;
    
    /**
     * Builds a FileBrowser from the given information.
     * 
     * @param protocol = a Protocol to know either it is a FTP or a SMB access
     * @param host = network name of the FTP or SMB server
     * @param port = port used to Connect to the FTP, useless in SMB mode
     * @param username = username used to connect to the FTP or the SMB server
     * @param password = password associated to the username used to connect to the FTP or the SMB server
     * @param connection = a QueryServerConnection to connect to the DataFederator server
     * @param deployer = a WDDeployer needed to open the FileBrowserWrapper
     * @param wrapperAddress = the logical address of this FileBrowserWrapper instance
     * @throws FileBrowserException if the given protocol is not supported
     */
    public FileBrowser(Protocol protocol, String host, String port, String username, String password,
            QueryServerConnection connection, WDDeployer deployer, String wrapperAddress)
            throws FileBrowserException {

    	// A null protocol throws NullPointerException in the final branch when toString is called
    	// on it, not an unsupported-protocol exception.
    	if (Protocol.smb.equals(protocol)) {
        	// Null credentials become empty attributes. A null host stays null, and MessageFormat
        	// writes it as the text "null".
        	Object[] args = new String[] { protocol.toString(), escapeXml(host),
        			username == null ? "" : escapeXml(username),
        			password == null ? "" : escapeXml(password), };
	        connectorConfig = MessageFormat.format(WD_TEMPLATE_SMB, args);
        }
        else if (Protocol.ftp.equals(protocol)) {
        	Object[] args = new String[] { protocol.toString(), escapeXml(host),
        			port == null ? "" : escapeXml(port),
        			username == null ? "" : escapeXml(username),
        			password == null ? "" : escapeXml(password) };
	        connectorConfig = MessageFormat.format(WD_TEMPLATE_FTP, args);
        }
        else {
			throw FileBrowserException.createUnsupportedProtocolException(protocol.toString());
        }
    	
        // Nothing is deployed here. The wrapper only exists after open(), so browse() must come
        // after open().
        this.connection = connection;
        this.deployer = deployer;
        this.wrapperAddress = wrapperAddress;
    }

    /**
     * Escapes a value so it can be placed inside an XML attribute of the connector configuration.
     */
    private static String escapeXml(String value) {
        // Returns null for null input so the caller decides whether a null becomes an empty
        // string.
        if (value == null) {
            return null;
        }
        // The ampersand must be replaced first, otherwise the ampersands added by the later
        // replacements would be escaped twice.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    /**
     * Escapes a value so it can be placed inside a quoted SQL string literal.
     */
    private static String escapeSqlLiteral(String value) {
        // Doubles single quotes, for example O'Brien becomes O''Brien. Throws NullPointerException
        // on null, so callers pass only non-null paths.
        return value.replace("'", "''");
    }


    /**
     * Returns related files and directories. If queryPath is not defined or the underlying file or directory does not exist, the 
     * default file and directories are returned. If queryPath is a directory, the FileBrowser will return its files and parent and sub directories
     * based on the directory path. If queryPath is a file, the FileBrowser will return its parent and sub directories based on the parent directory
     * of this file.
     * 
     * @param queryPath = a string representing the path of a file or directory on the FTP or the SMB server
     * @return a FileBrowserResult containing the browsed files and directories
     * @throws FileBrowserException when an Exception occurs during this browsing
     */
    public FileBrowserResult browse(String queryPath) throws FileBrowserException {
        try {
            // A blank or whitespace-only path is treated the same as null and gives the default
            // directory.
            if (queryPath == null || queryPath.trim().length() == 0) {
                return new FileBrowserResult(getDefaultFileList().getResults());
            }
            else {
                try {
                    // Only the path is escaped. The wrapper address is put into the query as it
                    // is, as a schema name.
                    Object[] queryArgs = new String[] { wrapperAddress, escapeSqlLiteral(queryPath) };
                    String query = MessageFormat.format(QUERY_TEMPLATE, queryArgs);
                    return new FileBrowserResult(this.connection.getQueryResult(query).getResults());
                }
                catch (ConnectionException e) {
                    // the query has failed
                    // it can be because the file does not exist
                    // or it is the children of an existing directory
                    // first try to find the parent of this pseudo-file
                    String normalizedPath = queryPath.replaceAll("\\\\", "/"); // the directory separator is now '/' in all cases
                    int lastSeparatorIndex = normalizedPath.lastIndexOf("/");
                    // Since the first test implies the second, this simply checks whether the
                    // index is at most 1. It catches paths with no separator, a leading "/" only,
                    // or a drive-style "C:" prefix; for example "/a" has index 0 and falls back to
                    // the default list.
                    if (lastSeparatorIndex <= 0 || lastSeparatorIndex <= 1) {
                        return new FileBrowserResult(queryPath, getDefaultFileList().getResults());
                    }
                    else {
                        // For "/dir/sub/x" this gives the name "x" and the parent "/dir/sub/". The
                        // parent keeps its trailing separator.
                        String fileName = normalizedPath.substring(lastSeparatorIndex+1);
                        String parentPath = normalizedPath.substring(0, lastSeparatorIndex+1);
                        
                        Object[] pseudoQueryArgs = new String[] { wrapperAddress, escapeSqlLiteral(parentPath) };
                        String pseudoQuery = MessageFormat.format(QUERY_TEMPLATE, pseudoQueryArgs);
                        try {
                            List<Tuple> pseudoQueryResults = this.connection.getQueryResult(pseudoQuery).getResults();
                            // The unmatched name is passed along, so the result path becomes the
                            // parent plus this name even when no such file exists.
                            return new FileBrowserResult(fileName, pseudoQueryResults);
                        }
                        catch (ConnectionException pseudoQueryException) {
                            // the parent directory could not be browsed either
                            return new FileBrowserResult(queryPath, getDefaultFileList().getResults());
                        }
                    }
                }
            }
        }
        catch (ConnectionException cause) {
            // Only failures of the default-list query reach this outer catch. Failures of the
            // direct query are handled by the fallbacks above.
            throw FileBrowserException.createConnectionException(cause);
        }
    }

    private QueryResult getDefaultFileList() throws ConnectionException {
        Object[] queryArgs = new String[] { wrapperAddress };
        String query = MessageFormat.format(QUERY_TEMPLATE_DEFAULT_DIR, queryArgs);
        return this.connection.getQueryResult(query);
    }

    /**
     * Opens the FileBrowser.
     * 
     * @throws ConnectionException
     *             if an Exception occurs during the FileBrowserWrapper opening
     */
    public void open() throws ConnectionException {
    	// Must be called before browse(). The third and fourth arguments are passed as false and
    	// null, and their meaning is defined by WDDeployer.
    	deployer.deploy(wrapperAddress, connectorConfig, false, null);
    }

    /**
     * Closes the FileBrowser. This free all resources hold by this FileBrowser.
     * 
     * @throws FileBrowserException
     *             when an Exception occurs during this FileBrowserWrapper
     */
    public void close() throws FileBrowserException {
        try {
            // Undeploys using the same address as open(), so it should be called once per open()
            // call.
            deployer.undeploy(wrapperAddress);
        }
        catch (ConnectionException cause) {
            throw FileBrowserException.createConnectionException(cause);
        }
    }

}
