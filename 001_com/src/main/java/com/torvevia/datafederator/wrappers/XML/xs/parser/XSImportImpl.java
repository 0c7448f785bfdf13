/*
 * Loads the schema named by an import element's schemaLocation and copies requested definitions
 * from it into the owning schema. init either parses an HTTP URL through a new HTTP connection or
 * resolves the location against the given directory and parses it with the caller's connection.
 * The parsed schema is kept in importedSchema. extractRef then adds matching top-level
 * definitions, and every definition they reach by local reference, to the owning schema, rewriting
 * prefixes when a new one is given. init must run before extractRef, and free discards the loaded
 * schema.
 */
package com.torvevia.datafederator.wrappers.XML.xs.parser;

import com.torvevia.datafederator.spi.wrapper.InfoNode;
import com.torvevia.datafederator.wrappers.XML.Commons.Exception.XMLException;
import com.torvevia.datafederator.wrappers.XML.Commons.Exception.XMLExceptionFactory;
import com.torvevia.datafederator.wrappers.XML.Commons.Stream.ConnectionConfig;
import com.torvevia.datafederator.wrappers.XML.tprotocol.XMLInfoNode;
import com.sap.tracelog.TraceLog;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class XSImportImpl extends AbstractXSObject {

	private final String attSchemaLocation = "schemaLocation";
	private final String attNamespace = "namespace";
	private final String attPrefixNamespace = "xmlns";

	private String schemaLocation;
	/**
	 * Stays null until init parses a location, and again after free; extractRef does nothing while
	 * it is null.
	 */
	private XSObject importedSchema;

	public XSImportImpl(String typeName, XSObject parent, Map atts, XSObject schema) {
		super(typeName, parent, atts, schema);
	}

	public void init(String directory, ConnectionConfig cc, List refs) throws XMLException {
		String directoryPath = new String(directory);

		if (atts.containsKey(attSchemaLocation)) {
			schemaLocation = (String) atts.get(attSchemaLocation);
			if (schemaLocation != null) {
				try {
					schemaLocation = cc.getProtocolSpecificPath(schemaLocation);
					directoryPath = cc.getProtocolSpecificPath(directoryPath);
					// The trailing separator matters for the relative case below, because
					// URI.resolve replaces the base's last path segment. With '/' as separator,
					// 'file:/data/xsd' plus 'a.xsd' would give 'file:/data/a.xsd' instead of
					// 'file:/data/xsd/a.xsd'.
					if (!directoryPath.endsWith(String.valueOf(cc.getProtocolSpecificSeparator()))) {
						directoryPath = directoryPath + cc.getProtocolSpecificSeparator();
					}
					if (TraceLog.S.wouldTrace()) {
						TraceLog.S("XML Wrapper/XSImport.init: schemaLocation=" + schemaLocation + "; directoryPath=" + directoryPath);
					}

					URI schemaLocationURI = new URI(schemaLocation);
					String scheme = schemaLocationURI.getScheme();
					if (scheme != null && "http".equalsIgnoreCase(scheme)) {
						Map map = new HashMap();
						map.put("PROTOCOL", "HTTP");
						map.put("HOST", schemaLocationURI.getHost());
						// URI.getPort returns -1 when the URL names no port, so PORT is then "-1".
						map.put("PORT", String.valueOf(schemaLocationURI.getPort()));
						InfoNode in = new XMLInfoNode(map);
						XSParser xsparser = new XSGenericSchemaParser(new ConnectionConfig(in), refs);
						directoryPath = schemaLocationURI.getPath();
						// Splits the URL path at its last '/'. For example,
						// '/schemas/common/types.xsd' gives pattern 'types.xsd' and directory
						// '/schemas/common'.
						String pattern = directoryPath.substring(directoryPath.lastIndexOf("/") + 1);
						directoryPath = directoryPath.substring(0, directoryPath.lastIndexOf("/"));
						xsparser.init();
						importedSchema = xsparser.parse(directoryPath, pattern);
					} else {
						String path;
						if (schemaLocationURI.isAbsolute()) {
							path = schemaLocationURI.getPath().trim();
						} else {
							// A relative location is resolved against the directory, and the
							// directory's scheme, which getPath drops, is put back in front. For
							// example, 'file:/data/xsd/' plus 'sub/a.xsd' gives
							// 'file:/data/xsd/sub/a.xsd'.
							URI directoryURI = new URI(directoryPath);
							URI pathURI = directoryURI.resolve(schemaLocationURI);
							path = pathURI.getPath().trim();
							String dirScheme = directoryURI.getScheme();
							if (dirScheme != null) {
								String prefix = dirScheme + ":";
								path = prefix + path;
							}
						}
						String pattern = path.substring(path.lastIndexOf(cc.getProtocolSpecificSeparator()) + 1);
						path = path.substring(0, path.lastIndexOf(cc.getProtocolSpecificSeparator()));
						if (TraceLog.S.wouldTrace()) {
							TraceLog.S("XML Wrapper/XSImport.init: path=" + path + "; pattern=" + pattern);
						}

						XSParser xsparser = new XSGenericSchemaParser(cc, refs);
						xsparser.init();
						importedSchema = xsparser.parse(path, pattern);
					}
				} catch (URISyntaxException e) {
					throw XMLExceptionFactory.errorURISyntaxException(e.getMessage());
				}
			}
		} else {
			// A missing schemaLocation attribute is an error, but a present null value (checked
			// above) just leaves importedSchema null.
			throw XMLExceptionFactory.errorImportSchemaLocationNotFound();
		}
	}

	public void free() {
		importedSchema = null;
	}

	/**
	 * Qualifies refName with the imported schema's own prefix, if it has one. It compares the
	 * name, ignoring case, with every child in every list of that schema's children and copies
	 * each match, not just the first.
	 */
	public void extractRef(String newPrefix, String refName) throws XMLException {
		if (TraceLog.S.wouldTrace()) {
			TraceLog.S("Extracting ref=" + refName + " from:" + schemaLocation);
		}
		if (importedSchema != null) {
			String prefix = importedSchema.getNamespacePrefix();
			if (prefix != null) {
				refName = prefix + ":" + refName;
			}
			Map childNodes = importedSchema.getChildren();
			Iterator values = childNodes.values().iterator();
			while (values.hasNext()) {
				List l = (List) values.next();
				for (int i = 0; i < l.size(); i++) {
					XSObject o = (XSObject) l.get(i);
					if (refName.equalsIgnoreCase(o.getName())) {
						if (TraceLog.S.wouldTrace()) {
							TraceLog.S("Found :" + refName + " in imported schema");
						}
						addRecDescToSchema(prefix, newPrefix, importedSchema, o);
					}
				}
			}
		}
	}

	private XSObject getObjectFromSchema(XSObject schema, String objectname) {
		Map childNodes = schema.getChildren();
		Iterator values = childNodes.values().iterator();
		while (values.hasNext()) {
			List l = (List) values.next();
			for (int i = 0; i < l.size(); i++) {
				XSObject o = (XSObject) l.get(i);
				if (objectname.equalsIgnoreCase(o.getName())) {
					return o;
				}
			}
		}
		return null;
	}

	/**
	 * The hasChild check ends the recursion when definitions refer to each other and keeps a node
	 * from being added twice. Referenced names the imported schema lacks are skipped. Prefixes are
	 * rewritten only after the dependents are added, and each dependent rewrites its own in its
	 * own call.
	 */
	private void addRecDescToSchema(String oldPrefix, String newPrefix, XSObject importedSchema, XSObject importedNode) {
		if (schema.hasChild(importedNode)) {
			return;
		}
		schema.addChild(importedNode);
		List l = new LinkedList();
		importedNode.getRecLocalRefs(l);
		for (int i = 0; i < l.size(); i++) {
			XSObject o = getObjectFromSchema(importedSchema, (String) l.get(i));
			if (o != null) {
				if (TraceLog.S.wouldTrace()) {
					TraceLog.S("Adding object : " + o.getName() + " to schema");
				}
				addRecDescToSchema(oldPrefix, newPrefix, importedSchema, o);
			}
		}
		if (newPrefix != null) {
			importedNode.changeRecPrefixForExternalRefs(newPrefix);
			importedNode.setNewReferencesPrefix(oldPrefix, newPrefix);
		}
	}

	public void serialize(StringBuffer buffer) {
	}

	public String getNamespace() {
		if (atts.containsKey(attNamespace)) {
			return ((String) atts.get(attNamespace)).trim();
		}
		return null;
	}

	/**
	 * Returns the name of the owning schema's xmlns declaration whose value equals the namespace,
	 * ignoring case. For example, xmlns:tns="urn:a" with namespace "urn:a" gives "tns". Returns
	 * null if either is missing.
	 */
	private String getPrefix() {
		if (atts.containsKey(attNamespace)) {
			String namespaceURL = ((String) atts.get(attNamespace)).trim();
			Map atts = schema.getAttributes();
			Iterator attIt = atts.keySet().iterator();
			String attName;
			while (attIt.hasNext()) {
				attName = (String) attIt.next();
				if (attName.startsWith(attPrefixNamespace + ":")) {
					String value = ((String) atts.get(attName)).trim();
					if (value.equalsIgnoreCase(namespaceURL)) {
						return attName.substring(attPrefixNamespace.length() + 1);
					}
				}
			}
		}
		return null;
	}
}
