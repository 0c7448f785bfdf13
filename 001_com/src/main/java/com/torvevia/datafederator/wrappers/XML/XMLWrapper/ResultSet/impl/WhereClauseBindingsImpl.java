/*
 * Exposes parsed where-clause bindings through 1-based indices. getColumn finds a binding's
 * attribute name among a table's columns in the wrapper metadata and returns its 1-based position.
 * getTable checks the table, and getType infers INTEGER, DOUBLE or STRING from the constant text.
 * In getColumn and getTable, a lookup miss, an out-of-range index or a WrapperException becomes
 * -1. When no table name is known, getColumn stores the first listed table in the field, and later
 * getColumn and getTable calls use that table.
 */
package com.torvevia.datafederator.wrappers.XML.XMLWrapper.ResultSet.impl;

import com.torvevia.datafederator.spi.wrapper.ColumnsMetaData;
import com.torvevia.datafederator.spi.wrapper.TablesMetaData;
import com.torvevia.datafederator.spi.wrapper.WhereClauseBindings;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperMetaData;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;
import com.sap.tracelog.TraceLog;

public class WhereClauseBindingsImpl implements WhereClauseBindings {

    private Binding[] bindings;
    private WrapperMetaData metadatas;
    /**
     * Null means no table is known yet; the first getColumn call may fill it in.
     */
    private String tableName;

    public WhereClauseBindingsImpl(Binding[] bindings, WrapperMetaData metadatas) {
        this.bindings = bindings;
        this.metadatas = metadatas;
        tableName = null;
    }

    public WhereClauseBindingsImpl(Binding[] bindings, String tableName, WrapperMetaData metadatas) {
        this.bindings = bindings;
        this.metadatas = metadatas;
        this.tableName = tableName;
    }

    public int getCount() {
        return bindings.length;
    }

    public int getColumn(int _columnIndex) {

        // Converts the 1-based index to an array index; 0 or anything above getCount gives -1.
        _columnIndex--;
        if (_columnIndex > -1 && _columnIndex < bindings.length) {
            String attributeName = bindings[_columnIndex].getAttributeName();
            try {
                TraceLog.S("Getting column expression for:" + attributeName);
                if (tableName != null) {
                    TraceLog.S("Searching in table:"+tableName);
                    ColumnsMetaData cmd = metadatas.getColumnsMetaData(null, null, tableName);
                    // Counts columns from 1: for columns id, name, price and attribute name, 2 is
                    // returned, and running out of columns returns -1.
                    int index = 0;
                    do {
                        if (cmd.next()) {
                            index++;
                            TraceLog.S("Analysing column:" + cmd.getColumnName());
                            if (cmd.getColumnName().equals(attributeName)) {
                                TraceLog.S("Found at index:"+index);
                                return index;
                            }
                        } else {
                            return -1;
                        }
                    } while (true);
                } else {
                    TraceLog.S("Searching in every table");
                    // Only the first listed table is searched; later tables are never examined.
                    TablesMetaData tmd=metadatas.getTablesMetaData(null,null);
                    if (tmd.next()){
                        // Stored in the field, so later calls take the named-table branch and
                        // getTable compares against this table.
                        tableName=tmd.getTable();
                        TraceLog.S("Getting metadata for table:"+tableName);
                        ColumnsMetaData cmd = metadatas.getColumnsMetaData(null, null, tableName);
                        int index = 0;
                        do {
                            if (cmd.next()) {
                                index++;
                                TraceLog.S("Analysing column:" + cmd.getColumnName());
                                if (cmd.getColumnName().equals(attributeName)) {
                                    TraceLog.S("Found at index:"+index);
                                    return index;
                                }
                            } else {
                                return -1;
                            }
                        } while (true);
                    } else return -1;
                }
            } catch (WrapperException e) {
                return -1;
            }
        } else {
            return -1;
        }

    }

    public int getTable(int _tableIndex) {
        // Same 1-based conversion; an out-of-range index gives -1.
        _tableIndex--;
        if (_tableIndex > -1 && _tableIndex < bindings.length) {
            // Only the first listed table is checked: 1 if its name equals tableName, otherwise
            // -1, even when the table appears later in the list.
            if (tableName!=null){
                TablesMetaData tmd;
                try {
                    tmd = metadatas.getTablesMetaData(null, null);
                    int index=0;
                    if (tmd.next()){
                        index++;
                        if (tableName.equals(tmd.getTable())){
                            return index;
                        } 
                        return -1;
                    }
                    return -1;
                } catch (WrapperException e) {
                    return -1;
                }
            }
        
        } else {
            return -1;
        }
        // Reached only when no table name is known; every in-range index then maps to table 1.
        TraceLog.S("Getting table index for:"+tableName);
        return 1;
    }

    public int getType(int _columnIndex) {
        _columnIndex--;
        // The type is guessed from the constant after quote stripping: "42" and "'42'" give
        // INTEGER, "3000000000" overflows int and gives DOUBLE, "4.2" gives DOUBLE and "abc" gives
        // STRING.
        String sval = bindings[_columnIndex].getConstantAsString();
        try {
            Integer.parseInt(sval);
            return WrapperTypes.INTEGER;
        } catch (NumberFormatException nfe) {
            try {
                Double.parseDouble(sval);
                return WrapperTypes.DOUBLE;
            } catch (NumberFormatException nfe1) {
                return WrapperTypes.STRING;
            }
        }
    }

}
