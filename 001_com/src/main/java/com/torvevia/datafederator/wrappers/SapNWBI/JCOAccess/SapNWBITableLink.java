package com.torvevia.datafederator.wrappers.SapNWBI.JCOAccess;

import com.sap.tracelog.TraceLog;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Join from this table to refTableName over one or more column pairs, serialisable as a JOIN XML
 * element.
 */
public class SapNWBITableLink {
    /** List of column used as join column for the table source. {String, String} = {fromAttribute, toAttribute}. */
    private List<String[]> colLinks = new ArrayList<>();

    private String refTableName;

    private boolean isOuterJoin;

    private boolean isNRelationshipOnRight;

    private String mainColumn;

    private static final String DEFAULT_MAIN_COLUMN_NAME = "MAIN";

    public SapNWBITableLink(String refTableName, boolean isOuterJoin, boolean isNRelationshipOnRight) {
        super();
        this.isNRelationshipOnRight = isNRelationshipOnRight;
        this.isOuterJoin = isOuterJoin;
        this.refTableName = refTableName;
    }

    public String getRefTableName() {
        return refTableName;
    }

    public boolean isLeftOuterJoin() {
        return isOuterJoin;
    }

    public boolean isNRelationshipOnRight() {
        return isNRelationshipOnRight;
    }

    public List<String[]> getColumnLinks() {
        return colLinks;
    }

    public List<String> getFromAttributes() {
        List<String> fromAttributes = new LinkedList<>();
        for (int i = 0; i < colLinks.size(); i++) {
            fromAttributes.add(colLinks.get(i)[0]);
        }
        return fromAttributes;
    }

    public List<String> getToAttributes() {
        List<String> toAttributes = new LinkedList<>();
        for (int i = 0; i < colLinks.size(); i++) {
            toAttributes.add(colLinks.get(i)[1]);
        }
        return toAttributes;
    }

    /**
     * Adds a link between two columns.
     * 
     * @param srcColumnName
     *            The name of local column used as join column
     * @param refColumnName
     *            The name of joined column that is linked to the local join column
     */
    public void addColumnLink(String srcColumnName, String refColumnName) {
        // colLinks starts non-null, so this only matters if it was set to null elsewhere.
        if (colLinks == null)
            colLinks = new ArrayList<>();
        colLinks.add(new String[] { srcColumnName, refColumnName });
    }

    /**
     * Falls back to "MAIN" and logs a warning on every call while no main column is set.
     */
    public String getMainColumn() {
        // If no name for the main column specified, we use a default one :
        // 'MAIN'.
        if (mainColumn == null) {
            TraceLog.Warning("No main column for this link (refTableName=" + refTableName + ")");
            return DEFAULT_MAIN_COLUMN_NAME;
        }
        return mainColumn;
    }

    public void setMainColumn(String columnName) {
        if (mainColumn != null)
            TraceLog.Warning("Overwrite previous main column name by " + columnName);
        mainColumn = columnName;
    }

    /**
     * card is "N" when the right side is many, else "1". type is "L" for left outer join, else
     * "I". Names are inserted without XML escaping.
     */
    public String serializeToXML() {

        StringBuffer sb = new StringBuffer();
        String card = isNRelationshipOnRight ? "N" : "1";
        String type = isOuterJoin ? "L" : "I";
        // Goes through the getter so a missing main column gives the default and a warning.
        String mainCol = this.getMainColumn();
        sb.append("<JOIN mainFROMColumn=\"" + mainCol + "\" card = \"" + card + "\" type = \"" + type + "\" >");
        for (int i = 0; i < colLinks.size(); i++) {
            sb.append("<EQPREDICATE FROM=\"" + colLinks.get(i)[0] + "\" TO = \"" + (colLinks.get(i)[1]) + "\" />");
        }
        sb.append("</JOIN>");

        return sb.toString();
    }
}
