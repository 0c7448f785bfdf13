/* Stand-in for the SAP JCo 3 library com.sap.conn.jco (proprietary, not served by any registry): a table parameter, read and
   written through a row cursor (setRow, nextRow, appendRow moves it to the new row). */
package com.sap.conn.jco;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JCoTable extends JCoRecord {
    private final List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();

    private int row = -1;

    JCoTable(JCoMetaData metaData) {
        super(metaData);
    }

    @Override
    Map<String, Object> current() {
        return rows.get(row);
    }

    public JCoMetaData getRecordMetaData() {
        return metaData;
    }

    public int getNumRows() {
        return rows.size();
    }

    public void setRow(int row) {
        this.row = row;
    }

    public boolean nextRow() {
        if (row + 1 >= rows.size()) {
            return false;
        }
        row++;
        return true;
    }

    public void appendRow() {
        rows.add(new HashMap<String, Object>());
        row = rows.size() - 1;
    }

    /** A copy of all rows (the values themselves are immutable). */
    @Override
    public JCoTable clone() {
        JCoTable copy = new JCoTable(metaData);
        for (Map<String, Object> r : rows) {
            copy.rows.add(new HashMap<String, Object>(r));
        }
        return copy;
    }
}
