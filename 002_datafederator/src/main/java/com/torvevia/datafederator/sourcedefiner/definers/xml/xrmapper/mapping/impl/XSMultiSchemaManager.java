/*
 * Groups XSSchemaManager instances by target namespace and answers element, type and virtual-node
 * lookups across them. The namespace map is built once in the constructor, and each list keeps the
 * order of the input array. Most lookups try the managers of the given namespace in that order.
 * When the namespace is not registered, some methods fall back to searching every namespace, while
 * others return null or an empty result.
 */
package com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.mapping.impl;

import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.mapping.XMLNodeTree;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.mapping.exception.MapperException;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSElement;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSType;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class XSMultiSchemaManager
{
    /**
     * Target namespace to the managers declaring it; a manager with a null namespace is stored
     * under the null key, which HashMap accepts.
     */
    private Map<String, List<XSSchemaManager>> schemas;

    public XSMultiSchemaManager(XSSchemaManager[] xsds)
    {
        schemas = new HashMap<String, List<XSSchemaManager>>();

        // Lists are created only when a manager is added, so no stored list is ever empty.
        for (int i = 0; i < xsds.length; i++)
        {
            String targetNamespce = xsds[i].getTargetNamespace();

            List<XSSchemaManager> namespaceList = schemas.get(targetNamespce);

            if (namespaceList == null)
            {
                namespaceList = new LinkedList<XSSchemaManager>();
                schemas.put(targetNamespce, namespaceList);
            }

            namespaceList.add(xsds[i]);
        }
    }

    /**
     * The first non-null result within a registered namespace wins; a registered namespace with no
     * match returns null without trying other namespaces, while an unregistered one searches them
     * all.
     */
    public XMLNodeTreeImpl getSchemaElement(String targetNamespace, String elementName)
    {
        List<XSSchemaManager> xsds = schemas.get(targetNamespace);

        if (xsds != null)
        {
            for (int i = 0; i < xsds.size(); i++)
            {
                XMLNodeTreeImpl node = xsds.get(i).getSchemaElement(elementName);

                if (node != null)
                {
                    return node;
                }
            }

            return null;
        }
        else
        {
            return getSchemaElement(elementName);
        }
    }

    /**
     * The loop returns on its first pass, so only the first manager of the namespace is asked,
     * even if it returns null.
     */
    public XMLNodeTreeImpl createVirtualNodeOfType(String targetNamespace, String nodeName, String typeName)
    {
        List<XSSchemaManager> xsds = schemas.get(targetNamespace);

        if (xsds != null)
        {
            for (int i = 0; i < xsds.size(); i++)
            {
                return xsds.get(i).createVirtualNodeOfType(nodeName, typeName);
            }
        }

        return createVirtualNodeOfType(nodeName, typeName);
    }

    /**
     * Only the first list from HashMap iteration is used, and that order is unspecified; null when
     * no managers were given.
     */
    XMLNodeTreeImpl createVirtualNodeOfType(String nodeName, String typeName)
    {
        Iterator<List<XSSchemaManager>> schemas = this.schemas.values().iterator();
        if (schemas.hasNext())
        {
            List<XSSchemaManager> schemaList = schemas.next();
            for (int i = 0; i < schemaList.size(); i++)
            {
                return schemaList.get(i).createVirtualNodeOfType(nodeName, typeName);
            }
        }
        return null;
    }

    /**
     * Same choice of manager as above: the first manager of the first list in unspecified HashMap
     * order.
     */
    public XMLNodeTreeImpl createVirtualNode(String nodeName)
    {
        Iterator<List<XSSchemaManager>> schemas = this.schemas.values().iterator();
        if (schemas.hasNext())
        {
            List<XSSchemaManager> schemaList = schemas.next();
            for (int i = 0; i < schemaList.size(); i++)
            {
                return schemaList.get(i).createVirtualNode(nodeName);
            }
        }
        return null;
    }

    /**
     * Searches every namespace; on a match the manager is queried a second time for the returned
     * value.
     */
    private XMLNodeTreeImpl getSchemaElement(String nodeName)
    {
        for (Iterator<List<XSSchemaManager>> schemas = this.schemas.values().iterator(); schemas.hasNext();)
        {
            List<XSSchemaManager> schemaList = schemas.next();

            for (int i = 0; i < schemaList.size(); i++)
            {
                if (schemaList.get(i).getSchemaElement(nodeName) != null)
                {
                    return schemaList.get(i).getSchemaElement(nodeName);
                }
            }
        }
        return null;
    }

    /**
     * As with the typed variant, only the first manager of a registered namespace is consulted.
     */
    public XMLNodeTreeImpl createVirtualNode(String targetNamespace, String nodeName)
    {
        List<XSSchemaManager> xsds = schemas.get(targetNamespace);

        if (xsds != null)
        {
            for (int i = 0; i < xsds.size(); i++)
            {
                return xsds.get(i).createVirtualNode(nodeName);
            }
        }

        return createVirtualNode(nodeName);
    }

    /**
     * Concatenates each manager's elements in list order; an unregistered namespace yields an
     * empty array rather than null.
     */
    public XMLNodeTree[] getSchemaElements(String targetNamespace) throws MapperException
    {
        List<XSSchemaManager> xsds = schemas.get(targetNamespace);

        if (xsds != null)
        {
            List<XMLNodeTree> result = new LinkedList<XMLNodeTree>();

            for (int i = 0; i < xsds.size(); i++)
            {
                XMLNodeTree[] tmpNodes = xsds.get(i).getSchemaElements();

                for (int j = 0; j < tmpNodes.length; j++)
                {
                    result.add(tmpNodes[j]);
                }

            }

            return result.toArray(new XMLNodeTree[result.size()]);
        }
        else
        {
            return new XMLNodeTree[0];
        }
    }

    /**
     * Collects names from all managers; the order across namespaces follows HashMap iteration.
     */
    public String[] getUntreatedElementNames()
    {
        List<String> untreatedTypes = new LinkedList<String>();

        String[] untreated;
        for (List<XSSchemaManager> nSchemas : schemas.values())
        {
            for (int i = 0; i < nSchemas.size(); i++)
            {
                untreated = nSchemas.get(i).getUntreatedXMLTypes();

                if (untreated != null)
                {
                    for (int j = 0; j < untreated.length; j++)
                    {
                        untreatedTypes.add(untreated[j]);
                    }
                }
            }
        }

        // Returns null rather than an empty array when nothing is untreated, so callers must check
        // for null.
        if (untreatedTypes.size() > 0)
        {
            return untreatedTypes.toArray(new String[untreatedTypes.size()]);
        }

        return null;
    }

    /**
     * Unlike getSchemaElement, there is no fallback to other namespaces; an unregistered namespace
     * gives null.
     */
    public XSElement getXSElement(String targetNamespace, String elementName)
    {
        List<XSSchemaManager> xsds = schemas.get(targetNamespace);

        if (xsds != null)
        {
            for (int i = 0; i < xsds.size(); i++)
            {
                XSElement element = xsds.get(i).getXSElement(elementName);

                if (element != null)
                {
                    return element;
                }
            }

            return null;
        }
        else
        {
            return null;
        }
    }

    /**
     * With a namespace, only that namespace is searched and callerID is not used. With a null
     * namespace, every manager whose ID differs from callerID is searched, and the first type
     * found is returned. Null is returned when nothing matches.
     */
    public XSType getSchemaType(String typeName, String namespaceURI, int callerID)
    {
        if (namespaceURI != null)
        {
            List<XSSchemaManager> schemas = this.schemas.get(namespaceURI);

            if (schemas != null)
            {
                for (int i = 0; i < schemas.size(); i++)
                {
                    XSType type = schemas.get(i).getSchemaType(typeName);

                    if (type != null)
                    {
                        return type;
                    }
                }
            }
        }
        else
        {
            for (Iterator<List<XSSchemaManager>> iter = this.schemas.values().iterator(); iter.hasNext();)
            {

                List<XSSchemaManager> uschemas = iter.next();

                for (int i = 0; i < uschemas.size(); i++)
                {
                    if (uschemas.get(i).getID() != callerID)
                    {
                        XSType type = uschemas.get(i).getSchemaType(typeName);

                        if (type != null)
                        {
                            return type;
                        }
                    }
                }
            }
        }
        return null;
    }
}
