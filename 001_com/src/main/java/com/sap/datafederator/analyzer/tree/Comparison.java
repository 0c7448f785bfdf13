/*
 * Defines the comparison node of the formula tree: a two-operand operation whose operator comes
 * from a fixed set, each giving SQL text and a UI label. Display and parenthesization come from
 * BinaryOperation, which prints stringValue in upper case.
 */
package com.sap.datafederator.analyzer.tree;

/**
 * Comparison expression with two operands. Operator is one of: =, <>, >, <, >=,
 * <=, IS, IS NOT, LIKE, NOT LIKE.
 */
public class Comparison
    extends BinaryOperation
{
    private static final long serialVersionUID = -7338048559965920406L;

    /**
     * Comparison operator.
     */
    public enum Operator implements OperatorDefinition {
        EQ {
            public String stringValue() { return "="; }
        },
        NE {
            public String stringValue() { return "<>"; }
        },
        LT {
            public String stringValue() { return "<";  }
        },
        LE {
            public String stringValue() { return "<="; }
        },
        GT {
            public String stringValue() { return ">";  }
        },
        GE {
            public String stringValue() { return ">="; }
        },
        /**
         * Word operators override stringValueUI with lowercase text; symbol operators fall back to
         * the shared default that returns stringValue.
         */
        LIKE {
            public String stringValue() { return "LIKE"; }
            @Override
            public String stringValueUI() { return "like"; }
        },
        NOT_LIKE {
            public String stringValue() { return "NOT LIKE"; }
            @Override
            public String stringValueUI() { return "not like"; }
        },
        /**
         * ISNOTNULL and ISNULL map to the bare keywords IS NOT and IS in SQL text, so the right
         * operand is printed after them; only their UI labels include NULL.
         */
        ISNOTNULL {
            public String stringValue() { return "IS NOT"; }
            @Override
            public String stringValueUI() { return "is not NULL"; }
        },
        ISNULL {
            public String stringValue() { return "IS"; }
            @Override
            public String stringValueUI() { return "is NULL";   }
        };

        public String stringValueUI() { return stringValue(); }
    }

    /**
     * Construct comparison expression.
     *
     * @param op       Comparison operator.
     * @param leftTerm  Left operand.
     * @param rightTerm Right operand.
     */
    public Comparison(final Operator op, final Formula leftTerm, final Formula rightTerm){
        // BinaryOperation stores the operands as the first and last children.
        super(op, leftTerm, rightTerm);
    }

    /**
     * Identifies the node as COMPARISON for code that branches on Kind.
     */
    @Override
    public Kind getKind() {
        return Kind.COMPARISON;
    }

}
