package com.sap.datafederator.analyzer.tree;

/**
 * Wraps a single inner formula.
 * Its existence yields the parenthesis to be displayed in the
 * formula string yielded by its invocation of toDisplayString.
 */
public class ParenthesisWrap extends Operation {
	private static final long serialVersionUID = 6564429275543984722L;

	public ParenthesisWrap(Formula f) {
		super(new OperatorDefinition() {

			@Override
			public String stringValue() {
				// Operation.printFragment prints this value, while toDisplayString is overridden
				// to write real parentheses.
				return "()";
			}

			@Override
			public String toString() {
				return "";
			}

			@Override
			public String stringValueUI() {
				return "";
			}
		});
		addChild(f);
	}
	
	public Formula getWrappedFormula() {
		// Always the single child added by the constructor.
		return getChildren().getFirst();
	}
	
	@Override
	public String toDisplayString(ColumnRefRenderer r) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("(");
		buffer.append(getChildren().getFirst().toDisplayString(r));	
		buffer.append(")");
		return buffer.toString();
	}

	@Override
	public Kind getKind() {
		return Formula.Kind.PARENTHESIS;
	}
	
}
