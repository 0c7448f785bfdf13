package com.torvevia.datafederator.server.engine.optimizer;

/***
 * The VariableProxy is like a PlanVariable, the difference is that the equals()
 * method is the node equality instead of node identity.
 */
public class VariableProxy {

    /**
     * The wrapped variable
     */
    PlanVariableImpl variable;

    /**
     * Constructor
     * 
     * @param variable
     */
    VariableProxy(PlanVariable variable) {
        this.variable = (PlanVariableImpl) variable;
    }

    /**
     * @see java.lang.Object#equals(Object)
     */
    public boolean equals(Object alter) {
        // instanceof already rejects null, so the later null check on alter never fires.
        if (!(alter instanceof VariableProxy)) {
            return false;
        } else if (alter == null || variable == null) {
            return false;
        } else if (variable == alter) {
            return true;
        } else {
            return variable.doEquals(((VariableProxy) alter).variable);
        }

    }

    /**
     * @see java.lang.Object#hashCode()
     */
    public final int hashCode() {
        // Callers rely on equal proxies having equal hash codes. doEquals must therefore agree
        // with PlanVariableImpl.hashCode for Hashtable lookups to work.
        return variable.hashCode();
    }
}
