package com.sap.datafederator.analyzer.tree;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * FormulaNode represents a formula node that is not a leaf and thus
 * does not hold a value directly, but instead yields it from the value of
 * its child formulas.
 * 
 * FormulaNode instances hold their children in left-to-right order.
 * toDisplayString() returns their string representation ordered in the same order. Renderers are
 * called accordingly.
 * 
 *
 */
public abstract class FormulaNode extends AbstractFormula {

	private static final long serialVersionUID = -5404485540265492327L;
	
	private LinkedList<Formula> children;
	
	/**
	 * 
	 * Creates a FormulaNode node without any children.
	 */
	protected FormulaNode() {
		// Starts empty; subclasses append children in left-to-right order through addChild.
		children = new LinkedList<Formula>();
	}
	
	/**
	 * Gets the formula children.
	 * @return the formula children.
	 */
	public LinkedList<Formula> getChildren() {
		// Returns the live list, so callers that modify it change this node's children.
		return children;
	};
	
	/**
	 * Gets the references to the scolumns referenced in this formula and in all its children.
	 * @return all the source columns directly referenced by the formula and also by its children.
	 */
	public SourceColumnRef[] getReferencedSourceColumns() {
		List<SourceColumnRef> colRefs = new LinkedList<SourceColumnRef>();
		Iterator<Formula> i = getChildren().iterator();
		while (i.hasNext()) {
			Formula child = i.next();
			// Column references are taken directly; other leaves such as constants add nothing.
			if (child instanceof SourceColumnRef) {
				colRefs.add((SourceColumnRef)child);
			}
			else if(child instanceof FormulaNode) {
				// Only FormulaNode children are recursed into, so the result lists columns from
				// the whole subtree in left-to-right order, duplicates included.
				colRefs.addAll(Arrays.asList(child.getReferencedSourceColumns()));
			}
		}		
		return colRefs.toArray(new SourceColumnRef[colRefs.size()]);
	}
	
	/**
	 * Adds a child to the last position of the children of this formula node instance.
	 * 
	 * @param child the child to append.
	 */
	protected void addChild(Formula child)  {
		children.addLast(child);
	}
	
	/**
	 * Creates the default display string for this formula.
	 * The default column reference renderer is used.
	 * @return the display string for this formula.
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
		boolean returnValue = false;
		List<Formula> children = this.getChildren();
		Iterator<Formula> iterator = children.iterator();
		while (iterator.hasNext()) {
			Formula child = iterator.next();
			// Uses a non-short-circuit OR, so every child is visited even after one reports true.
			returnValue |= child.containsAggregateFunctions();
		}
		
		return returnValue;
	}
}
