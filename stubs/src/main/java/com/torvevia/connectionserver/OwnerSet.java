/* Stand-in for the Connection Server middleware API com.torvevia.connectionserver (not served by any registry), done over JDBC:
   a list of OwnerType read from DatabaseMetaData. */
package com.torvevia.connectionserver;

import java.util.List;

public class OwnerSet extends ItemSet<OwnerType> {
    OwnerSet(List<OwnerType> items) {
        super(items);
    }
}
