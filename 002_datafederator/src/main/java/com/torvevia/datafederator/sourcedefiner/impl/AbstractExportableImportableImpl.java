/*
 * Base type for objects that load their state from an InfoNode and write it back into a DOM
 * element.
 */
package com.torvevia.datafederator.sourcedefiner.impl;

import com.torvevia.datafederator.designer.old.xml.InfoNode;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class AbstractExportableImportableImpl extends XMLConstants {

    protected abstract void importInfoNode(InfoNode info);

    protected abstract void exportToDom(Document doc, Element element);
}
