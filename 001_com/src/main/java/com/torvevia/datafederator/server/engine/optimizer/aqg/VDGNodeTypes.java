package com.torvevia.datafederator.server.engine.optimizer.aqg;

/**
 * Types of nodes in a Variable Dependency Graph (VDG).
 */
public class VDGNodeTypes {
    
    /**
     * Codes run from 1 to 7 for the named kinds, with UNKNOWN as 8; typeAsString maps only 1 to 7
     * to a name.
     */
    public static final int V = 1;
    public static final int W = 2;
    public static final int E = 3;
    public static final int F = 4;
    public static final int LOF = 5;
    public static final int LOE = 6;
    public static final int P = 7;
    public static final int UNKNOWN = 8;
    
    /**
     * Return a string representation of a node type
     * @param type an integer that represents a type of VDG node
     * @return a string representation of the specified type
     */
    public static String typeAsString(int type) {
        if (V == type)
            return "V";
        if (W == type)
            return "W";
        if (E == type)
            return "E";
        if (F == type)
            return "F";
        if (LOF == type)
            return "LOF";
        if (LOE == type)
            return "LOE";
        if (P == type)
            return "P";
        // Any code without a name, UNKNOWN (8) included, falls through to "unknown", so callers
        // get a string back for any int.
        return "unknown";
    }
}
