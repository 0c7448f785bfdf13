/* Stand-in for the Connection Server middleware API com.torvevia.connectionserver (not served by any registry), done over JDBC:
   the properties of a dictionary (PRIMARYKEY_AVAILABLE, FOREIGNKEYS_AVAILABLE, QUALIFIERS_AVAILABLE, OWNERS_AVAILABLE,
   CATALOG_SEPARATOR, IDENTIFIER_QUOTE_STRING); the dictionary fills those not set from DatabaseMetaData. */
package com.torvevia.connectionserver;

import com.sap.connectivity.foundation.api.CSException;

public class DictionaryPropertySet extends PropertySet {
    public boolean getBooleanProperty(String name) throws CSException {
        Object value = value(name);
        return value instanceof Boolean ? ((Boolean) value).booleanValue() : Boolean.parseBoolean(value.toString().trim());
    }

    public String getStringProperty(String name) throws CSException {
        return value(name).toString();
    }

    DictionaryPropertySet copy() {
        DictionaryPropertySet copy = new DictionaryPropertySet();
        copy.values.putAll(values);
        return copy;
    }
}
