/*
 * Turns the wrapper's configuration InfoNodes into working objects. getMetadata builds a map from
 * table name to RTable, with its columns, out of TABLES/TABLE/COLUMN elements, and rejects missing
 * mandatory attributes. getDataAccessConfig reads CONFIG to create the connection config, a data
 * access manager holding one unit per DATA element, and a schema string. The schema comes from an
 * explicit SCHEMA element or, failing that, from the schema location declared in the first data
 * stream. Schema resolution runs through getSchemaLocation, which parses the stream, then
 * getFileAccessParameters, which chooses HTTP or a local file, then getSchemaFromXSFile, which
 * parses and serializes the schema.
 */
package com.torvevia.datafederator.wrappers.XML.XMLWrapper.impl;

import com.torvevia.datafederator.spi.wrapper.InfoNode;
import com.torvevia.datafederator.spi.wrapper.InfoNodeEnumeration;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.wrappers.XML.Commons.Exception.XMLException;
import com.torvevia.datafederator.wrappers.XML.Commons.Exception.XMLExceptionFactory;
import com.torvevia.datafederator.wrappers.XML.Commons.Resource.FileLocator;
import com.torvevia.datafederator.wrappers.XML.Commons.Stream.ConnectionConfig;
import com.torvevia.datafederator.wrappers.XML.Commons.Stream.InputStreamList;
import com.torvevia.datafederator.wrappers.XML.XMLWrapper.DataAccessManager;
import com.torvevia.datafederator.wrappers.XML.XMLWrapper.XMLStatsReader;
import com.torvevia.datafederator.wrappers.XML.XMLWrapper.XPPXMLFileParser;
import com.torvevia.datafederator.wrappers.XML.datamodel.RColumn;
import com.torvevia.datafederator.wrappers.XML.datamodel.RTable;
import com.torvevia.datafederator.wrappers.XML.datamodel.impl.RColumnImpl;
import com.torvevia.datafederator.wrappers.XML.datamodel.impl.RTableImpl;
import com.torvevia.datafederator.wrappers.XML.tprotocol.XMLInfoNode;
import com.torvevia.datafederator.wrappers.XML.xs.parser.XSGenericSchemaParser;
import com.torvevia.datafederator.wrappers.XML.xs.parser.XSObject;
import com.torvevia.datafederator.wrappers.XML.xs.parser.XSParser;
import com.sap.tracelog.TraceLog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

public class XMLWrapperConfigurationHelper {
	
	/**
	 * Returns null when there is no TABLES element. Each TABLE needs NAME and PATH, while DESC may
	 * be absent; a second table with the same name replaces the first in the map.
	 */
	public static Map getMetadata(InfoNode metadata)throws XMLException{
	    //<table name,table>
		Map tables = null;
		//Get Infos
		InfoNodeEnumeration tablesIN = metadata.getElements(XMLInfoNodeConstants.ELEMENTTABLES);
		InfoNodeEnumeration tableIN;
		// A fresh map is created for each TABLES element, so the returned map holds only the
		// tables of the last one enumerated.
		while (tablesIN.hasMoreElements()){
			tables = new HashMap(); 
			tableIN = tablesIN.nextElement().getElements(XMLInfoNodeConstants.ELEMENTTABLE);
			while (tableIN.hasMoreElements()){
				InfoNode tableInfo = tableIN.nextElement();
				String tableName = tableInfo.getAttributeValue(XMLInfoNodeConstants.ATTRIBUTENAME);
				String tableIDPath = tableInfo.getAttributeValue(XMLInfoNodeConstants.ATTRIBUTEPATH);
				// The description is optional and may reach RTableImpl as null.
				String tableDesc = tableInfo.getAttributeValue(XMLInfoNodeConstants.ATTRIBUTEDESC);
				//Throw exception if name or path is null
				if (tableName == null || tableIDPath == null )
					throw( XMLExceptionFactory.errorMANDATORYTABLEATTRIBUTEMISSINGERROR());					
				
				// create the RTable
				RTable table = new RTableImpl(tableName, tableIDPath, tableDesc);
				// add table
				tables.put(tableName,table);
				
				// get the columns
				InfoNodeEnumeration columnIN = tableInfo.getElements(XMLInfoNodeConstants.ELEMENTCOLUMN);
				// columns
				while (columnIN.hasMoreElements()){
					// Flags are parsed with Boolean.valueOf, so any text other than "true" in any
					// case reads as false; FOREIGNKEY="yes" therefore counts as not a foreign key
					// and skips the FKCNAME/FKTNAME check.
					InfoNode columnInfo = columnIN.nextElement();
					String attName 		= columnInfo.getAttributeValue(XMLInfoNodeConstants.ATTRIBUTENAME);
					String primaryKey 	= columnInfo.getAttributeValue(XMLInfoNodeConstants.ATTRIBUTEPRIMARYKEY);
					String foreignKey 	= columnInfo.getAttributeValue(XMLInfoNodeConstants.ATTRIBUTEFOREIGNKEY);
					String path 		= columnInfo.getAttributeValue(XMLInfoNodeConstants.ATTRIBUTEPATH);
					String type 		= columnInfo.getAttributeValue(XMLInfoNodeConstants.ATTRIBUTETYPE);
					String size 		= columnInfo.getAttributeValue(XMLInfoNodeConstants.ATTRIBUTESIZE);
					String fkcname 		= columnInfo.getAttributeValue(XMLInfoNodeConstants.ATTRIBUTEFKCNAME);
					String fktname 		= columnInfo.getAttributeValue(XMLInfoNodeConstants.ATTRIBUTEFKTNAME);
					String nillable 	= columnInfo.getAttributeValue(XMLInfoNodeConstants.ATTRIBUTENILLABLE);
					String system 		= columnInfo.getAttributeValue(XMLInfoNodeConstants.ATTRIBUTESYSTEM);
					String columnDesc	= columnInfo.getAttributeValue(XMLInfoNodeConstants.ATTRIBUTEDESC);
					
					// Check attribute value
					// Throw exception if column name, primary key, foreign key, type, size or nullability is null
					if (attName == null || primaryKey == null ||
						foreignKey == null  || type == null ||
						size == null || nillable == null) 
						throw( XMLExceptionFactory.errorMANDATORYCOLUMNATTRIBUTEMISSINGERROR());
					//If Column is foreign key throw exception if either foreign key column Name or foreign key table Name is null
					if ((Boolean.valueOf(foreignKey)).booleanValue() &&
						(fktname == null || fkcname == null))
						throw( XMLExceptionFactory.errorWDFKCNAMEFKTNAMENULLERROR());
					// Both branches below assign att, so addColumn never receives the initial
					// null.
					RColumn att = null;

					// A column with a path is a data column: both system flags are false and any
					// SYSTEM attribute is ignored.
					if (path != null){
						// create the Attribute
						 
						att = new RColumnImpl(
								attName, 
								Boolean.valueOf(primaryKey).booleanValue(), 
								Boolean.valueOf(foreignKey).booleanValue(), 
								fkcname,
								fktname,
								path,
								type, 
								size, 
								Boolean.valueOf(nillable).booleanValue(),
								false,
								false,
								columnDesc);
					}else{
						// No path: the column must be a FileId/FileName system column
						if ( (system==null)
							||(system.equalsIgnoreCase(XMLInfoNodeConstants.ATTRIBUTEVALUENONE))){
							// Reached when there is no path and SYSTEM is missing or NONE; the
							// error names the column.
							throw( XMLExceptionFactory.errorNOPATHORSYSTEMATTERROR(attName));
						}
						
						// Example: SYSTEM="FileName" gives isFID false and isFN true. A value
						// other than FILEID, FILENAME or NONE leaves both false and still builds a
						// column with a null path.
						boolean isFID = false;
						boolean isFN = false;
						
						if (system.equalsIgnoreCase(XMLInfoNodeConstants.ATTRIBUTEVALUEFILEID)){
							isFID = true;
							isFN = false;
						}
						
						if (system.equalsIgnoreCase(XMLInfoNodeConstants.ATTRIBUTEVALUEFILENAME)){
							isFID = false;
							isFN = true;
						}
						
						// create the attribute
						att = new RColumnImpl(
								attName, 
								Boolean.valueOf(primaryKey).booleanValue(), 
								Boolean.valueOf(foreignKey).booleanValue(), 
								fkcname,
								fktname,
								path, 
								type, 
								size, 
								Boolean.valueOf(nillable).booleanValue(),
								isFID,
								isFN,
								columnDesc);
					}
					// Columns are added in the order their COLUMN elements are enumerated.
					table.addColumn(att);
				}
			}
		}
		// Null if there was no TABLES element.
		return tables;
	}
	
	/**
	 * The returned list has three positions that callers read by index: 0 is the ConnectionConfig,
	 * 1 the DataAccessManager, 2 the schema text, which may be null. A missing CONFIG, CONNECTION
	 * or DATA element throws before anything is returned.
	 */
	public static List getDataAccessConfig(InfoNode parameters)throws WrapperException{
		
		ConnectionConfig cc 		= null;
		DataAccessManager dam 	= null;
		String schemaString			= null;
		boolean gotSchema = false;
		
		// Only the first CONFIG element is used.
		InfoNodeEnumeration configEnum = parameters.getElements(XMLInfoNodeConstants.ELEMENTCONFIG);
		InfoNode config = null;
		if (configEnum.hasMoreElements()) {
			config = configEnum.nextElement();
		}else{
			//No Data been configured. Throw Exception
			throw( XMLExceptionFactory.errorINVALIDWDDATASECTIONERROR());
		}
			 
		// Only the first CONNECTION is used. The connection has to be read before the schema,
		// because schema loading uses this connection config.
		InfoNodeEnumeration connectionNodeEnumeration = config.getElements(XMLInfoNodeConstants.ELEMENTCONNECTION);				
		if(connectionNodeEnumeration.hasMoreElements()){
			InfoNode connectionNode	= connectionNodeEnumeration.nextElement();
			cc = new ConnectionConfig(connectionNode);
			// The data access manager is given the whole parameters node and finds its own nodes
			// through the PARAMETERS/CONFIG/... paths.
			dam = new XMLWrapperDataAccessManagerImpl(parameters,new XMLWDAccessConstants());
		} else {
			//No Connection been configured. Throw Exception
			throw ( XMLExceptionFactory.errorINVALIDWDCONNECTIONSECTIONERROR());
		}
		
		//Getting if we have a Schema set 
		InfoNodeEnumeration schemaNodeEnumeration = config.getElements(XMLInfoNodeConstants.ELEMENTSCHEMA);
		// An explicit SCHEMA element is loaded through the connection config from its PATHNAME
		// directory and PATTERN. If it yields text, the fallback through the data stream below is
		// skipped.
		if (schemaNodeEnumeration.hasMoreElements()) {
			gotSchema = false;
			InfoNode schemaNode = schemaNodeEnumeration.nextElement();

			String schemaPathName = schemaNode.getAttributeValue(XMLInfoNodeConstants.ATTRIBUTEPATHNAME);
			String schemaPattern = schemaNode.getAttributeValue(XMLInfoNodeConstants.ATTRIBUTEPATHPATTERN);
				
			schemaString = getSchemaFromXSFile(cc,schemaPathName,schemaPattern);
			if (schemaString != null)
				gotSchema = true;
		}
			
		InfoNodeEnumeration dataNodeEnumeration = config.getElements(XMLInfoNodeConstants.ELEMENTDATA);
		// Every DATA element becomes one data access unit, taking its PATHNAME, PATTERN and QUERY
		// attributes, each possibly null.
		if(dataNodeEnumeration.hasMoreElements()){
			while(dataNodeEnumeration.hasMoreElements()){
				InfoNode dataNode = dataNodeEnumeration.nextElement();
				dam.addDataAccessUnit(
							dataNode.getAttributeValue(XMLInfoNodeConstants.ATTRIBUTEPATHNAME),
							dataNode.getAttributeValue(XMLInfoNodeConstants.ATTRIBUTEPATHPATTERN),
							dataNode.getAttributeValue(XMLInfoNodeConstants.ATTRIBUTEPATHQUERY));	
			}
			
			// Without a configured schema, the first data stream is opened and scanned for a
			// schema location. That stream is closed here, and a failure while closing becomes a
			// generic IO error.
			if (!gotSchema){
				// No schema configured: look for a schema location in the first data stream
				InputStreamList dataStreamList = dam.getDataStreamList();
				dataStreamList.open();
				// Only the first stream is inspected. If there are none, a no-data error is
				// thrown, and a null first stream leaves the schema null.
				if (dataStreamList.hasMoreStreams())
				{
					InputStream temp = dataStreamList.getNextStream();
					if (temp!= null)
					{
						schemaString = XMLWrapperConfigurationHelper.getSchemaLocation(cc,dam,temp,dam.getDataStreamListEncoding());
						try
						{
							temp.close();
						}
						catch (IOException e)
						{
							throw XMLExceptionFactory.errorGenericIOException(e.getLocalizedMessage());
						}
						
					}
				}
				else
					throw XMLExceptionFactory.errorNODATAINPUTSTREAMERROR();			
			}
		}else{
			//No Data/Connection Node been configured. Throw Exception
			throw ( XMLExceptionFactory.errorINVALIDWDDATASECTIONERROR());
		}
		
		List result = new LinkedList();
		result.add(cc);
		result.add(dam);
		result.add(schemaString);
		return result;
	}

	
	/**
	 * The parser must be initialised before parse. The parsed schema object is then serialized
	 * into text, which is what callers store and return.
	 */
	private static String getSchemaFromXSFile(	ConnectionConfig cc,
			String directory,
			String dataPattern)throws WrapperException{
		String result = null;
		if (TraceLog.S.wouldTrace())
			TraceLog.S( "XMLWrapper:Getting file from:"+directory+" ;"+dataPattern);
		XSParser xsparser = new XSGenericSchemaParser(cc);
		xsparser.init();
		XSObject schema	= xsparser.parse(directory, dataPattern);
		StringBuffer buffer = new StringBuffer();
		schema.serialize(buffer);
		result=buffer.toString();
		return result;
	}
	
	
	/*! This function will look for the location of the schema if one set. 	
	 */
	private static String  getSchemaLocation(ConnectionConfig cc, DataAccessManager dam,InputStream is,String encoding) throws WrapperException
	{
		// Parses the stream with the pull parser to find a schemaLocation. A DTD reference or an
		// inline DTD is rejected as unsupported, and a document with neither gives null. A
		// pull-parser error is rethrown as an XML parse error.
		String schemaString = null;
		try 
		{
			XMLStatsReader parser = new XPPXMLFileParser(); 
			parser.parse(is,encoding);
		
			if (parser.getSchemaLocation() != null)
			{
				Object[] rez = getFileAccessParameters(cc,parser.getSchemaLocation(),dam.getDataPathName());
				// A non-null connection config in slot 1 marks an HTTP location. Its path and file
				// pattern are then read over that HTTP connection instead of the configured one.
				if (rez[1] != null)
				{
					String[] tmp = (String[])rez[0];
					schemaString = XMLWrapperConfigurationHelper.getSchemaFromXSFile((ConnectionConfig)rez[1],	tmp[0],tmp[1]);
				}
				else
				{
					// For a file location, the configured connection is used with the directory
					// and name worked out from the path.
					String[] fp = (String[])rez[0];
					if (fp.length == 2)
						schemaString = XMLWrapperConfigurationHelper.getSchemaFromXSFile(cc,fp[0],fp[1]);
					else
						schemaString = XMLWrapperConfigurationHelper.getSchemaFromXSFile(cc,dam.getDataPathName(),fp[0]);
					if (TraceLog.S.wouldTrace())
					{
						TraceLog.S("XMLWrapperConfigurationHelper:Found schema location:" + schemaString);
					}
					
				}
			}
		 	else if(parser.getDTDLocation() != null)
		 	{
		 		throw XMLExceptionFactory.dtdDefintionNotSupported();
		 	}
		 	else if (parser.getDTDDefinition() != null)
		 	{
		 		throw XMLExceptionFactory.dtdDefintionNotSupported();
		 	}
		} 
		catch (XmlPullParserException e) 
		{
			throw XMLExceptionFactory.errorXMLParse(e.getLocalizedMessage());
		}
		return schemaString;
	}

	/**
	 * Example: the absolute path "/data/a.xsd" gives {"/data", "a.xsd"}. The relative "a.xsd" with
	 * data path "/in" gives {"/in", "a.xsd"}, treating the relative path as a pattern under the
	 * data directory.
	 */
	private static String[] getFileParams(ConnectionConfig cc,String filepath, String dataPathName)
	{
		String[] result = new String[2];
			
		File f = new File(filepath);
		if(f.isAbsolute())
		{
			result[0] = f.getParent();
			result[1] = f.getName();	
		}
		else
		{
			result[0] = dataPathName;
			result[1] = filepath;
		}
		return result;
	}
	
	// Works out from the file path which protocol to open it with: {directory and pattern, HTTP connection config or null}
	private static Object[] getFileAccessParameters(ConnectionConfig cc,String filepath, String dataPathName) throws XMLException
	{
		Object[] rezult = new Object[2];
		
		URI uri = FileLocator.getFileURI(filepath);
		String scheme = uri.getScheme();
		if (scheme != null && XMLInfoNodeConstants.ELEMENTHTTP.equalsIgnoreCase(scheme))
		{
			//It is HTTP
			Map map = new HashMap();
			map.put(XMLInfoNodeConstants.ATTRIBUTEPROTOCOL,XMLInfoNodeConstants.ELEMENTHTTP);
			map.put("HOST",uri.getHost());
			map.put("PORT",String.valueOf(uri.getPort()));
			InfoNode in = new XMLInfoNode(map);
			ConnectionConfig httpCC = new ConnectionConfig(in);
			
			String path = uri.getPath();
			String pattern = path.substring(path.lastIndexOf("/") + 1);
			path = path.substring(0,path.lastIndexOf("/"));
			String[] pp = new String[2];
			pp[0] = path;
			pp[1] = pattern;
			rezult[0] = pp;
			rezult[1] = httpCC;
		}
		else
		{
			// It is file
			String temp[] = getFileParams(cc,filepath, dataPathName);
			rezult[0] = temp;
			rezult[1] = null;
		}
		return rezult;
	}
}
