/*
 * Declares a mapper with an init step that may throw any Exception, and accessors for its nodes as
 * a list, a map or by qualified name.
 */
package com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.mapping;

import java.util.List;
import java.util.Map;

public interface XRMapper
{
    public List<XMLNode> getXMLNodeSet();

    public void init()
        throws Exception;

    public Map<String, XMLNode> getNodeMap();

    public XMLNode getNodeByQualifiedName(String qualifiedName);

    public List<String> getSchemaQualifiedRootNodeNameList();
}
