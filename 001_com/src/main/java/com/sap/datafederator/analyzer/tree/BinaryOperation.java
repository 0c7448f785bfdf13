package com.sap.datafederator.analyzer.tree;

import java.util.Locale;

/**
 * Formula with two operands.
 */
public abstract class BinaryOperation
    extends Operation
{

    private static final long serialVersionUID = -1507499407215301175L;

    /**
     * Construct binary operation.
     *
     * @param leftTerm First operand.
     * @param rightTerm Second operand.
     */
    protected BinaryOperation(final OperatorDefinition op, final Formula leftTerm, final Formula rightTerm){
        // The child order is fixed: the left operand is the first child and the right operand is
        // the last, and the getters below depend on that.
        super(op);
        addChild(leftTerm);
        addChild(rightTerm);
    }

    public Formula getLeftTerm(){
        return getChildren().getFirst();
    }

    public Formula getRightTerm(){
        return getChildren().getLast();
    }

    @Override
    public final String toDisplayString(ColumnRefRenderer r) {

        StringBuilder sb = new StringBuilder();
        // An operand that binds less tightly than this operator, or a right operand that binds
        // equally, is wrapped in parentheses. For example, (a + b) * c keeps its parentheses when shown.
        if(OperatorPrecedence.comparePrecedence(getLeftTerm(),this) < 0){

            sb.append('(');
            sb.append(getLeftTerm().toDisplayString(r));
            sb.append(')');

        }else{

            sb.append(getLeftTerm().toDisplayString(r));

        }

        sb.append(' ');
        // The operator is upper-cased with the English locale, so the result does not change with
        // the default locale.
        sb.append( getOperator().stringValue().toUpperCase(Locale.ENGLISH) );
        sb.append(' ');

        if(OperatorPrecedence.comparePrecedence(getRightTerm(),this) <= 0){

            sb.append('(');
            sb.append(getRightTerm().toDisplayString(r));
            sb.append(')');

        }else{

            sb.append(getRightTerm().toDisplayString(r));

        }

        return sb.toString();
    }

}
