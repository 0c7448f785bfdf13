package com.torvevia.datafederator.wrappers.FileBrowserWrapper.FileBrowser;

/**
 * Failure to reach the server or to list a directory.
 */
public class FileBrowserException extends Exception {

    private static final long serialVersionUID = 1L;

    public FileBrowserException(String message) {
        super(message);
    }

    /**
     * The cause keeps the IOException or SmbException, so the message itself only names the host
     * and path.
     */
    public FileBrowserException(String message, Throwable cause) {
        super(message, cause);
    }
}
