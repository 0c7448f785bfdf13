/* Stand-in for the Connection Server middleware API com.torvevia.connectionserver (not served by any registry), done over JDBC:
   the properties of a job (ARRAY_FETCH_SIZE is the JDBC fetch size) and its data locale. */
package com.torvevia.connectionserver;

import com.sap.connectivity.foundation.api.CSException;

public class JobPropertySet extends PropertySet {
    private LocaleDescriptor locale;

    public int getIntProperty(String name) throws CSException {
        Object value = value(name);
        try {
            return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString().trim());
        } catch (NumberFormatException e) {
            throw new CSException("Property " + name + " is not an integer: " + value);
        }
    }

    public void setIntProperty(String name, int value) throws CSException {
        setProperty(name, Integer.valueOf(value));
    }

    public void Locale(LocaleDescriptor locale) {
        this.locale = locale;
    }

    JobPropertySet copy() {
        JobPropertySet copy = new JobPropertySet();
        copy.values.putAll(values);
        copy.locale = locale;
        return copy;
    }
}
