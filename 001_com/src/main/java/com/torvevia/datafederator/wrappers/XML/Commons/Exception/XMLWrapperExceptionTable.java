/*
 * Holds fixed English message texts for wrapper errors, each prefixed with "XMLWrapper: ", as
 * public static final String constants. Being compile-time constants, they are inlined into any
 * class that reads them, so a changed text only reaches that class once it is recompiled.
 */
package com.torvevia.datafederator.wrappers.XML.Commons.Exception;

/**
 * Declared abstract so it cannot be instantiated; it holds no instance state.
 */
public abstract class XMLWrapperExceptionTable {
    public static final String BADWDFILE = "XMLWrapper: Wrong WD Configuration File";
    public static final String WRAPPERNOTCONFIGURED = "XMLWrapper: Wrapper Not Configured";
    public static final String WRONGDATATYPE = "XMLWrapper: Wrong Data Type";
    public static final String NOTIMPLEMENTEDFEATURE = "XMLWrapper: Not Implemented Feature";
    public static final String INVALIDUNIONQUERY = "XMLWrapper: Invalid UnionQuery exception";
    public static final String INVALIDINPUTSTREAM = "XMLWrapper: Invalid Input Stream";
    public static final String SAXEXCEPTION = "XMLWrapper: Invalid XML/XS/XSD file";
    public static final String IOEXCEPTION = "XMLWrapper: IOException";
    public static final String PARSERCONFIGURATIONEXCEPTION = "XMLWrapper: Parser Configuration Exception";
    /**
     * Unlike the other messages, this one ends with a space, so text concatenated after it stays
     * separated.
     */
    public static final String FILENOTFOUND = "XMLWrapper: The file was not found ";
    public static final String UNRECOGNIZEDTYPES = "XMLWrapper: Unsuported XML Schema Types";
    public static final String NAMESPACENOTFOUND = "XMLWrapper: invalid XML schema; namespace not found";
    public static final String XSIMPORTSCHEMALOCATIONNOTFOUND = "XMLWrapper: invalid XML Schema; schemaLocation attribute not found in import declaration";
    public static final String XSIMPORTSCHEMANOTFOUND = "XMLWrapper: invalid XML Schema; imported schema not found";
    public static final String INVALIDDTDDEFINITION = "XMLWrapper: invalid DTD Definition";

}
