/*
 * Tests whether a predicate column of a tuple equals a constant. Each constructor fixes the
 * constant's kind as WrapperTypes INTEGER, STRING or DOUBLE. isTrue resolves the column through
 * the XTable to either a system value or a tuple slot, turns the cell into text and compares that
 * text with the constant. A comparison happens only when the column's type name is "string" in any
 * case; otherwise, and for a null column or a missing cell, the result is false.
 */
package com.torvevia.datafederator.wrappers.XML.XMLWrapper.ResultSet.impl;

import com.torvevia.datafederator.spi.wrapper.WrapperTypes;
import com.torvevia.datafederator.wrappers.XML.Commons.Exception.XMLException;
import com.torvevia.datafederator.wrappers.XML.XMLWrapper.ResultSet.XPredicate;
import com.torvevia.datafederator.wrappers.XML.XMLWrapper.ResultSet.XTable;
import com.torvevia.datafederator.wrappers.XML.datamodel.RColumn;
import com.sap.tracelog.TraceLog;

public class EQPredicateImpl implements XPredicate {

    /**
     * Column metadata; only its type name is consulted, and null makes every test false.
     */
    private RColumn op1;
    /**
     * Predicate column index handed to the table, not a direct tuple position.
     */
    private int cind;
    private Object val;
    /**
     * Set by the constructor overload; it selects how isTrue parses the cell text.
     */
    private int valType;
    /**
     * Table that resolves cind to a system value or to a tuple slot.
     */
    private XTable table;

    public EQPredicateImpl(RColumn op1, int ind1, int val, XTable ptable) {
        this.op1 = op1;
        this.cind = ind1;
        this.val = new Integer(val);
        this.valType = WrapperTypes.INTEGER;
        table = ptable;
        TraceLog.S("INTEGER EQPredicate created:cind=" + cind + ";val=" + this.val);
    }

    public EQPredicateImpl(RColumn op1, int ind1, String val, XTable ptable) {
        this.op1 = op1;
        this.cind = ind1;
        this.val = val;
        this.valType = WrapperTypes.STRING;
        table = ptable;
        TraceLog.S("STRING EQPredicate created:cind=" + cind + ";val=" + this.val);
    }

    public EQPredicateImpl(RColumn op1, int ind1, double val, XTable ptable) {
        this.op1 = op1;
        this.cind = ind1;
        this.val = new Double(val);
        this.valType = WrapperTypes.DOUBLE;
        table = ptable;
        TraceLog.S("DOUBLE EQPredicate created:cind=" + cind + ";val=" + this.val);
    }

    @Override
    public boolean isTrue(Object[] tuple) throws XMLException {
        printTuple(tuple);
        if (op1 != null) {
            Object tval = getTupleVal(cind, tuple);
            // A null cell or a column with no slot yields false.
            if (tval != null) {
                String sVal = tval.toString();
                switch (valType) {
                    case WrapperTypes.INTEGER:
                        // Cell text is parsed as Integer, so "42" equals constant 42; non-numeric
                        // text makes the Integer constructor throw NumberFormatException.
                        if (op1.getTypeName().equalsIgnoreCase("string")) {
                            Integer ctval = (Integer) val;
                            Integer colval = new Integer(sVal);
                            return (ctval.compareTo(colval) == 0);
                        }
                        break;
                    case WrapperTypes.DOUBLE:
                        // Parsed as Double and compared with compareTo, so cell "2.50" equals
                        // constant 2.5.
                        if (op1.getTypeName().equalsIgnoreCase("string")) {
                            Double ctval = (Double) val;
                            Double colval = new Double(sVal);
                            return (ctval.compareTo(colval) == 0);
                        }
                        break;
                    case WrapperTypes.STRING:
                        if (op1.getTypeName().equalsIgnoreCase("string")) {
                            // Exact, case-sensitive text match; "abc" does not equal "ABC".
                            return val.equals(sVal);
                        }
                        break;
                    default:
                }
            }
        }
        return false;
    }

    /**
     * A system value takes precedence. Otherwise the table's XPPRSID is the tuple position, and -1
     * means the column has no slot, so null is returned.
     */
    private Object getTupleVal(int cind, Object[] tuple) throws XMLException {
        if (table.isPredicateColumnSystemValue(cind)) {
            return table.getPredicateColumnSystemValue(cind);
        } else {
            int ind = table.getPredicateColumnXPPRSID(cind);
            if (ind>-1) {
                return tuple[table.getPredicateColumnXPPRSID(cind)];
            }
        }
        return null;
    }

    /**
     * Traces the cells joined as |v1|v2, with null cells printed as "null".
     */
    private void printTuple(Object[] tuple) {
        TraceLog.S("Testing predicate for tuple:");
        String tS = new String();
        for (int i = 0; i < tuple.length; ++i) {
            tS = tS + "|" + tuple[i];
        }
        TraceLog.S(tS);
    }
}
