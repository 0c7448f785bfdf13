/*
 * A signed unary expression. The operator goes to the Operation base, and the operand is added as
 * a child that getOperand and toDisplayString read back as the first child.
 */
package com.sap.datafederator.analyzer.tree;

public class UnaryOperation extends Operation {

    private static final long serialVersionUID = 3719970342912772981L;

    public static enum Operator implements OperatorDefinition {
        POS {
            @Override
            public String stringValue() {
                return "+";
            }
        },
        NEG {
            @Override
            public String stringValue() {
                return "-";
            }
        };

        /**
         * POS and NEG show the same symbol in the UI as in stringValue.
         */
        @Override
        public String stringValueUI() {
            return stringValue();
        }

    }

    public UnaryOperation(Operator op, Formula term) {
        super(op);
        addChild(term);
    }

    public Formula getOperand() {
        return getChildren().getFirst();
    }

    @Override
    public String toDisplayString(ColumnRefRenderer r) {
        // Writes the symbol directly before the operand's rendering, with no space or parentheses,
        // so NEG over an operand rendered as a gives -a.
        StringBuffer buffer = new StringBuffer();
        buffer.append(getOperator().stringValue());
        buffer.append(getChildren().get(0).toDisplayString(r));

        return buffer.toString();
    }

    @Override
    public Kind getKind() {
        return Kind.UNARY;
    }

}
