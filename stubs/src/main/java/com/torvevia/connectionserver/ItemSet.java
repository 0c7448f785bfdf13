/* Stand-in for the Connection Server middleware API com.torvevia.connectionserver (not served by any registry), done over JDBC:
   common part of the dictionary's lists (tables, columns, qualifiers, owners), read in full from DatabaseMetaData. */
package com.torvevia.connectionserver;

import com.sap.connectivity.foundation.api.CSException;

import java.util.Iterator;
import java.util.List;

abstract class ItemSet<T> implements Iterable<T> {
    private final List<T> items;

    ItemSet(List<T> items) {
        this.items = items;
    }

    public Iterator<T> iterator() {
        return items.iterator();
    }

    public int size() {
        return items.size();
    }

    public void close() throws CSException {
    }
}
