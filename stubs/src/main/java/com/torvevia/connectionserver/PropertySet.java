/* Stand-in for the Connection Server middleware API com.torvevia.connectionserver (not served by any registry), done over JDBC:
   common part of the job and dictionary property sets: named values. */
package com.torvevia.connectionserver;

import com.sap.connectivity.foundation.api.CSException;

import java.util.HashMap;
import java.util.Map;

abstract class PropertySet {
    final Map<String, Object> values = new HashMap<String, Object>();

    public void setProperty(String name, Object value) throws CSException {
        values.put(name, value);
    }

    Object value(String name) throws CSException {
        Object value = values.get(name);
        if (value == null) {
            throw new CSException("Property " + name + " is not set");
        }
        return value;
    }
}
