package com.torvevia.datafederator.server.engine.executor.expressions;

import com.torvevia.datafederator.server.engine.Binding;
import com.torvevia.datafederator.server.engine.executor.holders.ValueHolder;

/**
 * This Binding represents a pair (variableIndex,value)
 */
public class BindingImpl implements Binding
{
	/**
	 * Gives the index of variable in a collection of variables
	 */
    private int index;
    /**
     * Gives the value of the variable
     */
    private ValueHolder value;

    /**
     * Creates a new BindingImpl object.
     *
     * @param index the index of variable in a collection
     * @param value the value of the variable
     */
    BindingImpl(int index, ValueHolder value)
    {
        // The index points into the variable-name array that toString receives.
        this.index = index;
        this.value = value;
    }
	
	/**
	 * Returns the index of variable in a collection of variables
	 *
	 * @return the index of variable in a collection of variables
	 */
	public int getVariableIndex()
	{
		return index;
	}
	
	/**
	 * Returns the value of the variable
	 *
	 * @return the value of the variable
	 */
	public ValueHolder getValue()
	{
		return value;
	}
	
	/**
	 * @see com.torvevia.datafederator.server.engine.Binding#toString(java.lang.String[])
	 */
	public String toString(String []variableNames){
		
		// The index must be within range of variableNames, or an ArrayIndexOutOfBoundsException is
		// thrown. For example, index 2 with names {a,b,c} gives "c = " followed by the value.
		return variableNames[index]+" = "+ value.toString();
	}
}
