/*
 * Negation node for one condition: the constructor records the operator and appends the term as
 * its sole child, which getOperand and toDisplayString both read.
 */
package com.sap.datafederator.analyzer.tree;

public class NotCondition extends Operation {
	
	private static final long serialVersionUID = 2009234822707149669L;
	
	public enum Operator implements OperatorDefinition {
		NOT {
			public String stringValue() {
				return "NOT";
			}
			
			public String stringValueUI() {
				return stringValue();
			}
		};
	}

	public NotCondition(Operator op, Formula term) {
		super(op);
		addChild(term);
	}
	
	public Formula getOperand() {
		return getChildren().getFirst();
	}

	/**
	 * @return a display string for the negated condition
	 */
	public String toDisplayString(ColumnRefRenderer r) {
		StringBuffer buffer = new StringBuffer();
		
		// The operator is written before the operand, so an operand rendering as x gives "NOT x".
		// The inherited infix rendering would print only x, because it puts the operator only
		// between children.
		buffer.append(getOperator().stringValue());
		// A space separates "NOT" from the operand's own text.
		buffer.append(' ');
		buffer.append(getChildren().get(0).toDisplayString(r));
		
		return buffer.toString();
	}

	@Override
	public Kind getKind() {
		return Formula.Kind.NOT_CONDITION;
	}
}
