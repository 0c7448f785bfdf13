package com.torvevia.datafederator.server.engine.planinfo.operator;

/**
 * Join types used when describing operators
 */
public enum JoinType {
    /**
     * Written by its enum name into join summaries.
     */
    INNER_JOIN,
    
    LEFT_OUTER_JOIN,
    
    FULL_OUTER_JOIN,
}
