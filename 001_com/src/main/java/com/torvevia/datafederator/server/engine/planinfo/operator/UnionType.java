package com.torvevia.datafederator.server.engine.planinfo.operator;

/**
 *
 * This class is the union operator type
 */
public enum UnionType
{
    /**
     * DISTINCT : UNION operator , all duplicate records are removed
     */
    DISTINCT,
 
    /**
     * ALL : UNION ALL operator, duplicate records are not removed
     */
    ALL
}
