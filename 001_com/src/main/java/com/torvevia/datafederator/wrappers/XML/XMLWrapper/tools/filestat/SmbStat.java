package com.torvevia.datafederator.wrappers.XML.XMLWrapper.tools.filestat;

import com.torvevia.datafederator.wrappers.XML.Commons.Exception.XMLException;

import java.util.List;

/**
 * Stat implementation for a SMB data source.
 */
public class SmbStat implements Stat {
    /**
     * SMBStat constructor
     *
     * @param username username
     * @param password password
     * @param host Server name, such as files.example or 203.0.113.10
     * @param port Server port
     * @param filePath The physical file name or directory. Directory is relative to the data source root path.
     * @param filePattern file pattern, such as "*.xml"
     */
    public SmbStat(String username, String password, String host, int port, String filePath, String filePattern) {
    }

    /**
     * SMBStat implementation
     *
     * @see Stat#init
     */
    public void init() throws XMLException {
    }

    /**
     * SMBStat does not need to implement this method.
     *
     * @see Stat#getFileList()
     */
    public List getFileList() {
        // The result is null, not an empty list; callers must treat null as having no file list.
        return null;
    }


}
