/* Stand-in for the Connection Server middleware API com.torvevia.connectionserver (not served by any registry), done over JDBC:
   a list of ColumnInfo read from DatabaseMetaData. */
package com.torvevia.connectionserver;

import java.util.List;

public class ColumnSet extends ItemSet<ColumnInfo> {
    ColumnSet(List<ColumnInfo> items) {
        super(items);
    }
}
