package com.torvevia.datafederator.sourcedefiner.definers.xml;

/**
 * The protocol used by the XML file
 * 
 */
public enum Protocol {
    /**
     * Constant names are stored verbatim as the protocol property value and read back with
     * Enum.valueOf.
     */
    ftp, http, smb;
}
