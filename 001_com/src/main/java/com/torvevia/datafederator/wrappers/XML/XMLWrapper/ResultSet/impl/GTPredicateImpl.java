/*
 * Tests whether a column value is strictly greater than either an integer constant or a second
 * column. Cells are read directly from the tuple at their XPP indices and parsed with
 * Integer.parseInt. A comparison happens only when every column involved has the type name STRING
 * in any case; otherwise the result is false.
 */
package com.torvevia.datafederator.wrappers.XML.XMLWrapper.ResultSet.impl;

import com.torvevia.datafederator.wrappers.XML.Commons.Exception.XMLException;
import com.torvevia.datafederator.wrappers.XML.XMLWrapper.ResultSet.XPredicate;
import com.torvevia.datafederator.wrappers.XML.datamodel.RColumn;

public class GTPredicateImpl implements XPredicate {

    private static final String TYPE_STRING = "STRING";

    private RColumn op1;
    private RColumn op2;
    private int xppind1;
    private int xppind2;
    /**
     * Constant for the single-column form; stays 0 in the two-column form.
     */
    private int val;

    public GTPredicateImpl(RColumn op1, int xppind1, int val) {
        this.op1 = op1;
        this.xppind1 = xppind1;
        this.val = val;

    }

    public GTPredicateImpl(RColumn op1, int xppind1, RColumn op2, int xppind2) {
        this.op1 = op1;
        this.op2 = op2;
        this.xppind1 = xppind1;
        this.xppind2 = xppind2;
    }

    public boolean isTrue(Object[] tuple) throws XMLException {

        if (op1 != null) {

            if (op2 != null) {
                // Two-column form: cells "7" and "5" give true. A non-integer cell makes parseInt
                // throw NumberFormatException.
                if (op1.getTypeName().equalsIgnoreCase(TYPE_STRING) && op2.getTypeName().equalsIgnoreCase(TYPE_STRING)) {
                    int val1 = Integer.parseInt(tuple[xppind1].toString());
                    int val2 = Integer.parseInt(tuple[xppind2].toString());
                    return (val1 > val2);
                }

            } else {
                // Single-column form: cell "10" against constant 10 gives false because the test
                // is strict.
                if (op1.getTypeName().equalsIgnoreCase(TYPE_STRING)) {
                    int val1 = Integer.parseInt(tuple[xppind1].toString());
                    return (val1 > val);
                }
            }
        }
        return false;

    }

}
