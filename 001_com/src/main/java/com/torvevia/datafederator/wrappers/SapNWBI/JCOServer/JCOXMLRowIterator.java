/*
 * Iterates the rows of binary XML packages. It wraps each row's column map in an XML field reader,
 * together with a name-to-alias map built from the handler's field list.
 */
package com.torvevia.datafederator.wrappers.SapNWBI.JCOServer;

import com.torvevia.datafederator.wrappers.SapNWBI.JCOAccess.SapNWBIXMLFieldReader;
import com.torvevia.datafederator.wrappers.SapNWBI.SapNWBIWrapperException;

import java.util.HashMap;
import java.util.Map;

public class JCOXMLRowIterator implements RowIterator {

    private JCOPackageIterator iterator;
    private JCOXMLPackage currentPackage;
    private Map<String, String> fieldAliasesMap;

    JCOXMLRowIterator(JCOPackageIterator iterator) {
        this.iterator = iterator;
        fieldAliasesMap = new HashMap<String, String>();

        // Built once at construction from the field list current at that moment.
        for (int i = 0; i < iterator.getFieldsInfo().size(); i++) {
            fieldAliasesMap.put(iterator.getFieldsInfo().get(i).getName(), iterator.getFieldsInfo().get(i).getAlias());
        }
    }

    public boolean hasNext() throws SapNWBIWrapperException {

        // A newly taken package already has its first row parsed, so nextRow is called only on
        // later calls; when it reports no more rows, the next package is taken.
        if (currentPackage == null || !currentPackage.nextRow()) {
            if (iterator.hasNext()) {
                currentPackage = (JCOXMLPackage)iterator.next();
            } else {
                return false;
            }
        }
        return true;
    }

    public SapNWBIXMLFieldReader next() throws SapNWBIWrapperException {
        Map<String, String> values = currentPackage.getRowValues();
        return new SapNWBIXMLFieldReader(fieldAliasesMap, values);
    }

    public void close() {
        iterator.close();
    }

}
