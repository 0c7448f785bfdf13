/* Stand-in for the Connection Server middleware API com.torvevia.connectionserver (not served by any registry), done over JDBC:
   one row of a result, a list of fields in column order. */
package com.torvevia.connectionserver;

import java.util.Iterator;
import java.util.List;

public class Record implements Iterable<Field> {
    private final List<Field> fields;

    Record(List<Field> fields) {
        this.fields = fields;
    }

    public Field get(int index) {
        return fields.get(index);
    }

    public Iterator<Field> iterator() {
        return fields.iterator();
    }
}
