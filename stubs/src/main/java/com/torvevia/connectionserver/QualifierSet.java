/* Stand-in for the Connection Server middleware API com.torvevia.connectionserver (not served by any registry), done over JDBC:
   a list of QualifierType read from DatabaseMetaData. */
package com.torvevia.connectionserver;

import java.util.List;

public class QualifierSet extends ItemSet<QualifierType> {
    QualifierSet(List<QualifierType> items) {
        super(items);
    }
}
