package com.torvevia.datafederator.wrappers.XML.XMLWrapper.tools.filestat;

import com.torvevia.datafederator.wrappers.XML.Commons.Exception.XMLException;

import java.util.List;

/**
 * Stat implementation for a FTP data source.
 */
public class FtpStat implements Stat {
    /**
     * FtpStat constructor
     *
     * @param username username
     * @param password password
     * @param host Server name, such as files.example or 203.0.113.10
     * @param port Server port
     * @param filePath The relative path based on the ftp root path.
     * @param filePattern file pattern, such as "*.xml"
     */
    public FtpStat(String username, String password, String host, int port, String filePath, String filePattern) {
    }

    /**
     * FtpStat implementation
     *
     * @see Stat#init
     */
    public void init() throws XMLException {
    }

    /**
     * FtpStat implementation, gives no file list.
     *
     * @see Stat#getFileList()
     */
    public List getFileList() {
        // Callers get null rather than an empty list, so they must check for null before
        // iterating.
        return null;
    }


}
