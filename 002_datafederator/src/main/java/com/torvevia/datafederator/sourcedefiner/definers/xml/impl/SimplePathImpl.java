package com.torvevia.datafederator.sourcedefiner.definers.xml.impl;

import java.util.StringTokenizer;

/**
 * An implementation of {@link SimplePath}. A {@link SimplePathImpl} represents
 * path to a leaf or an attribute from root within the XML file.
 * 
 * <p>
 * <b>Example :</b>
 * 
 * /broadcasting/program/@title getName() -> broadcasting getChild().getName() ->
 * program
 * 
 */
public class SimplePathImpl implements SimplePath {

    private boolean isAttribute;

    private String name;

    private SimplePathImpl child;

    /**
     * Creates a new SimplePath.
     * 
     * @param st
     *            the SimplePath in String form
     */
    SimplePathImpl(String st) {
        // Slashes are separators, so leading, trailing or doubled slashes yield no empty
        // components; "" or "/" leaves name null and isAttribute false.
        StringTokenizer tk = new StringTokenizer(st, "/");
        // initialize return values correctly (e.g. ""->name="" and
        // isAttribute=false)
        if (tk.hasMoreTokens()) {
            createPathValue(tk);
        }
    }

    /**
     * Creates the return values.
     * 
     * @param tk
     *            the token
     */
    private void createPathValue(StringTokenizer tk) {
        String value = tk.nextToken();
        // An "@" component ends the chain: tokens after it are never read. "@title" gives name
        // "title".
        if (value.startsWith("@")) {
            isAttribute = true;
            name = value.substring(1);
        }
        else {
            // The PCDATA marker is treated as an attribute-like leaf and keeps its full text as
            // the name, also ending the chain.
            if (value.equals("##PCDATA##")) {
                isAttribute = true;
                name = value;

            }
            else {
                isAttribute = false;
                name = value;
                if (tk.hasMoreTokens()) {
                    // Consumes the same tokenizer recursively, so each child takes the next
                    // component.
                    child = new SimplePathImpl(tk);
                }
            }
        }
    }

    private SimplePathImpl(StringTokenizer tk) {
        createPathValue(tk);
    }

    public SimplePath getChild() {
        return child;
    }

    public String getName() {
        return name;
    }

    public boolean isAttribute() {
        return isAttribute;
    }

    public String getPathWithoutAttribute() {
        String toString = "";
        if (!(this.isAttribute)) {
            toString = this.name;
            if (!(this.child == null) && !(this.child.isAttribute())) {
                toString += "/" + this.child.getPathWithoutAttribute();
            }
        }
        return toString;
    }

    /**
     * Returns the last component's name only if it is an attribute or PCDATA leaf; a path ending
     * in an element gives null.
     */
    public String getFinalChild() {
        if (child != null) {
            return child.getFinalChild();
        }
        else {
            if (!isAttribute) {
                return null;
            }
            else {
                return name;
            }
        }
    }

    /**
     * {@link #toString()}.
     * 
     * @return A String representing the {@link SimplePath}
     */
    public String toString() {
        String toString;
        // The PCDATA marker is printed without "@" so toString round-trips through the
        // constructor.
        if (isAttribute && !"##PCDATA##".equals(name)) { // E.g. "@title"
            toString = "@" + this.name;
        }
        else {
            toString = this.name;
            if (!(this.child == null)) {
                toString += "/" + this.child.toString();
            }
        }
        return toString;
    }
}
