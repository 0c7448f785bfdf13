/* Stand-in for the Connection Server middleware API com.torvevia.connectionserver (not served by any registry), done over JDBC:
   a list of Table read from DatabaseMetaData. */
package com.torvevia.connectionserver;

import java.util.List;

public class TableSet extends ItemSet<Table> {
    TableSet(List<Table> items) {
        super(items);
    }
}
