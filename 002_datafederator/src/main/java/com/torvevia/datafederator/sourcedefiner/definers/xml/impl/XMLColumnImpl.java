package com.torvevia.datafederator.sourcedefiner.definers.xml.impl;

import com.torvevia.datafederator.designer.old.xml.InfoNode;
import com.torvevia.datafederator.designer.old.xml.InfoNodeEnumeration;
import com.torvevia.datafederator.sourcedefiner.definers.xml.XMLColumn;
import com.torvevia.datafederator.sourcedefiner.impl.ColumnImpl;

import java.util.Hashtable;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An implementation of {@link XMLColumn} interface.<br>
 * 
 */
public class XMLColumnImpl extends ColumnImpl implements XMLColumn {

    /**
     * getSize always returns this value, whatever setSize stored.
     */
    private static final int DEFAULT_PROPERTY_SIZE = 255;

    private static final String PROPERTY_PRIMARY_KEY = "primaryKey";

    private static final String PROPERTY_FOREIGN_KEY = "foreignKey";

    private static final String PROPERTY_SYSTEM = "system";

    private static final String PROPERTY_SIZE = "size";

    private static final String PROPERTY_ESTIMATED_DISTINCT = "estimatedDistinctValues"; 

    static final String PROPERTY_PROJECTABLE = "projectable";


    static final String PCDATA_COLUMN_NAME = "PCDATA";

    /**
     * The column properties
     */
    private Map<String, String> properties;

    static final String VALUE_COLUMN_FK_NONE = "none";
    static final String VALUE_COLUMN_FK_PARENT = "parent";
    static final String VALUE_COLUMN_FK_ANCESTOR = "ancestor";
    
    public XMLColumnImpl() {
        // Every property is seeded so the getters never return null for a fresh column; foreign
        // key and system both start as "none".
        properties = new Hashtable<String, String>();
        properties.put(PROPERTY_SIZE, String.valueOf(DEFAULT_PROPERTY_SIZE));
        properties.put(PROPERTY_PRIMARY_KEY, String.valueOf(false));
        properties.put(PROPERTY_FOREIGN_KEY, VALUE_COLUMN_FK_NONE);
        properties.put(PROPERTY_ESTIMATED_DISTINCT, "");
        properties.put(PROPERTY_PROJECTABLE, "");
        properties.put(PROPERTY_SYSTEM, VALUE_COLUMN_FK_NONE);
    }

    /**
     * {@inheritDoc} In addition to columns properties, the column also carries
     * its node reference.
     */
    @Override
    protected void exportToDom(Document doc, Element col) {
        // Properties are appended after the base export, under one CONFIGURATION element, in a
        // fixed order.
        super.exportToDom(doc, col);
        // Add the properties
        Element config = doc.createElement("CONFIGURATION");
        col.appendChild(config);
        Element propPk = doc.createElement("PROPERTY");
        propPk.setAttribute("name", PROPERTY_PRIMARY_KEY);
        propPk.setAttribute("value", String.valueOf(this.isPartOfPrimaryKey()));
        config.appendChild(propPk);
        Element propEstim = doc.createElement("PROPERTY");
        propEstim.setAttribute("name", PROPERTY_ESTIMATED_DISTINCT);
        propEstim.setAttribute("value", this.getEstimatedDistinctValue());
        config.appendChild(propEstim);
        Element propFk = doc.createElement("PROPERTY");
        propFk.setAttribute("name", PROPERTY_FOREIGN_KEY);
        propFk.setAttribute("value", this.getForeignKeyName());
        config.appendChild(propFk);
        Element propProj = doc.createElement("PROPERTY");
        propProj.setAttribute("name", PROPERTY_PROJECTABLE);
        propProj.setAttribute("value", this.getProjectableColumns());
        config.appendChild(propProj);
        Element propSize = doc.createElement("PROPERTY");
        propSize.setAttribute("name", PROPERTY_SIZE);
        // Writes the constant from getSize, not the value passed to setSize.
        propSize.setAttribute("value", String.valueOf(this.getSize()));
        config.appendChild(propSize);
        Element propSys = doc.createElement("PROPERTY");
        propSys.setAttribute("name", PROPERTY_SYSTEM);
        propSys.setAttribute("value", this.getPropertySystem());
        config.appendChild(propSys);

    }

    /** Reads back the properties that exportToDom writes, so an imported column exports again. */
    @Override
    protected void importInfoNode(InfoNode info) {
        super.importInfoNode(info);
        InfoNodeEnumeration configs = info.getElements("CONFIGURATION");
        if (configs.hasMoreElements()) {
            InfoNodeEnumeration props = configs.nextElement().getElements("PROPERTY");
            while (props.hasMoreElements()) {
                InfoNode prop = props.nextElement();
                properties.put(prop.getAttributeValue("name"), prop.getAttributeValue("value"));
            }
        }
        setPrimaryKey(Boolean.parseBoolean(properties.get(PROPERTY_PRIMARY_KEY)));
    }

    /**
     * Get the column size (generally character length)
     * 
     * @return
     */
    int getSize() {
        return DEFAULT_PROPERTY_SIZE;
    }

    /**
     * Sets the average size (generally a character length)
     */
    void setSize(int size) {
        properties.put(PROPERTY_SIZE, String.valueOf(size));
    }

    /**
     * {@inheritDoc}
     */
    public boolean belongsToForeignKey() {
        // Null is treated as belonging to a foreign key; only "none" or "false" mean it does not.
        boolean belongsToForeignKey = true;
        String foreignKey = getForeignKeyName();
        if (foreignKey != null) {
            if (foreignKey.equals(VALUE_COLUMN_FK_NONE) || foreignKey.equals("false")) {
                belongsToForeignKey = false;
            }
        }
        return belongsToForeignKey;

    }

    /**
     * {@inheritDoc}
     */
    public String getForeignKeyName() {
        return properties.get(PROPERTY_FOREIGN_KEY);
    }

    /**
     * Sets the foreignKey info to this column
     * 
     * @param fkey
     *            either VALUE_COLUMN_FK_NONE or VALUE_COLUMN_FK_PARENT or
     *            VALUE_COLUMN_FK_ANCESTOR for FK
     */
    void setForeignKey(String fkey) {
        // A null value makes Hashtable throw NullPointerException, as do the other setters here.
        properties.put(PROPERTY_FOREIGN_KEY, fkey);
    }

    /**
     * Get the projectable columns (for a foreign key $@) Gives the xml path of
     * columns descended from this column's path. This property is useful for
     * querying the "projectable" columns in Join + Aggregation, for example.
     * 
     * @return
     */
    String getProjectableColumns() {
        return properties.get(PROPERTY_PROJECTABLE);
    }

    /**
     * Sets the projectable columns of this foreign key. Gives the xml path of
     * columns descended from this column's path.
     * 
     * @param projCols
     *            the list of xml paths, separated by ';'
     */
    void setProjectableColumns(String projCols) {
        // Paths are joined with ';' in a single string.
        properties.put(PROPERTY_PROJECTABLE, projCols);
    }

    /**
     * System property of columns. (only from #isPCDATA #ID #IDREF)
     * 
     * @return
     */
    String getPropertySystem() {
        return properties.get(PROPERTY_SYSTEM);
    }

    /**
     * Sets the property system of this XML column.
     * 
     * @param system
     */
    void setPropertySystem(String system) {
        properties.put(PROPERTY_SYSTEM, system);
    }

    /**
     * Returns the estimated distinct value property (based on schema types #ID
     * #IDREF #PCDATA)
     * 
     * @return the estimated distinct value property
     */
    String getEstimatedDistinctValue() {
        return properties.get(PROPERTY_ESTIMATED_DISTINCT);
    }

}
