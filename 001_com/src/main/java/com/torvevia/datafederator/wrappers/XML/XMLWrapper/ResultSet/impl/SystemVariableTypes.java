/*
 * Names of the two system variable kinds: file ID and file name.
 */
package com.torvevia.datafederator.wrappers.XML.XMLWrapper.ResultSet.impl;

public class SystemVariableTypes {
    
    public static final String FILEID = "fileID";
    public static final String FILENAME = "fileNAME";

}
