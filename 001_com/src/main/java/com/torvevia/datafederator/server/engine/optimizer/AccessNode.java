package com.torvevia.datafederator.server.engine.optimizer;

import com.torvevia.datafederator.server.engine.QueryTable;
import com.torvevia.datafederator.server.legacycore.BindingPattern;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

import java.util.List;

/**
 * Node representing access to a table
 */
public interface AccessNode extends PlanNode {
    /**
     * @return Returns the table.
     */
    QueryTable getTable();

    /**
     * @return Returns the binding patern.
     */
    @Deprecated
    BindingPattern getBindingPattern();

    /**
     * @return Returns the binding patern.
     */
    @Deprecated
    BindingPattern getFreeBindingPattern();

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    boolean equals(Object obj);

    /**
     * @see java.lang.Object#hashCode()
     */
    int hashCode();

    /**
     * @return the list of keys associated with the table
     */
    List getTableKeys() throws LeSelectException;

    /**
     * the variables of EX that will be used by PARENT(EX) to join / filter
     */
    List getStatUsefulVariables();
}
