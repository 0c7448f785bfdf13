package com.sap.datafederator.analyzer.tree;

/**
 * Arithmetic expression with two operands. Operator is one of: +, -, *, /, //, %, ** .
 */
public class ArithmeticOperation
    extends BinaryOperation
{
    private static final long serialVersionUID = 3714420455805723463L;

    /**
     * Arithmetic operator.
     */
    public enum Operator implements OperatorDefinition {
        /**
         * stringValue is the SQL form; stringValueUI defaults to it for every arithmetic operator.
         */
        ADD {
            public String stringValue() { return "+"; }
        },
        SUB {
            public String stringValue() { return "-"; }
        },
        MUL {
            public String stringValue() { return "*"; }
        },
        DIV {
            public String stringValue() { return "/"; }
        },
        IDIV {
            // Integer division is written as a double slash, which is different from DIV.
            public String stringValue() { return "//"; }
        },
        MOD {
            public String stringValue() { return "%"; }
        },
        POW {
            // Power is written as a double asterisk.
            public String stringValue() { return "**"; }
        };

        public String stringValueUI() { return stringValue(); }
    }

    /**
     * Construct arithmetic expression.
     * @param op Arithmetic operator.
     * @param leftTerm Left operand.
     * @param rightTerm Right operand.
     */
    public ArithmeticOperation(final Operator op, final Formula leftTerm, final Formula rightTerm){
        super(op, leftTerm, rightTerm);
    }

    @Override
    public Kind getKind() {
        return Kind.ARITHMETIC;
    }

}
