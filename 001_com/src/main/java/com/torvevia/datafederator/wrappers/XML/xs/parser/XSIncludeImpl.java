/*
 * Loads the schema named by an include element's schemaLocation and copies requested definitions
 * from it into the owning schema, without any prefix rewriting. init resolves the location the
 * same way as an import: either as an HTTP URL or relative to the given directory. In the relative
 * case it also hands the parser the references set earlier through addRefs. extractRef searches
 * the included schema, reports whether the name was found, and copies the match with the
 * definitions it reaches.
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

public class XSIncludeImpl extends AbstractXSObject {

	private final String attSchemaLocation = "schemaLocation";
	private String schemaLocation;
	private XSObject includedSchema;

	public XSIncludeImpl(String typeName, XSObject parent, Map atts, XSObject schema) {
		super(typeName, parent, atts, schema);
	}

	public void serialize(StringBuffer buffer) {

	}

	public String getSchemaLocation() {
		return (String) atts.get(attSchemaLocation);
	}

	/** contains all the references of the parser */
	private List refs;

	/**
	 * Must be called before init to take effect, and only the non-HTTP branch of init passes the
	 * list on.
	 */
	public void addRefs(List refs) {
		if (TraceLog.S.wouldTrace()) {
			TraceLog.S("Adding refs to include");
		}
		this.refs = refs;
	}

	public void init(String directory, ConnectionConfig cc) throws XMLException {
		String directoryPath = null;
		if (directory != null) {
			directoryPath = new String(directory);
		}

		if (atts.containsKey(attSchemaLocation)) {
			schemaLocation = (String) atts.get(attSchemaLocation);
			try {
				schemaLocation = cc.getProtocolSpecificPath(schemaLocation);
				directoryPath = cc.getProtocolSpecificPath(directoryPath);
				if (!directoryPath.endsWith(String.valueOf(cc.getProtocolSpecificSeparator()))) {
					directoryPath = directoryPath + cc.getProtocolSpecificSeparator();
				}
				if (TraceLog.S.wouldTrace()) {
					TraceLog.S("XML Wrapper/XSInclude.init: schemaLocation=" + schemaLocation + "; directoryPath=" + directoryPath);
				}

				URI schemaLocationURI = new URI(schemaLocation);
				String scheme = schemaLocationURI.getScheme();
				// In this branch the parser is built from host and port alone and never receives
				// refs.
				if (scheme != null && "http".equalsIgnoreCase(scheme)) {
					Map map = new HashMap();
					map.put("PROTOCOL", "HTTP");
					map.put("HOST", schemaLocationURI.getHost());
					map.put("PORT", String.valueOf(schemaLocationURI.getPort()));
					InfoNode in = new XMLInfoNode(map);
					XSParser xsparser = new XSGenericSchemaParser(new ConnectionConfig(in));
					directoryPath = schemaLocationURI.getPath();
					String pattern = directoryPath.substring(directoryPath.lastIndexOf("/") + 1);
					directoryPath = directoryPath.substring(0, directoryPath.lastIndexOf("/"));
					xsparser.init();
					includedSchema = xsparser.parse(directoryPath, pattern);
				} else {
					String path;
					if (schemaLocationURI.isAbsolute()) {
						path = schemaLocationURI.getPath().trim();
					} else {
						// The separator appended above keeps the directory's last segment when
						// URI.resolve runs, and the scheme that getPath drops is restored below.
						URI directoryURI = new URI(directoryPath);
						URI pathURI = directoryURI.resolve(schemaLocationURI);
						path = pathURI.getPath().trim();
						String dirScheme = directoryURI.getScheme();
						if (dirScheme != null) {
							String prefix = dirScheme + ":";
							path = prefix + path;
						}
					}
					// The text after the last separator becomes the parse pattern, and the part
					// before it becomes the directory.
					String pattern = path.substring(path.lastIndexOf(cc.getProtocolSpecificSeparator()) + 1);
					path = path.substring(0, path.lastIndexOf(cc.getProtocolSpecificSeparator()));
					if (TraceLog.S.wouldTrace()) {
						TraceLog.S("XML Wrapper/XSInclude.init: path=" + path + "; pattern=" + pattern);
					}

					XSParser xsparser = new XSGenericSchemaParser(cc);
					xsparser.init();
					if (refs != null) {
						xsparser.setNoNamespaceReferences(refs);
					}
					includedSchema = xsparser.parse(path, pattern);
				}
			} catch (URISyntaxException e) {
				throw XMLExceptionFactory.errorURISyntaxException(e.getMessage());
			}
		} else {
			throw XMLExceptionFactory.errorIncludeSchemaLocationNotFound();
		}
	}

	public void free() {
		includedSchema = null;
	}

	/**
	 * @return true if the reference is found otherwise false
	 * */
	public boolean extractRef(String refName) throws XMLException {
		TraceLog.S("Searching in:" + schemaLocation);
		String prefix = includedSchema.getNamespacePrefix();
		if (prefix != null) {
			refName = prefix + ":" + refName;
		}
		Map childNodes = includedSchema.getChildren();
		Iterator values = childNodes.values().iterator();
		while (values.hasNext()) {
			List l = (List) values.next();
			for (int i = 0; i < l.size(); i++) {
				XSObject o = (XSObject) l.get(i);
				if (refName.equalsIgnoreCase(o.getName())) {
					addRecDescToSchema(includedSchema, o);
					TraceLog.S("Found reference:" + refName);
					return true;
				}
			}
		}
		TraceLog.S("Not found reference:" + refName);
		return false;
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
	 * Adds only this object, not the definitions it refers to.
	 */
	public void addDescToSchema(XSObject o) {
		schema.addChild(o);
	}

	/**
	 * Unlike the import version, this adds the node unconditionally. The recursion still ends
	 * because the node is added before its references are followed, and names already in the
	 * owning schema are skipped.
	 */
	private void addRecDescToSchema(XSObject importedSchema, XSObject importedNode) {
		schema.addChild(importedNode);
		List l = new LinkedList();
		importedNode.getRecLocalRefs(l);
		for (int i = 0; i < l.size(); i++) {
			if (!schema.hasChild((String) l.get(i))) {
				XSObject o = getObjectFromSchema(importedSchema, (String) l.get(i));
				if (o != null) {
					addRecDescToSchema(importedSchema, o);
				}
			}
		}
	}
}
