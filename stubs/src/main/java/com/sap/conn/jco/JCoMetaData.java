/* Stand-in for the SAP JCo 3 library com.sap.conn.jco (proprietary, not served by any registry): the fields of a parameter
   list, structure or table row. Built from a spec such as "I_ID,I_S_MODE{ID,SIZE},I_T_DATA[DATA:250,CONT]": a name, an
   optional ":length", a structure's fields in {} or a table's row fields in []. */
package com.sap.conn.jco;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class JCoMetaData {
    private final Map<String, Integer> lengths = new LinkedHashMap<String, Integer>();

    /** Field name to the metadata of the structure or table row it holds. */
    final Map<String, JCoMetaData> nested = new HashMap<String, JCoMetaData>();

    /** Field names that hold a table (the others in nested hold a structure). */
    final Map<String, Boolean> isTable = new HashMap<String, Boolean>();

    public boolean hasField(String name) {
        return lengths.containsKey(name);
    }

    public int getLength(String name) {
        return lengths.get(name).intValue();
    }

    static JCoMetaData parse(String spec) {
        JCoMetaData md = new JCoMetaData();
        int depth = 0, start = 0;
        for (int i = 0; i <= spec.length(); i++) {
            char c = i < spec.length() ? spec.charAt(i) : ',';
            if (c == '{' || c == '[') {
                depth++;
            } else if (c == '}' || c == ']') {
                depth--;
            } else if (c == ',' && depth == 0) {
                md.add(spec.substring(start, i).trim());
                start = i + 1;
            }
        }
        return md;
    }

    private void add(String entry) {
        if (entry.length() == 0) {
            return;
        }
        int open = entry.indexOf('{') >= 0 ? entry.indexOf('{') : entry.indexOf('[');
        if (open >= 0) {
            String name = entry.substring(0, open);
            lengths.put(name, Integer.valueOf(0));
            nested.put(name, parse(entry.substring(open + 1, entry.length() - 1)));
            isTable.put(name, Boolean.valueOf(entry.charAt(open) == '['));
        } else {
            int colon = entry.indexOf(':');
            lengths.put(colon < 0 ? entry : entry.substring(0, colon),
                    Integer.valueOf(colon < 0 ? 0 : Integer.parseInt(entry.substring(colon + 1))));
        }
    }
}
