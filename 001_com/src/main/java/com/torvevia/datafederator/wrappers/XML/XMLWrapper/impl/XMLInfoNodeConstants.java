/*
 * Names of the configuration elements and attributes that the wrapper reads from InfoNodes, plus a
 * few fixed attribute values. Several names are deliberately equal (PATH, TYPE and SIZE appear
 * both as element and as attribute), so lookups by these constants cannot tell the two kinds apart
 * by string.
 */
package com.torvevia.datafederator.wrappers.XML.XMLWrapper.impl;

public abstract class XMLInfoNodeConstants {
	
public static final String ELEMENTCONNECTION	= "CONNECTION";
public static final String ELEMENTPARAMETERS 	= "PARAMETERS";
public static final String ELEMENTCONFIG	 	= "CONFIG";
public static final String ELEMENTMETADATA	 	= "METADATA";
public static final String ELEMENTSCHEMA 		= "SCHEMA";
public static final String ELEMENTDATA			= "DATA";
public static final String ELEMENTURI			= "URI";
public static final String ELEMENTFILE			= "FILE";
public static final String ELEMENTFTP			= "FTP";
public static final String ELEMENTSMB			= "SMB";
/**
 * Also compared, ignoring case, with a URI scheme when a schema location is resolved, so "http"
 * matches but "https" does not.
 */
public static final String ELEMENTHTTP			= "HTTP";
public static final String ELEMENTTABLES		= "TABLES";

public static final String ELEMENTTABLE			= "TABLE";
public static final String ELEMENTCOLUMN		= "COLUMN";
public static final String ELEMENTPATH			= "PATH";
public static final String ELEMENTTYPE			= "TYPE";
public static final String ELEMENTSIZE			= "SIZE";
/**
 * Used as a map key when an HTTP connection config is built for a remote schema.
 */
public static final String ATTRIBUTEPROTOCOL 	= "PROTOCOL";

public static final String ATTRIBUTEPATHNAME 	= "PATHNAME";
public static final String ATTRIBUTEPATHPATTERN = "PATTERN";
public static final String ATTRIBUTEPATHQUERY 	= "QUERY";

public static final String ATTRIBUTENAME		= "NAME";

public static final String ATTRIBUTEPRIMARYKEY 		= "PRIMARYKEY";
public static final String ATTRIBUTEFOREIGNKEY 		= "FOREIGNKEY";

/**
 * Values of the SYSTEM attribute; a column without a path needs FILEID or FILENAME here, and NONE
 * is rejected like a missing value.
 */
public static final String ATTRIBUTEVALUEFILEID 	= "FILEID";
public static final String ATTRIBUTEVALUEFILENAME 	= "FILENAME";
public static final String ATTRIBUTEVALUENONE		= "NONE";

public static final String ATTRIBUTESYSTEM			= "SYSTEM";
public static final String ATTRIBUTEDESCRIPTION		= "DESCRIPTION";
public static final String ATTRIBUTEPATH			= "PATH";
public static final String ATTRIBUTETYPE			= "TYPE";
public static final String ATTRIBUTESIZE			= "SIZE";
/**
 * The nullability attribute is read under the name ISNULLABLE.
 */
public static final String ATTRIBUTENILLABLE 		= "ISNULLABLE";
public static final String ATTRIBUTEFKCNAME         = "FKCNAME";
public static final String ATTRIBUTEFKKNAME			= "FKKNAME";
public static final String ATTRIBUTEFKTNAME         = "FKTNAME";
public static final String ATTRIBUTEDESC			= "DESC";

public static final String ELEMENTSERVICE			= "SERVICE";

}
