package com.torvevia.datafederator.wrappers.XML.XMLWrapper.tools.filestat;

import com.torvevia.datafederator.wrappers.XML.Commons.Exception.XMLException;

import java.util.List;

/**
 * Stat implementation for a HTTP data source(web folder)
 */
public class HttpStat implements Stat {
    /**
     * HttpStat constructor
     *
     * @param host Server name, such as files.example or 203.0.113.10
     * @param filePath The web folder relative to the root path
     * @param filePattern file pattern, such as "*.xml"
     */
    public HttpStat(String host, String filePath, String filePattern) {
    }

    /**
     * HTTPStat implementation
     *
     * @see Stat#init
     */
    public void init() throws XMLException {
    }

    /**
     * HTTPStat does not need to implement this method.
     *
     * @see Stat#getFileList()
     */
    public List getFileList() {
        // The result is null, not an empty list; code that walks the file list must handle null
        // for HTTP sources.
        return null;
    }



}
