/* Stand-in for the SAP JCo 3 library com.sap.conn.jco (proprietary, not served by any registry): the common base of parameter
   lists, structures and tables. Values are kept as set (String, Character, Number, Date, byte[]); the getters convert, with
   JCo's rules for character fields: an unset field reads as "" (getString), ' ' (getChar) or 0, and getString drops
   trailing blanks. Naming a field the metadata lacks is an error, as in JCo. */
package com.sap.conn.jco;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public abstract class JCoRecord {
    final JCoMetaData metaData;

    private final Map<String, Object> values = new HashMap<String, Object>();

    JCoRecord(JCoMetaData metaData) {
        this.metaData = metaData;
    }

    /** The values of the current record (a table overrides this with its current row). */
    Map<String, Object> current() {
        return values;
    }

    public JCoMetaData getMetaData() {
        return metaData;
    }

    Object get(String name) {
        check(name);
        Object v = current().get(name);
        if (v == null && metaData.nested.containsKey(name)) {
            JCoMetaData md = metaData.nested.get(name);
            v = metaData.isTable.get(name).booleanValue() ? new JCoTable(md) : new JCoStructure(md);
            current().put(name, v);
        }
        return v;
    }

    void put(String name, Object value) {
        check(name);
        current().put(name, value);
    }

    private void check(String name) {
        if (!metaData.hasField(name)) {
            // JCo throws a JCoRuntimeException here; this stub throws IllegalArgumentException.
            throw new IllegalArgumentException("Field " + name + " does not exist");
        }
    }

    public void setValue(String name, String value) {
        put(name, value);
    }

    public void setValue(String name, char value) {
        put(name, Character.valueOf(value));
    }

    public void setValue(String name, Date value) {
        put(name, value);
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null) {
            return "";
        }
        String s = v instanceof Date ? new SimpleDateFormat("yyyyMMdd").format((Date) v) : v.toString();
        int end = s.length();
        while (end > 0 && s.charAt(end - 1) == ' ') {
            end--;
        }
        return s.substring(0, end);
    }

    public char getChar(String name) {
        String s = getString(name);
        return s.length() == 0 ? ' ' : s.charAt(0);
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        String s = getString(name).trim();
        // A non-numeric string gives NumberFormatException here, where JCo throws its
        // ConversionException.
        return s.length() == 0 ? 0 : Long.parseLong(s);
    }

    public double getDouble(String name) {
        Object v = get(name);
        if (v instanceof Number) {
            return ((Number) v).doubleValue();
        }
        String s = getString(name).trim();
        return s.length() == 0 ? 0 : Double.parseDouble(s);
    }

    public byte[] getByteArray(String name) {
        return (byte[]) get(name);
    }

    public JCoTable getTable(String name) {
        return (JCoTable) get(name);
    }

    public JCoStructure getStructure(String name) {
        return (JCoStructure) get(name);
    }
}
