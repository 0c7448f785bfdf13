/*
 * Table of an XML source that, on export, writes the root and vertex names beside the base table
 * data and then a tree of selected XML nodes. exportToDom asks the owning source definer for the
 * selections under the named root and vertex. It writes one SLCTS element, whose optional path is
 * the shared location of the selections named like the table. It then writes one SLCT child per
 * selection, listing its attributes, its PCDATA and its ancestor foreign keys. Two maps shared
 * across that loop mark names already written as duplicates, and the path helpers split on slashes
 * and strip namespace prefixes.
 */
package com.torvevia.datafederator.sourcedefiner.definers.xml.impl;

import com.torvevia.datafederator.designer.old.xml.InfoNode;
import com.torvevia.datafederator.sourcedefiner.Column;
import com.torvevia.datafederator.sourcedefiner.definers.xml.XMLTable;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.mapping.impl.XMLNodeTreeImpl;
import com.torvevia.datafederator.sourcedefiner.impl.TableImpl;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XMLTableImpl extends TableImpl
    implements XMLTable
{
    /**
     * Element that wraps all selections; it and DOM_PATH_ATT are protected, so subclasses writing
     * the same format can reuse them.
     */
    protected static final String DOM_SELECTIONS_ELT = "SLCTS";

    private static final String DOM_SELECTION_ELT = "SLCT";

    private static final String DOM_ATT_ELT = "ATT";

    private static final String DOM_NAME_ATT = "name";

    /**
     * These flag attributes are written as "true" or "false" on each ATT element; isParent is set
     * only on foreign-key entries.
     */
    private static final String ISATTRIBUTE_NAME_ATT = "isAtt";

    private static final String ISPCDATA_NAME_ATT = "isPD";

    private static final String ISFKEY_NAME_ATT = "isFK";

    private static final String ISPARENT_NAME_ATT = "isParent";

    protected static final String DOM_PATH_ATT = "path";

    private static final String DOM_FOREIGN_TABLE_NAME_ATT = "ftName";

    /**
     * Set to "true" on an ATT whose key was already written earlier in the same export, and to
     * "false" on its first appearance.
     */
    private static final String DOM_DUPLICATED_ATT = "dted";

    /**
     * Used with rootName to look up this table's selections at export time; importInfoNode
     * restores both.
     */
    private String vertexName;

    private String rootName;

    /**
     * The owning definer; export uses it to resolve rootName to a node tree and to list the
     * selections under it.
     */
    private XMLSourceDefinerImpl sourceDefinerImpl;

    public XMLTableImpl(XMLSourceDefinerImpl sourceDefiner)
    {
        super();
        sourceDefinerImpl = sourceDefiner;
    }

    protected XMLColumnImpl createColumn()
    {
        return new XMLColumnImpl();
    }

    public String getVertexName()
    {
        return vertexName;
    }

    void setVertexName(String vertexName)
    {
        this.vertexName = vertexName;
    }

    void setRootName(String rootName)
    {
        this.rootName = rootName;
    }

    // sub type the return type
    public XMLColumnImpl[] getColumns()
    {
        // Copies the columns into a new array of the subtype; the cast throws ClassCastException
        // if the base class holds a column of any other type.
        Column[] cols = super.getColumns();
        XMLColumnImpl[] tab = new XMLColumnImpl[cols.length];
        for (int i = 0; i < cols.length; i++) {
            tab[i] = (XMLColumnImpl)cols[i];
        }
        return tab;
    }

    /** Reads back the root and vertex names that exportToDom writes, so an imported table exports again. */
    protected void importInfoNode(InfoNode info)
    {
        super.importInfoNode(info);
        rootName = info.getAttributeValue("rootName");
        vertexName = info.getAttributeValue("vertexName");
    }

    /* (non-Javadoc)
     * @see com.torvevia.datafederator.sourcedefiner.impl.TableImpl#exportToDom(org.w3c.dom.Document, org.w3c.dom.Element)
     */
    protected void exportToDom(Document doc,
                               Element element)
    {
        // The base attributes are written first; rootName and vertexName must be set, because they
        // select the tree that is serialized below.
        super.exportToDom(doc,
                          element);
        element.setAttribute("rootName",
                             rootName);
        element.setAttribute("vertexName",
                             vertexName);
        XMLNodeTreeImpl root = sourceDefinerImpl.getRootByName(rootName);
        List<Selection> selections = sourceDefinerImpl.getSelections(root,
                                                                     vertexName,
                                                                     false);
        Element selects = getSelectionsElement(selections,
                                               doc);
        // Both maps live for the whole loop, so a name seen in an earlier selection marks the same
        // name as duplicated in later ones; attributes and PCDATA share one map, and foreign keys
        // use the other.
        Map<String, XMLNodeTreeImpl> treatedAtts = new HashMap<String, XMLNodeTreeImpl>();
        Map<String, String> treatedFKeys = new HashMap<String, String>();
        for (int i = 0; i < selections.size(); i++) {
            Selection item = selections.get(i);
            XMLNodeTreeImpl sel = item.getSelection();
            String path = sel.getAbsolutePath();
            Element select = getSelectionElement(doc,
                                                 item,
                                                 treatedAtts,
                                                 path,
                                                 treatedFKeys);
            selects.appendChild(select);
        }
        // The wrapper is attached only after every selection has been appended, so it becomes the
        // last child of the table element.
        element.appendChild(selects);
    }

    /**
     * Only selections whose node name equals the table name, ignoring case, feed the wrapper's
     * path; with no such selection the path attribute is omitted.
     */
    protected Element getSelectionsElement(List<Selection> selections,
                                           Document doc)
    {
        Element selects = doc.createElement(DOM_SELECTIONS_ELT);
        List<String> cpaths = new LinkedList<String>();
        for (int i = 0; i < selections.size(); i++) {
            Selection sel = selections.get(i);
            XMLNodeTreeImpl selection = sel.getSelection();
            String sname = selection.getName();
            if (sname.equalsIgnoreCase(getVertexIdentifier())) {
                cpaths.add(selection.getAbsolutePath());
            }
        }
        if (cpaths.size() > 0) {
            // With two or more matches, the path is their common prefix without namespaces, then
            // //, then the table name; for table book with /lib/shelf/book and /lib/box/book, the
            // prefix is /lib and the path is /lib//book.
            if (cpaths.size() > 1) {
                String cpath = cpaths.get(0);
                for (int i = 1; i < cpaths.size(); i++) {
                    cpath = getCommonPrefix(getVertexIdentifier(),
                                            cpath,
                                            cpaths.get(i));
                }
                selects.setAttribute(DOM_PATH_ATT,
                                     getPathPrefix() + getPathWithoutNameSpace(cpath) + "//" + getVertexIdentifier());
            } else {
                // With one match this takes the matched selection's path.
                String p = cpaths.get(0);
                selects.setAttribute(DOM_PATH_ATT,
                                     p);
            }
        }
        return selects;
    }

    /**
     * Builds one SLCT with the node's name and absolute path, followed by ATT children in this
     * order: the selected attributes, the selected PCDATA, then one entry per ancestor that acts
     * as a foreign key.
     */
    protected Element getSelectionElement(Document doc,
                                          Selection item,
                                          Map<String, XMLNodeTreeImpl> treatedAtts,
                                          String path,
                                          Map<String, String> treatedFKeys)
    {
        XMLNodeTreeImpl sel = item.getSelection();
        XMLNodeTreeImpl realParent = sel.getParent();
        List<XMLNodeTreeImpl> fkeys = item.getAncestors();
        Element select = doc.createElement(DOM_SELECTION_ELT);
        select.setAttribute(DOM_NAME_ATT,
                            sel.getName());
        select.setAttribute(DOM_PATH_ATT,
                            path);
        List<XMLNodeTreeImpl> atts = item.getAttributes();
        if (atts == null) {
            item.getSelection();
        }
        if (atts != null) {
            for (int x = 0; x < atts.size(); x++) {
                XMLNodeTreeImpl itemp = atts.get(x);
                Element att = doc.createElement(DOM_ATT_ELT);
                att.setAttribute(DOM_NAME_ATT,
                                 itemp.getName());
                att.setAttribute(ISFKEY_NAME_ATT,
                                 "false");
                att.setAttribute(ISATTRIBUTE_NAME_ATT,
                                 String.valueOf(itemp.isAttribute() || itemp.hasPCDATA()));
                att.setAttribute(ISPCDATA_NAME_ATT,
                                 String.valueOf(!itemp.isAttribute()));
                // Duplicates are keyed by the node name alone, so same-named attributes under
                // different elements count as one.
                if (treatedAtts.get(itemp.getName()) != null) {
                    att.setAttribute(DOM_DUPLICATED_ATT,
                                     "true");
                } else {
                    att.setAttribute(DOM_DUPLICATED_ATT,
                                     "false");
                    treatedAtts.put(itemp.getName(),
                                    itemp);
                }
                select.appendChild(att);
            }
        }
        if (item.isPCDATASelected()) {
            Element att = doc.createElement(DOM_ATT_ELT);
            att.setAttribute(DOM_NAME_ATT,
                             "PCDATA");
            att.setAttribute(ISFKEY_NAME_ATT,
                             String.valueOf(false));
            att.setAttribute(ISATTRIBUTE_NAME_ATT,
                             String.valueOf(false));
            att.setAttribute(ISPCDATA_NAME_ATT,
                             String.valueOf(true));
            // A fixed key stands for text content, so only the first selection in this export with
            // selected PCDATA gets dted false.
            if (treatedAtts.get("##PCDATA##") != null) {
                att.setAttribute(DOM_DUPLICATED_ATT,
                                 String.valueOf(true));
            } else {
                att.setAttribute(DOM_DUPLICATED_ATT,
                                 String.valueOf(false));
                treatedAtts.put("##PCDATA##",
                                item.getSelection());
            }
            select.appendChild(att);
        }
        // The columns are fetched once per selection and then searched for each ancestor to find
        // its foreign key name.
        XMLColumnImpl[] cols = getColumns();
        for (int fki = 0; fki < fkeys.size(); fki++) {
            XMLNodeTreeImpl fk = fkeys.get(fki);
            Element att = doc.createElement(DOM_ATT_ELT);
            boolean isParent = false;
            // check if the node is the real parent
            if (fk.equals(realParent)) {
                isParent = true;
            }
            att.setAttribute(ISPARENT_NAME_ATT,
                             String.valueOf(isParent));
            String keyTName = fk.getName();
            String attName = getForeignKeyAttName(cols,
                                                  keyTName,
                                                  isParent);
            att.setAttribute(DOM_NAME_ATT,
                             attName);
            att.setAttribute(DOM_FOREIGN_TABLE_NAME_ATT,
                             keyTName);
            att.setAttribute(ISFKEY_NAME_ATT,
                             "true");
            att.setAttribute(ISATTRIBUTE_NAME_ATT,
                             "false");
            att.setAttribute(ISPCDATA_NAME_ATT,
                             "false");
            // Foreign keys are deduplicated by the resolved column name, not by the ancestor's
            // name.
            if (treatedFKeys.get(attName) == null) {
                treatedFKeys.put(attName,
                                 attName);
                att.setAttribute(DOM_DUPLICATED_ATT,
                                 "false");
            } else {
                att.setAttribute(DOM_DUPLICATED_ATT,
                                 "true");
            }
            select.appendChild(att);
        }
        return select;
    }

    /**
     * The vertex identifier is the table's own name, not the vertexName field.
     */
    private String getVertexIdentifier()
    {
        return getName();
    }

    /**
     * Returns the name of the first foreign-key column whose key name exactly equals parent: or
     * ancestor: followed by the table name, such as parent:order for a direct parent named order.
     * The match is case-sensitive, and the result is null if no column matches.
     */
    private String getForeignKeyAttName(XMLColumnImpl[] atts,
                                        String tableName,
                                        boolean isParent)
    {
        for (XMLColumnImpl col: atts) {
            if (col.belongsToForeignKey()) {
                String iValue = col.getForeignKeyName();
                StringBuffer sb = new StringBuffer();
                if (isParent) {
                    sb.append("parent:");
                } else {
                    sb.append("ancestor:");
                }
                sb.append(tableName);
                if (iValue.equals(sb.toString())) {
                    return col.getName();
                }
            }
        }
        return null;
    }

    // common leading path elements of both paths, up to the first element named like the vertex
    protected String getCommonPrefix(String name,
                                     String path1,
                                     String path2)
    {
        // A path with a leading slash splits into an empty first element, which the loop passes
        // over without adding. Example: name book with /lib/shelf/book and /lib/box/book keeps
        // lib, stops at shelf versus box, and returns /lib; if nothing is kept, the result is
        // empty.
        String[] elements1 = path1.split("/");
        String[] elements2 = path2.split("/");
        List<String> cp = new LinkedList<String>();
        // Stops at the first element equal to the name in either path. Empty elements are
        // skipped, and the first unequal element ends the prefix.
        for (int i = 0; ((i < elements1.length) && (i < elements2.length)); i++) {
            if ((!elements1[i].equalsIgnoreCase(name)) && (!elements2[i].equalsIgnoreCase(name))) {
                if ((elements1[i].length() > 0) && (elements1[i].equalsIgnoreCase(elements2[i]))) {
                    cp.add(elements1[i]);
                } else if (!elements1[i].equalsIgnoreCase(elements2[i])) {
                    break;
                }
            } else {
                break;
            }
        }
        String result = new String();
        for (int i = 0; i < cp.size(); i++) {
            result = result + "/" + cp.get(i);
        }
        return result;
    }

    /**
     * Returns an empty prefix here; since the method is protected, a subclass can supply text to
     * go in front of the common path.
     */
    protected String getPathPrefix()
    {
        return "";
    }

    /**
     * Rebuilds the path segment by segment, dropping empty segments and each segment's namespace
     * prefix: ns:lib/ns:shelf and /ns:lib//ns:shelf both become /lib/shelf, and an empty input
     * gives an empty string.
     */
    protected String getPathWithoutNameSpace(String sPath)
    {
        StringBuffer paths = new StringBuffer();
        int index = 0;
        String path = sPath;
        while (true) {
            index = path.indexOf("/");
            if (index < 0) {
                if (path.length() > 0) {
                    paths.append("/").append(removeNameSpace(path));
                }
                break;
            }
            String cpath = path.substring(0,
                                          index);
            if (cpath.length() > 0) {
                paths.append("/").append(removeNameSpace(cpath)).toString();
            }
            path = path.substring(index + 1);
        }
        return paths.toString();
    }

    /**
     * Keeps only the text after the last colon, so a:b:c gives c; a name without a colon is
     * returned unchanged.
     */
    protected String removeNameSpace(String name)
    {
        int lastIndex = name.lastIndexOf(":");
        if (lastIndex >= 0) {
            return name.substring(lastIndex + 1);
        } else {
            return name;
        }
    }
}
