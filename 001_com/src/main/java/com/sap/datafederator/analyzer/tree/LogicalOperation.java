package com.sap.datafederator.analyzer.tree;

/**
 * Class that implements the binary boolean operations AND and OR.
 *
 */
public class LogicalOperation extends BinaryOperation {

	private static final long serialVersionUID = 645970052775151456L;
	
	/**
	 * Lower case "and" and "or" are what Operation.toDisplayString puts between the two terms.
	 */
	public enum Operator implements OperatorDefinition {
		AND {
			public String stringValue() {
				return "and";
			}
			
			public String stringValueUI() {
				return stringValue();
			}
		},
		OR {
			public String stringValue() {
				return "or";
			}
			
			public String stringValueUI() {
				return stringValue();
			}
		};
	}

	/**
	 * Initializes an instance of LogicalOperation with the given op keyword and terms.
	 * @param op The operation to be performed
	 * @param leftTerm The first term
	 * @param rightTerm The second term
	 */
	public LogicalOperation(Operator op, Formula leftTerm, Formula rightTerm) {
		super(op, leftTerm, rightTerm);
	}
	
	/**
	 * @return the kind of this formula
	 */
	public Formula.Kind getKind() {
		return Formula.Kind.LOGICAL;
	}

}
