package com.sap.datafederator.analyzer.tree;

import java.util.List;

/**
 * An Operation computes a value e.g. using arithmetic over
 * values, or referenced variables or function call results.
 */
public abstract class Operation extends FormulaNode {

	private static final long serialVersionUID = -539204227892265820L;
	
	private OperatorDefinition op;

	protected Operation(OperatorDefinition op) {
		this.op = op;
	}
	
	public OperatorDefinition getOperator() {
		return this.op;
	}
	
	public String toDisplayString(ColumnRefRenderer r) {
		StringBuffer buffer = new StringBuffer();
		
		List<Formula> children = getChildren();
		// With one child the operator is never printed; with n children it appears n - 1 times.
		int childCount = getChildren().size();
		
		if (childCount > 0) {
			buffer.append(children.get(0).toDisplayString(r));
			
			for(int i = 1; i  < childCount; i++) {
				buffer.append(" ");
				buffer.append(this.op.stringValue());
				buffer.append(" ");
				buffer.append(children.get(i).toDisplayString(r));
			}
		}
		
		return buffer.toString();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "(" + getOperator().toString() + ")";
	}
	
	/**
	 * Creates a short string for this formula.
	 * This is for debug mode, to have a readable shorter version of the full string.
	 * @return the display string for this formula or formula tree
	 */
	public String printFragment() {
		StringBuffer buffer = new StringBuffer();
		// Throws if there are no children, because getFirst is used on an empty list.
		buffer.append(getChildren().getFirst().printFragment());
		buffer.append(" ");
		buffer.append(getOperator().stringValue());
		buffer.append(" ... ");
		
		return buffer.toString();
	}

}
