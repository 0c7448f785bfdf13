/*
 * Finds InfoNode descendants by a path of names, matching the first name against the start node
 * itself. It can then filter the matches by attribute value or return the first one found.
 */
package com.torvevia.datafederator.wrappers.XML.Commons.Tools;

import com.torvevia.datafederator.spi.wrapper.InfoNode;
import com.torvevia.datafederator.spi.wrapper.InfoNodeEnumeration;

import java.util.LinkedList;
import java.util.List;

public class InfoNodeTools {
	/**
	 * depth is the index of the next path name to match, and matches are added in enumeration
	 * order. For example, path {"r","t"} adds every child named "t" of a root named "r".
	 */
	public static void getInfoNodeListByPath(InfoNode in, String path[],
			int depth, List result) {
		if (depth < path.length) {
			if (in.getName().equals(path[depth])) {
				if ((path.length - 1) == depth) {
					result.add(in);
				} else {
					InfoNodeEnumeration ine = in.getElements();
					while (ine.hasMoreElements()) {
						getInfoNodeListByPath(ine.nextElement(), path,
								depth + 1, result);
					}

				}
			}

			return;
		}
	}

	public static InfoNode getInfoNodeByAttributeValue(InfoNode in,
			String path[], String attributeName, String attributeValue) {
		List tables = new LinkedList();
		InfoNodeTools.getInfoNodeListByPath(in, path, 0, tables);
		for (int j = 0; j < tables.size(); j++) {
			InfoNode nodeAVC = (InfoNode) tables.get(j);
			// Calling equals on attributeValue means a node without the attribute does not match.
			if ((attributeValue).equals(nodeAVC
					.getAttributeValue(attributeName))) {
				return nodeAVC;
			}
		}
		return null;
	}

	/*
	 * assume that the path exists and is unique
	 */
	public static InfoNode getInfoNodeByPath(InfoNode in, String[] path) {
		List tables = new LinkedList();
		InfoNodeTools.getInfoNodeListByPath(in, path, 0, tables);
		for (int j = 0; j < tables.size(); j++) {
			InfoNode nodeAVC = (InfoNode) tables.get(j);
			if (nodeAVC != null)
				return nodeAVC;
		}
		return null;
	}
}
