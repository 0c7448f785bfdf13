/*
 * Exposes a BindingInfo array through 1-based binding numbers and returns columns as 1-based
 * numbers too. A null array counts as zero bindings, and every indexed getter rejects numbers
 * outside 1..count.
 */
package com.torvevia.datafederator.server.engine.executor;

import com.torvevia.datafederator.spi.wrapper.WhereClauseBindings;

public class WhereClauseBindingsImpl implements WhereClauseBindings {

    private BindingInfo[] bindings;
    
    WhereClauseBindingsImpl(BindingInfo[] bindings ) {
        this.bindings = bindings;
    }

    public int getCount() {
        // A null array reports zero bindings instead of throwing.
        if (bindings==null) {
            return 0;
        }
        else {
            return bindings.length;
        }
    }

    public int getColumn(int binding) {
        // Valid numbers are 1 to bindings.length. Zero, negative or larger values throw
        // IllegalStateException, as they also do when the array is null.
        if (bindings==null || binding<=0 || binding>bindings.length) {
            throw new IllegalStateException("No bindings");
        }
        else {
            // Converts the stored 0-based column to 1-based: binding 2 with stored column 0
            // returns 1.
            return bindings[binding-1].getColumn()+1;
        }
    }

    public int getTable(int binding) {
        if (bindings==null || binding<=0 || binding>bindings.length) {
            throw new IllegalStateException("No bindings");
        }
        else {
            return bindings[binding-1].getTable();
        }
    }

    public int getType(int binding) {
        if (bindings==null || binding<=0 || binding>bindings.length) {
            throw new IllegalStateException("No bindings");
        }
        else {
            return bindings[binding-1].getColumnType();
        }
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        if (bindings!=null) {
            for (int i=0 ; i<bindings.length; i++) {
                if (i>0) {
                    sb.append(" AND ");
                }
                BindingInfo b = bindings[i];
                // Uses the stored 0-based column: column 0 and parameter 3 render as "c0 =
                // param3".
                sb.append ("c" + b.getColumn());
                sb.append(" = ");
                sb.append ("param" + b.getParameter());
            }
        }
        return sb.toString();
    }

}
