/*
 * Models one node of a parsed XML Schema document as a tree: each node keeps its tag name, a map
 * of attribute strings, and its children grouped into lists by their tag name. The schema node
 * passed to a constructor supplies the prefix bound to its targetNamespace, and the constructors
 * immediately prefix the node's name attribute with it. Other methods read or rewrite the prefixes
 * on name, type, ref and base values, either on one node or recursively through the child lists.
 * serialize writes the tree back out as XML text.
 */
package com.torvevia.datafederator.wrappers.XML.xs.parser;

import com.sap.tracelog.TraceLog;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class XSObjectImpl implements XSObject {

    /**
     * Attribute names that the prefix methods inspect; type, ref and base are treated as
     * references, and name is treated as the component's own qualified name.
     */
    private final String attTARGETNAMESPACE = "targetNamespace";

    private final String attPREFIXNAMESPACE = "xmlns";

    private final String attREF = "ref";

    private final String attTYPE = "type";

    private final String attBASE = "base";

    private final String attNAME = "name";

    /**
     * Stays null when the two-argument constructor is used.
     */
    private XSObject parent = null;

    /**
     * Attribute name to String value; methods cast values to String, so every value must be a
     * String.
     */
    private Map atts = null;

    private String typeName = null;

    /**
     * Maps a child's component name (its tag name) to the list of children with that tag, in
     * insertion order within each list.
     */
    private Map childNodes = null;

    /**
     * Node whose getNamespacePrefix result decides which prefix counts as local.
     */
    private XSObject schema = null;

    public XSObjectImpl(String typeName, XSObject parent, Map atts, XSObject schema) {
        this.parent = parent;
        this.atts = atts;
        this.typeName = typeName;
        this.childNodes = new Hashtable();
        this.schema = schema;
        getNamePrefix();
    }

    public XSObjectImpl(String typeName, XSObject parent, Map desc, Map atts, XSObject schema) {
        this.parent = parent;
        this.atts = atts;
        this.typeName = typeName;
        // Uses the caller's map directly as the child grouping, so it must hold Lists of XSObject
        // keyed by component name.
        this.childNodes = desc;
        this.schema = schema;
        getNamePrefix();
    }

    public XSObjectImpl(String typeName, XSObject schema) {
        this.atts = new Hashtable();
        this.typeName = typeName;
        this.childNodes = new Hashtable();
        this.schema = schema;
        // atts is empty here, so this call never changes anything.
        getNamePrefix();
    }

    public void setType(String typeName) {
        this.typeName = typeName;
    }

    /**
     * For a schema with targetNamespace="urn:x" and xmlns:tns="urn:x", a name of "Order" becomes
     * "tns:Order"; with no schema or no matching prefix, the name is left as is.
     */
    private void getNamePrefix() {
        String prefix;
        if (schema != null && (prefix = schema.getNamespacePrefix()) != null) {
            if (atts.containsKey(attNAME)) {
                String nameValue = (String) atts.get(attNAME);
                atts.put(attNAME, prefix + ":" + nameValue);
            }
        }
    }

    /**
     * Checks only this node's own type, ref and base values, not its children, and each list
     * receives a value at most once. With a schema prefix "tns": "xs:string" goes to
     * namespacerefs, "tns:Addr" is skipped, and "Addr" goes to nonamespacerefs.
     */
    public void getExternalRefs(List namespacerefs, List nonamespacerefs) {
        Iterator keysIterator = atts.keySet().iterator();
        while (keysIterator.hasNext()) {
            String key = (String) keysIterator.next();
            if (attTYPE.equals(key) || attREF.equals(key) || attBASE.equals(key)) {
                String value = (String) atts.get(key);
                // A colon at index 0 fails this test, so such a value is treated as unprefixed.
                if (value.indexOf(":") > 0) {
                    String prefix = value.substring(0, value.indexOf(":")).trim();
                    String sufix = value.substring(value.indexOf(":") + 1).trim();
                    if (schema.getNamespacePrefix() != null) {
                        if (!prefix.equalsIgnoreCase(schema.getNamespacePrefix())
                            && !namespacerefs.contains(value)) {
                            namespacerefs.add(value);
                        }
                    } else {
                        if (!namespacerefs.contains(value)) {
                            namespacerefs.add(value);
                        }
                    }
                } else {
                    if (!nonamespacerefs.contains(value)) {
                        nonamespacerefs.add(value);
                    }
                }
            }
        }
    }

    /**
     * Rewrites values in the local namespace to newPrefix. "tns:Addr" becomes "p:Addr" when tns is
     * the schema prefix, and "Addr" becomes "p:Addr". Values with any other prefix are left
     * unchanged. put only replaces the value of a key already present, so the key set being
     * iterated does not change size.
     */
    public void changePrefixForExternalRefs(String newPrefix) {
        Iterator keysIterator = atts.keySet().iterator();
        while (keysIterator.hasNext()) {
            String key = (String) keysIterator.next();
            if (attTYPE.equals(key) || attREF.equals(key) || attBASE.equals(key)) {
                String value = (String) atts.get(key);
                if (value.indexOf(":") > 0) {
                    String prefix = value.substring(0, value.indexOf(":")).trim();
                    String sufix = value.substring(value.indexOf(":") + 1).trim();
                    if (schema.getNamespacePrefix() != null) {
                        if (prefix.equalsIgnoreCase(schema.getNamespacePrefix())) {
                            atts.put(key, newPrefix + ":" + sufix);
                        }
                    }
                } else {
                    atts.put(key, newPrefix + ":" + value);
                }
            }
        }
    }

    /**
     * Depth-first pass: this node is rewritten first, then each child list is visited in the map's
     * iteration order.
     */
    public void changeRecPrefixForExternalRefs(String newPrefix) {
        changePrefixForExternalRefs(newPrefix);
        Iterator listsIterator = childNodes.values().iterator();
        while (listsIterator.hasNext()) {
            List children = (List) listsIterator.next();
            for (int i = 0; i < children.size(); i++) {
                XSObject child = (XSObject) children.get(i);
                child.changeRecPrefixForExternalRefs(newPrefix);
            }
        }
    }

    /**
     * Two passes are needed because the targetNamespace value must be known before the xmlns:*
     * declarations can be matched against it. If there is no targetNamespace,
     * equalsIgnoreCase(null) is false and the method returns null. A default xmlns declaration
     * without a colon is never matched.
     */
    public String getNamespacePrefix() {
        String targetNamespaceURL = null;
        if (atts != null) {
            Iterator attIt = atts.keySet().iterator();

            while (attIt.hasNext()) {
                String attName = (String) attIt.next();

                if (attName.equals(attTARGETNAMESPACE)) {
                    targetNamespaceURL = (String) atts.get(attName);
                    break;
                }
            }

            attIt = atts.keySet().iterator();
            while (attIt.hasNext()) {
                String attName = (String) attIt.next();

                if (attName.startsWith(attPREFIXNAMESPACE + ":")) {
                    String value = (String) atts.get(attName);
                    value = value.trim();
                    if (value.equalsIgnoreCase(targetNamespaceURL)) {
                        return attName.substring(attPREFIXNAMESPACE.length() + 1);
                    }
                }
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * Reverse of getNamespacePrefix: for "xs" it returns the trimmed value of xmlns:xs, matching
     * the prefix case-insensitively, or null if there is no such declaration.
     */
    public String getNamespaceForPrefix(String prefix) {
        Iterator attIt = atts.keySet().iterator();
        while (attIt.hasNext()) {
            String attName = (String) attIt.next();

            if (attName.startsWith(attPREFIXNAMESPACE + ":")) {
                String sufix = attName.substring((attPREFIXNAMESPACE + ":").length()).trim();
                if (sufix.equalsIgnoreCase(prefix)) {
                    return ((String) atts.get(attName)).trim();
                }
            }
        }
        return null;
    }

    /**
     * The final put is redundant for an existing group but creates the entry for a new one. A
     * Hashtable rejects a null key, so children need a non-null component name.
     */
    public void addChild(XSObject child) {
        List children;
        if (childNodes.containsKey(child.getComponentName())) {
            children = (List) childNodes.get(child.getComponentName());
            children.add(child);
        } else {
            children = new Vector();
            children.add(child);
        }
        childNodes.put(child.getComponentName(), children);
    }

    /**
     * Looks only inside the group with the same component name and compares names
     * case-insensitively, so an element and a complexType both named "A" do not match each other.
     */
    public boolean hasChild(XSObject child) {
        if (TraceLog.S.wouldTrace()) {
            TraceLog.S("Schema:" + this.hashCode());
            TraceLog.S("checking child:" + child.getName());
        }
        if (childNodes.containsKey(child.getComponentName())) {
            List children = (List) childNodes.get(child.getComponentName());
            for (int i = 0; i < children.size(); i++) {
                XSObject element = (XSObject) children.get(i);
                if (element.getName() != null && element.getName().equalsIgnoreCase(child.getName())) {
                    if (TraceLog.S.wouldTrace()) {
                        TraceLog.S("Schema:" + this.hashCode());
                        TraceLog.S(" child contained");
                    }
                    return true;
                }
            }
        }
        if (TraceLog.S.wouldTrace()) {
            TraceLog.S("Schema:" + this.hashCode());
            TraceLog.S(" child not contained");
        }
        return false;
    }

    /**
     * Unlike hasChild(XSObject), this searches every group and compares names case-sensitively.
     */
    public boolean hasChild(String name) {
        Iterator listsIterator = childNodes.values().iterator();
        while (listsIterator.hasNext()) {
            List children = (List) listsIterator.next();
            for (int i = 0; i < children.size(); i++) {
                XSObject child = (XSObject) children.get(i);
                if (name.equals(child.getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the first match in map iteration order, so if several groups hold the same name,
     * which one is returned depends on that order.
     */
    public XSObject getChild(String childName) {
        Iterator listsIterator = childNodes.values().iterator();
        while (listsIterator.hasNext()) {
            List children = (List) listsIterator.next();
            for (int i = 0; i < children.size(); i++) {
                XSObject child = (XSObject) children.get(i);
                if (childName.equals(child.getName())) {
                    return child;
                }
            }
        }
        return null;
    }

    /**
     * Returns the internal map itself, so changes to it alter this node's children.
     */
    public Map getChildren() {
        return childNodes;
    }

    public XSObject getParent() {
        return parent;
    }

    /**
     * Prints the tag names of the subtree to standard output, depth-first.
     */
    public void print() {
        System.out.println("[node]=" + typeName);
        System.out.println("----(children start)-----");

        Iterator keysIterator = childNodes.keySet().iterator();

        while (keysIterator.hasNext()) {
            Object childName = keysIterator.next();
            List children = (List) childNodes.get(childName);
            for (int i = 0; i < children.size(); i++) {
                XSObject node = (XSObject) children.get(i);
                node.print();
            }
        }
        System.out.println("----(children end)-----");
    }

    public String getComponentName() {
        return typeName;
    }

    /**
     * Attributes follow the map's iteration order. A node with no child groups is written
     * self-closing, for example <element name="a" />. Otherwise the children are nested inside and
     * a closing tag is written without a trailing newline.
     */
    public void serialize(StringBuffer buffer) {
        boolean closed = false;
        Iterator it = null;

        buffer.append("<" + typeName);

        if (atts != null) {
            it = atts.keySet().iterator();
            while (it.hasNext()) {
                String attName = (String) it.next();
                String attValue = (String) atts.get(attName);
                buffer.append(" " + attName + "=\"" + attValue + "\"");
            }
        }

        it = childNodes.values().iterator();
        // This tests for groups, not children, so a group holding an empty list still produces the
        // open and close form.
        if (it.hasNext()) {
            buffer.append(">\n");
        } else {
            closed = true;
            buffer.append(" />\n");
        }

        while (it.hasNext()) {
            List children = (List) it.next();
            for (int i = 0; i < children.size(); i++) {
                XSObject node = (XSObject) children.get(i);
                node.serialize(buffer);
            }
        }

        if (!closed) {
            buffer.append("</" + typeName + ">");
        }
    }

    public boolean hasAttribute(String att) {
        return atts.containsKey(att);
    }

    public Object getAttributeValue(String att) {
        return atts.get(att);
    }

    public Map getAttributes() {
        return atts;
    }

    /**
     * Replaces everything up to the last colon, so "a:b:c" with prefix "p" becomes "p:c"; an
     * unprefixed "c" also becomes "p:c".
     */
    public void setNamePrefix(String prefix) {
        if (atts.containsKey(attNAME)) {
            String nameValue = (String) atts.get(attNAME);
            if (nameValue.indexOf(":") > 0) {
                nameValue = nameValue.substring(nameValue.lastIndexOf(":") + 1);
            }
            atts.put(attNAME, prefix + ":" + nameValue);
        }
    }

    public String getName() {
        if (atts.containsKey(attNAME))
            return (String) atts.get(attNAME);
        else
            return null;
    }

    /**
     * The same rule applies to name, type, ref and base. With oldPrefix "ns1" and newPrefix "ns2":
     * "ns1:T" becomes "ns2:T", "xs:string" is kept, and "T" becomes "ns2:T". The prefix comparison
     * is case-sensitive here, unlike the other prefix methods, and a colon at index 0 counts as
     * prefixed, with an empty prefix.
     */
    public void setNewReferencesPrefix(String oldPrefix, String newPrefix) {
        /*
         * Change the prefix information of the name if necessary
         */
        if (atts.containsKey(attNAME)) {
            String name = (String) atts.get(attNAME);
            if (name.indexOf(":") > -1) {
                if (oldPrefix != null && oldPrefix.equals(name.substring(0, name.indexOf(":")))) {
                    // substring from the colon keeps the colon, so only the text before it is
                    // replaced.
                    name = newPrefix + name.substring(name.indexOf(":"));
                }
            } else {
                name = newPrefix + ":" + name;
            }
            atts.put(attNAME, name);
        }

        /*
         * Change the prefix information of the type if necessary
         */
        if (atts.containsKey(attTYPE)) {
            String type = (String) atts.get(attTYPE);
            if (type.indexOf(":") > -1) {
                if (oldPrefix != null && oldPrefix.equals(type.substring(0, type.indexOf(":")))) {
                    type = newPrefix + type.substring(type.indexOf(":"));
                }
            } else {
                type = newPrefix + ":" + type;
            }
            atts.put(attTYPE, type);
        }

        /*
         * Change the prefix information of the ref if necessary
         */
        if (atts.containsKey(attREF)) {
            String ref = (String) atts.get(attREF);
            if (ref.indexOf(":") > -1) {
                if (oldPrefix != null && oldPrefix.equals(ref.substring(0, ref.indexOf(":")))) {
                    ref = newPrefix + ref.substring(ref.indexOf(":"));
                }
            } else {
                ref = newPrefix + ":" + ref;
            }
            atts.put(attREF, ref);
        }

        /*
         * Change the prefix information of the base if necessary
         */
        if (atts.containsKey(attBASE)) {
            String base = (String) atts.get(attBASE);
            if (base.indexOf(":") > -1) {
                if (oldPrefix != null && oldPrefix.equals(base.substring(0, base.indexOf(":")))) {
                    base = newPrefix + base.substring(base.indexOf(":"));
                }
            } else {
                base = newPrefix + ":" + base;
            }
            atts.put(attBASE, base);
        }
    }

    /**
     * Always returns null at this level.
     */
    public String getType() {
        return null;
    }

    /**
     * Unlike getExternalRefs, this also collects the name value, and keeps values whose prefix
     * equals the schema prefix (case-insensitively) or that have no prefix. Each value is added at
     * most once.
     */
    public void getLocalRefs(List refs) {
        Iterator keysIterator = atts.keySet().iterator();
        while (keysIterator.hasNext()) {
            String key = (String) keysIterator.next();
            if (attTYPE.equals(key) || attREF.equals(key) || attBASE.equals(key) || attNAME.equals(key)) {
                String value = (String) atts.get(key);
                if (value.indexOf(":") > 0) {
                    String prefix = value.substring(0, value.indexOf(":")).trim();
                    String sufix = value.substring(value.indexOf(":") + 1).trim();
                    if (schema.getNamespacePrefix() != null
                        && prefix.equalsIgnoreCase(schema.getNamespacePrefix())) {
                        if (!refs.contains(value)) {
                            refs.add(value);
                        }
                    }
                } else {
                    if (!refs.contains(value)) {
                        refs.add(value);
                    }
                }
            }
        }
    }

    /**
     * All nodes in the subtree add to the same list, so duplicates across nodes are dropped as
     * well.
     */
    public void getRecLocalRefs(List refs) {
        getLocalRefs(refs);
        Iterator listsIterator = childNodes.values().iterator();
        while (listsIterator.hasNext()) {
            List children = (List) listsIterator.next();
            for (int i = 0; i < children.size(); i++) {
                XSObject child = (XSObject) children.get(i);
                child.getRecLocalRefs(refs);
            }
        }
    }

    /**
     * Does nothing when atts is null, which can only happen if a constructor was given a null map.
     */
    public void addAttribute(String name, String value) {
        if (atts != null) {
            atts.put(name, value);
        }
    }

    public boolean hasChildComponent(String componentName) {
        return childNodes.containsKey(componentName);
    }

    /**
     * Returns null when there is no child with that tag; otherwise it returns the live internal
     * list.
     */
    public List getChildComponent(String componentName) {
        return (List) childNodes.get(componentName);
    }
}
