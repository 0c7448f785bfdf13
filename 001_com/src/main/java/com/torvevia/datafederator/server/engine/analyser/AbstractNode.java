/*
 * Defines the integer type codes that tell apart the kinds of node in an analysed expression tree.
 * The abstract class adds no fields or methods of its own, so node classes and any code that
 * switches on a node's type share these values.
 */
package com.torvevia.datafederator.server.engine.analyser;

import com.torvevia.datafederator.server.engine.AnalysedExpressionNode;

/**
 * Encapsulates generic information about any node that appears in a parse tree.
 * 
 */
public abstract class AbstractNode implements AnalysedExpressionNode {
    
    /**
     * Operand codes use 1 to 5, and every code in the class is distinct, so a node's type matches
     * exactly one constant.
     */
    public static final int CONSTANT            = 1;
    public static final int VARIABLE            = 2;
    public static final int PARAMETER           = 3;
    public static final int INTERNAL_PARAMETER  = 4;
    public static final int AUTO_PARAMETER      = 5;
    /**
     * Arithmetic operator codes use 10 to 16.
     */
    public static final int PLUS                = 10;
    public static final int MINUS               = 11;
    public static final int MULTIPLY            = 12;
    public static final int DIVIDE              = 13;
    public static final int INT_DIVIDE          = 14;
    public static final int MODULUS             = 15;
    public static final int POWER               = 16;
    /**
     * Logical connective codes use 30 to 32.
     */
    public static final int AND                 = 30;
    public static final int OR                  = 31;
    public static final int NOT                 = 32;
    /**
     * Range and pattern predicate codes use 40 to 45. Each negated form takes the value right
     * after its positive one, e.g. BETWEEN is 41 and NOT_BETWEEN is 42.
     */
    public static final int INTERVAL            = 40;
    public static final int BETWEEN             = 41;
    public static final int NOT_BETWEEN         = 42;
    public static final int LIKE                = 43;
    public static final int NOT_LIKE            = 44;
    public static final int LIKE_PARAM          = 45;
    /**
     * Set-membership and quantified-subquery predicate codes use 50 to 56.
     */
    public static final int IN                  = 50;
    public static final int NOT_IN              = 51;
    public static final int EXISTS              = 52;
    public static final int NOT_EXISTS          = 53;
    public static final int ALL                 = 54;
    public static final int ANY                 = 55;
    public static final int SOME                = 56;
    public static final int IS_NULL             = 60;
    public static final int IS_NOT_NULL         = 61;
    /**
     * Comparison codes use 70 to 75, with NOT_EQUAL at 71, right after EQUAL.
     */
    public static final int EQUAL               = 70;
    public static final int NOT_EQUAL           = 71;
    public static final int LESS_EQUAL          = 72;
    public static final int LESS_THAN           = 73;
    public static final int GREATER_EQUAL       = 74;
    public static final int GREATER_THAN        = 75;
    /**
     * Codes from 100 up cover functions, collections, aggregates, subqueries and native
     * expressions. They are not contiguous: 103 and 108 to 110, for example, are not assigned in
     * this class.
     */
    public static final int FUNCTION            = 100;
    public static final int STAR                = 101;
    public static final int COLLECTION          = 102;
    public static final int AGGREGATE           = 104;
    public static final int IN_QUERY            = 105;
    public static final int NOT_IN_QUERY        = 106;
    public static final int QUERY				= 107;
    public static final int ANALYTIC_FUNCTION	= 111;        
    public static final int NATIVE_EXPRESSION   = 121;

}
