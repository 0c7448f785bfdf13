/*
 * Keeps an ordered list of query nodes, each holding a plain variable, an aggregate variable or an
 * analytic function, and gives each added item a position. The three typed add methods reuse the
 * position of the first equal node already listed, or else use the current list size. addNode
 * appends without setting any position. Readers fetch items by list index and use the node's type
 * to tell the kinds apart.
 */
package com.torvevia.datafederator.server.engine.analyser;

import com.torvevia.datafederator.server.engine.AggregateVariable;
import com.torvevia.datafederator.server.engine.AnalyticFunction;
import com.torvevia.datafederator.server.engine.Variable;
import com.torvevia.datafederator.server.engine.VariableNodeList;

import java.util.ArrayList;

public class VariableNodeListImpl implements VariableNodeList {

    /**
     * The variable list;
     */
    private ArrayList variables = new ArrayList();
    
    /**
     * Adds a variable node, reusing the position of an equal node already in the list.
     */
    public void addVariableNode(Node variable) {
        VariableImpl varToAdd = variable.getVariable();
        
        // indexOf finds the first listed node equal to the new one under Node.equals. On a match
        // the new variable takes that node's position, yet it is still appended, so the list can
        // hold equal nodes. Adding A, B, then A2 equal to A gives positions 0, 1 and 0; a fourth,
        // new node then gets 3, its own list index.
        int pos = this.variables.indexOf(variable);
        if (pos != -1) {
            Node oldVar = (Node)this.variables.get(pos);
            varToAdd.setPosition(oldVar.getVariable().getPosition());
        }
        else {
            varToAdd.setPosition(variables.size());
            
        }
        
        this.variables.add(variable);
    }
    
    /**
     * Adds an aggregate variable node, reusing the position of an equal node already in the list.
     */
    public void addAggregateVariableNode(Node variable) {
        AggregateVariableImpl varToAdd = variable.getAggregateVariable();
        
        // Same rule as for plain variables, but the position is read from and written to the
        // aggregate variable.
        int pos = this.variables.indexOf(variable);
        if (pos != -1) {
            Node oldVar = (Node)this.variables.get(pos);
            varToAdd.setPosition(oldVar.getAggregateVariable().getPosition());
        }
        else {
            varToAdd.setPosition(variables.size());
            
        }
        
        this.variables.add(variable);
    }
    
    /**
     * Adds an analytic function node, reusing the position of an equal node already in the list.
     */
    public void addAnalyticFunctionNode(Node variable) {
        AnalyticFunctionImpl varToAdd = variable.getAnalyticFunction();
        
        // Same rule again, with the position held by the analytic function.
        int pos = this.variables.indexOf(variable);
        if (pos != -1) {
            Node oldVar = (Node)this.variables.get(pos);
            varToAdd.setPosition(oldVar.getAnalyticFunction().getPosition());
        }
        else {
            varToAdd.setPosition(variables.size());
            
        }
        
        this.variables.add(variable);
    }

    /**
     * Appends with no equality search and no position set, unlike the typed add methods.
     */
    public void addNode(Node variable) {
        this.variables.add(variable);
    }
    
    public boolean contains(Node variableNode) {
        return this.variables.contains(variableNode);
    }
    
    public Variable getVariable(int index) {
        return ((Node)this.variables.get(index)).getVariable();
    }

    public AggregateVariable getAggregateVariable(int index) {
        return ((Node)this.variables.get(index)).getAggregateVariable();
    }
    
    public AnalyticFunction getAnalyticFunction(int index) {
        return ((Node)this.variables.get(index)).getAnalyticFunction();
    }
    
    public Node getVariableNode(int index) {
        return (Node)this.variables.get(index);
    }

	/**
	 * Casts the entry to Node; the kind is found only by comparing getType with Node's constants.
	 */
	public boolean isAggregateVariable(int index) {
		return ((Node)this.variables.get(index)).getType() == Node.AGGREGATE;
	}

	public boolean isAnalyticFunction(int index) {
		return ((Node)this.variables.get(index)).getType() == Node.ANALYTIC_FUNCTION;
	}
    
	public int getVariablesCount() {
		return this.variables.size();
	}
	
	public String toString() {
	    return this.variables.toString();
	}
	
	public boolean isSimpleVariable(int index) {
		return ((Node)this.variables.get(index)).getType() == Node.VARIABLE;
	}
}
