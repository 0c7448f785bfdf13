package com.sap.datafederator.analyzer.tree;

import java.util.LinkedList;

/**
 * FormulaLeaf is a formula that has to be interpreted by evaluating its value directly.
 * I.e. its value has to be interpreted by a look-up within a table given within the formula
 * instance (e.g. a literal) or obtained from a terminally input value at runtime (e.g. a column
 * reference).
 * 
 * @invariant A FormulaLeaf instance has no children
 *
 */
public abstract class FormulaLeaf extends AbstractFormula {

	/**
	 * Gets the formula children. A FormulaLeaf has no children.
	 * @return the formula children.
	 */
	@Override
	public LinkedList<Formula> getChildren() {
		// A new empty list is returned on each call, so adding to it never gives a leaf children.
		return new LinkedList<Formula>();
	};

	/**
	 * Gets the references to the scolumns referenced in this formula and in all its children.
	 * @return all the source columns directly referenced by formula.
	 */
	@Override
	public SourceColumnRef[] getReferencedSourceColumns() {
		// Leaves report no source columns here; FormulaNode collects SourceColumnRef children
		// directly rather than calling this on them.
		return new SourceColumnRef[] {};
	}

	/**
	 * Creates a short string for this formula.
	 * This is for debug mode, to have a readable shorter version of the full string.
	 * As leaf has no subtree the entire string is returned.
	 * @return the display string for this formula or formula tree
	 */
	public String printFragment() {
		// A leaf has no subtree to shorten, so the fragment is the full display string.
		return toDisplayString();
	}

	/**
	 * Creates a display string for this formula, representing this formula or
	 * formula tree, respectively, by a string that may be associated with a terminal input as 
	 * expression needed for yielding this formula value. For deriving column
	 * reference display strings, the default column reference renderer is used.
	 * @return the display string for this formula or formula tree, initially given
	 *         by the user in SQL query text.
	 * 
	 */
	public String toDisplayString() {
		return toDisplayString(DefaultColumnRefRenderer.getInstance());
	}
	
	/**
	 * Checks whether or not containsAggregateFunctions is to be evaluated stating whether any aggregate
	 * function call is referenced in this formula tree node.
	 * @return a boolean value that yields as true iff a aggregate function are called either
	 *         in the formula node itself or in one or more formula nodes in the subtree of it.
	 */
	public boolean containsAggregateFunctions() {
		// A leaf never calls a function, so it can contain no aggregate.
		return false;
	}
	
	
	/**
	 * Type of the leaf itself, separate from the conversion type handled through the Formula
	 * interface.
	 */
	private Type type;
	private static final long serialVersionUID = -1877659159053402336L;
	
	/**
	 * Returns the type of the leaf
	 * @return the leaf's type
	 */
	public final Type getType() {
		return this.type;
	}

	/**
	 * Sets the type of the leaf to a new one
	 * @param type
	 */
	public final void setType(Type type) {
		this.type = type;
	}
	
}
