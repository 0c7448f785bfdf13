/*
 * Records one aggregate call found during analysis: its function code, whether DISTINCT applies,
 * the input expression tree, and a result type and position filled in later through setters. Two
 * aggregates with the same function, the same DISTINCT flag and equal input trees compare equal
 * and hash alike, so they can be matched or deduplicated in hashed collections. Result type and
 * position take no part in that comparison.
 */
package com.torvevia.datafederator.server.engine.analyser;

import com.torvevia.datafederator.server.engine.AggregateFunction;
import com.torvevia.datafederator.server.engine.AggregateVariable;
import com.torvevia.datafederator.server.engine.AnalysedExpressionNode;
import com.torvevia.datafederator.server.legacycore.LeSelectConversionException;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

import java.util.ArrayList;

/**
 * Used to store values of aggregates functions during the query analysis
 * process.
 * 
 */
public class AggregateVariableImpl implements AggregateVariable {
    
    /**
     * Must be non-null before duplicate, toString, toSQLString, equals or hashCode is called,
     * since each of them dereferences it without a check.
     */
    private Node expressionTree = null;                     // input expression of the aggregate
    /**
     * Stays -1 until setResultType is called; duplicate carries the value over to the copy.
     */
    private int resultType = -1;                            // data type of the result
    private int type = -1;                                  // type of the aggregate (see AggregateFunction)
    private boolean distinct = false;                       // whether the aggregate request DISTINCT values
    /**
     * Stays -1 until setPosition is called; duplicate carries this value over as well.
     */
    private int positionInExpression = -1;

    public AggregateVariableImpl(Node expressionTree, int aggregateType, boolean distinct) {
        this.expressionTree = expressionTree;
        this.type = aggregateType;
        this.distinct = distinct;
    }

    /**
     * Resolves the function code from its name through AggregateFunction, so the stored type is
     * whatever that lookup returns for the name.
     */
    public AggregateVariableImpl(Node expressionTree, String aggregateName, boolean distinct) {
        this.expressionTree = expressionTree;
        this.type = AggregateFunction.getFunctionType(aggregateName);
        this.distinct = distinct;
    }

    /**
     * Builds the copy through the type-code constructor with a duplicated input tree. It then sets
     * result type and position separately, because no constructor takes them.
     */
    public AggregateVariableImpl duplicate() {
        AggregateVariableImpl clone = new AggregateVariableImpl(this.expressionTree.duplicate(), this.type, this.distinct);
        clone.setResultType(getResultType());
        clone.setPosition(positionInExpression);
        return clone;
    }
    
    public int getResultType() {
        return resultType;
    }
    
    public void setResultType(int type) {
        this.resultType = type;
    }

    public AnalysedExpressionNode getInputNode() {
        return expressionTree;
    }

    public void setInputNode(Node expressionTree) {
        this.expressionTree = expressionTree;
    }

    public int getAggregateFunction() {
        return type;
    }
    
    public boolean isDistinct() {
        return distinct;
    }

    public void setPosition(int position) {
        positionInExpression = position;
    }
    
    public int getPosition() {
        return positionInExpression;
    }
    
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("[");
        sb.append(AggregateFunction.getName(type));
        sb.append("(");
        if (distinct) {
            sb.append("distinct ");
        }
        sb.append(expressionTree.toString());
        sb.append(")");
        sb.append("]");
        return sb.toString();
    }
    
    /**
     * Unlike toString, adds no surrounding brackets and writes DISTINCT in upper case, giving
     * NAME(DISTINCT input) instead of [NAME(distinct input)].
     */
    public String toSQLString() {
        StringBuffer sb = new StringBuffer();
        sb.append(AggregateFunction.getName(type));
        sb.append("(");
        if (distinct) {
            sb.append("DISTINCT ");
        }
        sb.append(expressionTree.toSQLString());
        sb.append(")");
        return sb.toString();
    }
    
    public boolean equals(Object obj) {
    	AggregateVariableImpl other = null;
    	
        if (obj instanceof AggregateVariableImpl) {
        	
            other = (AggregateVariableImpl) obj;
            // The input trees are compared only when both the function code and the DISTINCT flag
            // match.
            if (type == other.type && distinct == other.distinct) {
                // only if the functions are the same one examine the input
                return expressionTree.equals(other.expressionTree);
            }
            return false;
        }
        return false;
    }
    
    /**
     * Uses only the fields that equals compares, so equal aggregates get equal hashes. DISTINCT
     * shifts the code right by two before the XOR; e.g. code 8 becomes 2 and is then XORed with
     * the input tree's hash.
     */
    public int hashCode() {
    	int hashCode = type;
    	
        if (distinct)  {
            hashCode = hashCode >> 2;
        }
        hashCode = hashCode ^ expressionTree.hashCode();
        return hashCode;
    }
        
    /**
     * Delegates to the input tree, which receives the shared parameter list.
     */
    public void autoparametrize(ArrayList listParameters) throws LeSelectException, LeSelectConversionException {
        expressionTree.autoparametrize(listParameters);
    }
}
