package com.torvevia.datafederator.wrappers.XML.XMLWrapper.tools.filestat;

import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.wrappers.XML.Commons.Stream.ConnectionConfig;

/**
 * Stat factory, return different implementation based on the input parameters.
 */
public class XMLWrapperFileStatFactory {
    /**
     * Return Stat instance based on different inputs.
     *
     * @param filePath The physical file name or directory. Directory is relative to the data source root path.
     * @param filePattern file pattern, such as "*.xml"
     * @param connectionConfig connection configuration info
     * @return Stat instance, or null if the protocol is unknown or connectionConfig is null
     * @throws WrapperException
     */
    public synchronized static Stat createStat(String filePath, String filePattern, ConnectionConfig connectionConfig) throws WrapperException {
        if(connectionConfig != null) {
            // The protocol match ignores case, so "smb", "Smb" and "SMB" all choose SmbStat; a
            // null protocol throws NullPointerException here.
            if(connectionConfig.getProtocol().equalsIgnoreCase("SMB"))
                return new SmbStat(connectionConfig.getUsername(), connectionConfig.getPassword(), connectionConfig.getHost(), connectionConfig.getPort(), filePath, filePattern);
            else if(connectionConfig.getProtocol().equalsIgnoreCase("FTP"))
                return new FtpStat(connectionConfig.getUsername(), connectionConfig.getPassword(), connectionConfig.getHost(), connectionConfig.getPort(), filePath, filePattern);
            else if(connectionConfig.getProtocol().equalsIgnoreCase("HTTP"))
                return new HttpStat(connectionConfig.getHost(), filePath, filePattern);
        }

        // An unrecognised protocol falls through to null just like a null config, so callers
        // cannot tell the two cases apart.
        return null;
    }

}
