/*
 * Holds the pieces of a filter and renders them as one text. Each binding becomes "variable = ?"
 * and the free conditions follow, all joined with AND. The bindings view is built once in the
 * constructor from the same array and handed out by getBindings.
 */
package com.torvevia.datafederator.server.engine.executor;

import com.torvevia.datafederator.spi.wrapper.WhereClause;
import com.torvevia.datafederator.spi.wrapper.WhereClauseBindings;

public class WhereClauseImpl implements WhereClause {

    private String [] columnExpressions;
    private int [] parameters; // array of parameter indices
    private String[] conditions; // null if no conditions 
    private BindingInfo[] bindings; // list of bindings
    private WhereClauseBindings whereClauseBindings;
    
    WhereClauseImpl(String [] columnExpressions,
            int [] parameters,
            String[] conditions,
            BindingInfo[] bindings) {
        
        this.columnExpressions = columnExpressions;
        this.parameters = parameters;
        this.conditions = conditions;
        this.bindings = bindings;
        // Built once, so every getBindings call returns the same instance.
        this.whereClauseBindings = new WhereClauseBindingsImpl(bindings);
    }
    
    public boolean hasParameters() {
        // Only null counts as having no parameters; an empty array answers true here while
        // getParameterCount returns 0.
        return parameters!=null;
    }

    public int getParameterCount() {
        if (parameters==null) {
            return 0;
        }
        else {
            return parameters.length;
        }
    }
    
    public boolean hasOnlyBindings() {
        // Only null conditions count as bindings-only; an empty array returns false.
        if (conditions==null) {
            return true;
        }
        else {
            return false;
        }
    }

    public WhereClauseBindings getBindings() {
        return whereClauseBindings;
    }

    public String getWhereClause() {
        StringBuffer sb = new StringBuffer();
        if (bindings!=null) {
            for (int i=0 ; i<bindings.length; i++) {
                if (i>0) {
                    sb.append(" AND ");
                }
                BindingInfo b = bindings[i];
                // Each binding yields a "?" placeholder. Bindings A and B with conditions {"x>1"}
                // give "A = ? AND B = ? AND x>1".
                sb.append (b.getVariable());
                sb.append (" = "); 
                sb.append ("?");
            }
        }
        if (conditions!=null) {
            // This separator joins the binding part to the conditions and is added only when
            // bindings exist.
            if (bindings!=null) {
                sb.append(" AND ");
            }                
            for (int i=0 ; i<conditions.length; i++) {
                if (i>0) {
                    sb.append(" AND ");
                }
                sb.append (conditions[i]);
            }
        }
        // With both bindings and conditions null, the result is an empty string.
        return sb.toString();
    }
    
    public String toString() {
        return getWhereClause();
    }
}
