package com.torvevia.datafederator.wrappers.SapNWBI.JCOAccess;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeMap;

/**
 * Identity, ordering and hashing rest only on the name, so tables with the same name are equal
 * whatever their details.
 */
public class SapNWBITable implements Comparable<SapNWBITable>, Cloneable {

    private String name;

    private String description;

    private SapNWBITableType type;

    private String subType;

    private boolean isTimeDependent;

    /** Set from the sub type: true when it is "VIRT". */
    private boolean isVirtualProvider;

    /** Indicates if the repository supports multiple aggregation on a single column. */
    private boolean supportsMultipleAggregation;

    /** Indicates if the repository supports un-aggregated columns in Trusted FILTER */
    private boolean supportsTrustedFilter;

    /** Indicates if the repository supports un-aggregated columns in Trusted GROUP BY (in absence of count(*) column). */
    private boolean supportsTrustedGroupBy;

    private List<SapNWBITableLink> tableLinks;

    /**
     * Sorted set of the columns of this table.
     */
    private SortedSet<SapNWBIColumn> tableColumns;

    // the distinct possible values for Table Types
    public static enum SapNWBITableType {
        /**
         * Each type has a one-character code. valueOfChar returns null for an unknown code.
         */
        INFOPROVIDER_TABLE('I'), BEX_QUERY('Q'), MASTER_DATA_TABLE('D'), TEXT_TABLE('T');

        private char charValue;

        private SapNWBITableType(char charValue) {
            this.charValue = charValue;
        }

        static SapNWBITableType valueOfChar(char c) {
            SapNWBITableType[] values = values();
            for (int i = 0; i < values.length; i++)
                if (values[i].charValue == c)
                    return values[i];
            return null;
        }
    }

    /**
     * @param name
     *            unique name of a table
     */
    SapNWBITable(String name, String description, SapNWBITableType type, String subType) {
        super();

        this.name = name;
        this.description = description;
        this.type = type;
        this.subType = subType;
        // Derived only here, so a later sub type cannot change it because there is no setter.
        this.isVirtualProvider = "VIRT".equals(subType);
    }

    public void setName(String newTableName) {
        this.name = newTableName;
    }

    public String getName() {
        return this.name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public void setType(SapNWBITableType type) {
        this.type = type;
    }

    public SapNWBITableType getType() {
        return type;
    }

    public String getSubType() {
        return subType;
    }

    /**
     * Copies the details (time dependency, supported features, links and columns) from <code>withDetails</code>. Name, description, type and sub
     * type are left unchanged.
     * 
     * @param withDetails
     *            table from which details must be copied to modify the instance on which the method is called.
     */
    public void addAllDetails(SapNWBITable withDetails) {
        this.isTimeDependent = withDetails.isTimeDependent;
        this.supportsMultipleAggregation = withDetails.supportsMultipleAggregation;
        this.supportsTrustedFilter = withDetails.supportsTrustedFilter;
        this.supportsTrustedGroupBy = withDetails.supportsTrustedGroupBy;
        // The links list and columns set are shared with withDetails, not copied, so changes
        // through either table show in both.
        this.tableLinks = withDetails.tableLinks;
        this.tableColumns = withDetails.tableColumns;
    }

    public void setIsTimeDependent(boolean isTimeDependent) {
        this.isTimeDependent = isTimeDependent;
    }

    public boolean isTimeDependent() {
        return isTimeDependent;
    }

    public boolean isVirtualProvider() {
        return isVirtualProvider;
    }

    public void setSupportsMultipleAggregation(boolean support) {
        supportsMultipleAggregation = support;
    }

    public boolean supportsMultipleAggregation() {
        return supportsMultipleAggregation;
    }

    public void setSupportsTrustedFilter(boolean supportsTrustedFilter) {
        this.supportsTrustedFilter = supportsTrustedFilter;
    }

    public boolean supportsTrustedFilter() {
        return supportsTrustedFilter;
    }

    public void setSupportsTrustedGroupBy(boolean supportsTrustedGroupBy) {
        this.supportsTrustedGroupBy = supportsTrustedGroupBy;
    }

    public boolean supportsTrustedGroupBy() {
        return supportsTrustedGroupBy;
    }

    public List<SapNWBITableLink> getTableLinks() {
        return tableLinks;
    }

    public void addTableLinks(SapNWBITableLink tableLink) {
        if (tableLinks == null)
            tableLinks = new ArrayList<>();
        // Duplicates are skipped by equals. SapNWBITableLink does not override it, so only the
        // same instance counts as a duplicate.
        if (!tableLinks.contains(tableLink))
            tableLinks.add(tableLink);
    }

    /**
     * Sets the columns for this table
     * 
     * @param columns
     *            sorted set of columns.
     */
    public void setColumns(SortedSet<SapNWBIColumn> columns) {
        this.tableColumns = columns;
    }

    /**
     * Retrieves column from its name
     * 
     * @param columnName
     * @return <code>null</code> if no column has this name
     */
    public SapNWBIColumn getColumn(String columnName) {
        // Linear search by exact, case-sensitive name.
        if (tableColumns == null)
            return null;
        for (Iterator<SapNWBIColumn> it = tableColumns.iterator(); it.hasNext();) {
            SapNWBIColumn column = it.next();
            if (column.getName().equals(columnName))
                return column;
        }
        return null;
    }

    public SortedSet<SapNWBIColumn> getColumns() {
        return tableColumns;
    }

    /**
     * Maps each reference column name to the KYF columns that refer to it.
     * 
     * @return Map should not be <code>null</code>
     */
    private Map<String, List<SapNWBIColumn>> getReferencedUnits() {
        // initializing the list to the correct size could be efficient
        Map<String, List<SapNWBIColumn>> referencedUnits = new HashMap<>();
        for (Iterator<SapNWBIColumn> it = tableColumns.iterator(); it.hasNext();) {
            SapNWBIColumn column = it.next();
            String refColumn = column.getReferenceColumnName();
            if (refColumn != null && SapNWBIColumn.SAPNWBIColumnType.KYF == column.getSAPNWBIType()) {

                // only add the list to the map if a KYF column is added
                List<SapNWBIColumn> entry = referencedUnits.get(refColumn);
                if (entry == null) {
                    entry = new ArrayList<>();
                    referencedUnits.put(refColumn, entry);
                }
                entry.add(column);
            }
        }
        return referencedUnits;
    }

    /**
     * Builds local attribute structure for this table.
     * 
     * @return Map of type : <String dimension name, List<SapNWBIColumn> list of columns> that are in the dimension> Should not be <code>null</code>
     */
    public Map<String, List<SapNWBIColumn>> getColumnsByDimension() {
        // A TreeMap keeps dimensions in sorted key order. Columns inside a dimension stay in the
        // sorted-set order.
        Map<String, List<SapNWBIColumn>> columnsByDimension = new TreeMap<>();
        if (tableColumns == null)
            return columnsByDimension;
        Map<String, List<SapNWBIColumn>> referenceUnits = getReferencedUnits(); // could
                                                                                // be
                                                                                // computed
                                                                                // after
        for (Iterator<SapNWBIColumn> it = tableColumns.iterator(); it.hasNext();) {
            SapNWBIColumn column = it.next();
            // UNI columns are not externalized as attribute if linked
            // to a KYF column
            if (SapNWBIColumn.SAPNWBIColumnType.KYF != column.getSAPNWBIType() && !(SapNWBIColumn.SAPNWBIColumnType.UNI == column.getSAPNWBIType()
                    && referenceUnits.containsKey(column.getName()))) {
                String dimension = column.getBODimension();
                List<SapNWBIColumn> columnsList = columnsByDimension.get(dimension);
                if (columnsList == null) {
                    columnsList = new LinkedList<>();
                    columnsByDimension.put(dimension, columnsList);
                }
                columnsList.add(column);
            }
        }

        return columnsByDimension;
    }

    /**
     * Retrieves measures available in this SapNWBI Table
     * 
     * @return List<SapNWBIColumn> should not be <code>null</code>
     */
    public List<SapNWBIColumn> getMeasures() {
        ArrayList<SapNWBIColumn> measures = new ArrayList<>();
        if (tableColumns == null)
            return measures;
        for (Iterator<SapNWBIColumn> it = tableColumns.iterator(); it.hasNext();) {
            SapNWBIColumn column = it.next();
            if (SapNWBIColumn.SAPNWBIColumnType.KYF == column.getSAPNWBIType())
                measures.add(column);
        }
        return measures;
    }

    // toString method
    @Override
    public String toString() {
        return name;
    }

    // hashCode method
    @Override
    public int hashCode() {
        // Matches equals and compareTo, which all use only the name. A null name makes all three
        // throw.
        return name.hashCode();
    }

    // equals method
    @Override
    public boolean equals(Object obj) {
        if (obj == null)
            return false;
        if (!(obj instanceof SapNWBITable))
            return false;
        return name.equals(((SapNWBITable) obj).getName());
    }

    // clone method
    @Override
    public SapNWBITable clone() {
        try {
            // Shallow copy: the clone shares the links list and columns set with this table.
            return (SapNWBITable) super.clone();
        }
        catch (CloneNotSupportedException e) {
            // can not happen
            return null;
        }
    }

    // compareTo method
    @Override
    public int compareTo(SapNWBITable t) {
        return this.getName().compareTo(t.getName());
    }
}
