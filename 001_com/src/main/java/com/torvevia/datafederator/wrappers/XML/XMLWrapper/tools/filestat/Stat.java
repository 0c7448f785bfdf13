package com.torvevia.datafederator.wrappers.XML.XMLWrapper.tools.filestat;

import com.torvevia.datafederator.wrappers.XML.Commons.Exception.XMLException;

import java.util.List;

/**
 * Gives access to the files of a data source reached through a protocol such as SMB, FTP or HTTP.
 */
public interface Stat {
    /**
     * Initialization.
     * @throws XMLException
     */
    public void init() throws XMLException;

    /**
     * File list in this directory
     *
     * @return File list
     */
    public List getFileList();
}
