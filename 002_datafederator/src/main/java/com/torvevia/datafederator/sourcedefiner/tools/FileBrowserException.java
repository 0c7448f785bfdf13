/*
 * Creates the exceptions raised while browsing files. The constructors are private, so callers get
 * instances only through the three static factories, which attach either a connection cause or a
 * message to the browser error code, or a protocol message with no code.
 */
package com.torvevia.datafederator.sourcedefiner.tools;

import com.torvevia.datafederator.sourcedefiner.DataFederatorSourceDefinerException;
import com.torvevia.datafederator.sourcedefiner.connection.ConnectionException;

public class FileBrowserException extends DataFederatorSourceDefinerException {
    private static final String UNEXPECTED_RESULTS = "The file browser returned results in an unexpected format";

    /**
     * @see com.torvevia.datafederator.sourcedefiner.DataFederatorSourceDefinerException#DataFederatorSourceDefinerException(int, java.lang.Throwable)
     */
    private FileBrowserException(int majorCode, Throwable cause) {
        super(majorCode, cause);
    }

    /**
     * @see com.torvevia.datafederator.sourcedefiner.DataFederatorSourceDefinerException#DataFederatorSourceDefinerException(int, java.lang.String)
     */
    private FileBrowserException(int majorCode, String secondaryLabel) {
        super(majorCode, secondaryLabel);
    }

    /**
     * @see com.torvevia.datafederator.sourcedefiner.DataFederatorSourceDefinerException#DataFederatorSourceDefinerException(java.lang.String)
     */
    private FileBrowserException(String secondaryLabel) {
        super(secondaryLabel);
    }

    /**
     * Exception due to the fact that the file browser returned results in an unexpected format.
     * @return a new exception
     */
    public static FileBrowserException createUnexpectedResultsException() {
        // FileBrowserResult throws this when fewer than two tuples arrive or the first two are not
        // tagged SELF and PARENT in their last column.
        return new FileBrowserException(CODE_BROWSER_TYPE, UNEXPECTED_RESULTS);
    }

    /**
     * @see com.torvevia.datafederator.sourcedefiner.DataFederatorSourceDefinerException#DataFederatorSourceDefinerException(int, Throwable)
     */
    public static FileBrowserException createConnectionException(ConnectionException cause) {
        // FileBrowser wraps query and undeploy failures here, keeping the ConnectionException as
        // the cause.
        return new FileBrowserException(CODE_BROWSER_TYPE, cause);
    }
    
	/**
	 * @see com.torvevia.datafederator.sourcedefiner.DataFederatorSourceDefinerException#DataFederatorSourceDefinerException(String)
	 */
    public static FileBrowserException createUnsupportedProtocolException(String unsupportedProtocol) {
    	// The name is appended with no space, so an argument of "xyz" gives "Unsupported
    	// Protocol:xyz".
    	return new FileBrowserException("Unsupported Protocol:" + unsupportedProtocol);
    }

}
