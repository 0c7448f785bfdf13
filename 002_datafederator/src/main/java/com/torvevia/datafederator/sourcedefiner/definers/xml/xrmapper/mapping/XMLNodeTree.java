/*
 * Declares a tree of XML schema nodes that can be browsed. Each node reports its name, kind and
 * selection state, its parent, its children split into elements and attributes, and its paths.
 * Reading all children or the simple type may throw NotSupportedBaseTypeException.
 */
package com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.mapping;

import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.mapping.exception.NotSupportedBaseTypeException;

public interface XMLNodeTree
{
    public String getName();

    public boolean isComplex();

    public boolean isAttribute();

    public boolean hasPCDATA();

    public XMLNodeTree[] getChildNodes() throws NotSupportedBaseTypeException;

    public XMLNodeTree[] getAttributes();

    public XMLNodeTree[] getXMLElementChildNodes();

    public XMLNodeTree[] getXMLAttributesChildNodes();

    public boolean isSelectable();

    public boolean isSelected();

    public XMLNodeTree getParent();

    public String getPCDATAPath();

    public String getPath();

    public String[] getSProjectableColumns();

    public String getSimpleType() throws NotSupportedBaseTypeException;

    public String getDocumentation();
}
