package com.sap.datafederator.analyzer.tree;

import java.util.Iterator;
import java.util.List;

/**
 * Represents a function call.
 * Within the queried tree, FunctionCall nodes are always problem-specific nodes,
 * i.e. the name itself carries the semantics and the semantics are not influenced by
 * any renderer.
 */
public class FunctionCall extends FormulaNode {
	private static final long serialVersionUID = 6017381106627395219L;

	private String name;
	
	private boolean distinct = false;
	/**
	 * Printed right after the opening parenthesis, e.g. "count(DISTINCT x)".
	 */
	private static final String DISTINCT_KEYWORD = "DISTINCT";
	private boolean isAggregation = false;
	
	/**
	 * Instantiates a new FunctionCall with the given function name
	 * @param name the FunctionCall's name
	 */
	protected FunctionCall(String name) {
		this.name = name;
	}
	
	/**
	 * Instantiates a new type conversion FunctionCall with innerFormula as argument
	 * @param functionType type of the function
	 * @param innerFomula embedded formula
	 */
	public FunctionCall(Type functionType, Formula innerFomula) {
		// The name is built from the target type, e.g. a type named "Integer" gives "toInteger".
		this.name = "to"+functionType.getName();
		Formula.Kind fKind = innerFomula.getKind();
		// One outer parenthesis is dropped, since the call's own parentheses already enclose the
		// argument.
		if (Kind.PARENTHESIS.equals(fKind)) {
			ParenthesisWrap pw = (ParenthesisWrap) innerFomula;
			addChild(pw.getWrappedFormula());
		}	
		else {
			addChild(innerFomula);
		}
	}

	/**
	 * Instantiates a new FunctionCall with the given function name and arguments
	 * @param name the FunctionCall's name
	 * @param args the FunctionCall's arguments
	 * @param distinct is keyword "DISTINCT" present
	 */
	public FunctionCall(String name, List<Formula> args, boolean distinct) {
		this.name = name;
		this.distinct = distinct;
		// A null argument list gives a call with no arguments, rendered as "name()".
		if (args != null) {
			Iterator<Formula> i = args.iterator();
			while (i.hasNext()) {
				addChild(i.next());
			}
		}
	}
	
	/**
	 * Creates a display string for this FunctionCall's expression in SQL
	 * @return expression string
	 */
	public String toDisplayString(ColumnRefRenderer r) {
		StringBuffer buffer = new StringBuffer();
		buffer.append(this.name);
		buffer.append("(");
		if (isDistinct()) {
			buffer.append(FunctionCall.DISTINCT_KEYWORD);
			buffer.append(" ");
		}
		
		List<Formula> children = getChildren();
		int childCount = children.size();
		
		// All but the last argument are followed by ", "; the last is appended separately so no
		// trailing separator appears.
		for (int i = 0; i  < (childCount - 1); i++) {
			buffer.append(children.get(i).toDisplayString(r));
			buffer.append(", ");
		}
		
		if (childCount != 0) {
			buffer.append(children.get(childCount - 1).toDisplayString(r));
		}
		
		buffer.append(")");
		
		return buffer.toString();
	}

	/**
	 * Returns the FunctionCall's name
	 * @return function's name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns whether the keyword "DISTINCT" is present in the FunctionCall
	 * @return true if "DISTINCT" is present, false otherwise
	 */
	public boolean isDistinct() {
		return this.distinct;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "(" + this.name + ")";
	}
	
	/**
	 * Creates a short string for this formula.
	 * This is for debug mode, to have a readable shorter version of the full string.
	 * Only the first argument is printed, the others are replaced with three dots.
	 * @return the display string for this formula or formula tree
	 */
	public String printFragment() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(name);
		buffer.append("(");
		// A call with no arguments prints nothing before the dots.
		if (!getChildren().isEmpty()) {
			buffer.append(getChildren().getFirst().printFragment());
		}
		buffer.append(" ...)");
		return buffer.toString();
	}

	public Kind getKind() {
		return Kind.FUNCTIONCALL;
	}

	public boolean containsAggregateFunctions() {
		// An aggregation flag set on this call wins; otherwise the arguments are searched.
		if(isAggregation) {
			return true;
		}
		else return super.containsAggregateFunctions();
	}
	
	
	public void setIsAggregation(boolean bool) {
		this.isAggregation = bool;
	}

	public boolean isAggregation() {
		return this.isAggregation;
	}
}
