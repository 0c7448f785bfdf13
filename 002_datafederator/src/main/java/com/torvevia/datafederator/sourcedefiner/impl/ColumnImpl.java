/*
 * A table column with a name, description, type, primary-key flag and an input ("bound") flag.
 * Only name, description and type travel through XML: exportToDom writes them as attributes and
 * importInfoNode reads them back. The other two flags keep whatever the constructor or setters
 * gave them.
 */
package com.torvevia.datafederator.sourcedefiner.impl;

import com.torvevia.datafederator.designer.old.xml.InfoNode;
import com.torvevia.datafederator.sourcedefiner.Column;
import com.torvevia.datafederator.sourcedefiner.common.Type;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ColumnImpl extends AbstractExportableImportableImpl implements Column {

    private String      name;

    private String      description;

    private Type        type;

    private boolean     primaryKey = false;

    private boolean     bound      = false;

    /**
     * Package-private constructor used when all five fields are already known.
     */
    ColumnImpl(String name, String description, Type type, boolean primaryKey, boolean bound) {
        super();
        this.name = name;
        this.description = description;
        this.type = type;
        this.primaryKey = primaryKey;
        this.bound = bound;
    }

    /**
     * Empty constructor for a column whose fields come later from setters or importInfoNode.
     */
    protected ColumnImpl() {
        super();
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Type getType() {
        return type;
    }

    /**
     * Reports the bound flag, so a column counts as input exactly when setBound(true) or the
     * constructor set it.
     */
    @Override
    public boolean isInputColumn() {
        return bound;
    }

    public void setBound(boolean bound) {
        this.bound = bound;
    }

    @Override
    public boolean isPartOfPrimaryKey() {
        return primaryKey;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * type must be non-null here because its toString supplies the attribute. Primary key and
     * bound are not written.
     */
    @Override
    protected void exportToDom(Document doc, Element col) {
        col.setAttribute("name", name);
        col.setAttribute("desc", description);
        col.setAttribute("type", type.toString());
    }

    /**
     * Type is rebuilt from its string form, mirroring exportToDom. primaryKey and bound are left
     * unchanged.
     */
    @Override
    protected void importInfoNode(InfoNode info) {
        name = info.getAttributeValue("name");
        description = info.getAttributeValue("desc");
        type = Type.createFromString(info.getAttributeValue("type"));
    }

    /** Tells if this object is valid or not */
    boolean isValid() {
        // always returns true as there's no way for a column to be invalid
        return true;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(Type t) {
        type = t;
    }

    public void setPrimaryKey(boolean pk) {
        this.primaryKey = pk;
    }

}
