/* Stand-in for the Connection Server middleware API com.torvevia.connectionserver (not served by any registry), done over JDBC:
   the column descriptions of a statement, in column order. */
package com.torvevia.connectionserver;

import java.util.ArrayList;

public class DescriptionSet extends ArrayList<ColumnDescription> {
    DescriptionSet() {
    }
}
