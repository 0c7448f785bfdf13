package com.sap.datafederator.analyzer.tree;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Enum comparison with IN list of constants. Operator is one of: IN or NOT IN.
 */
public class EnumComparison
    extends Operation
{
    private static final long serialVersionUID = -1645946326330784704L;

    /**
     * Enum comparison operator.
     */
    public enum Operator implements OperatorDefinition {
        IN {
            public String stringValue() { return "IN"; }
        },
        NOT_IN {
            public String stringValue() { return "NOT IN"; }
        };

        public String stringValueUI() { return stringValue(); }
    }

    /**
     * Construct enum comparison expression.
     *
     * @param op       Comparison operator.
     * @param leftTerm  Left operand.
     * @param values One Constant OR several enumerated Constants.
     */
    public EnumComparison(final Operator op, final Formula leftTerm, final Constant[] values){
        super(op);
        addChild(leftTerm);

        /* IN-list with distinct Elements */
        final Set<Constant> distinctConstants = new LinkedHashSet<Constant>(Arrays.asList(values));
        for(final Constant v:distinctConstants){
            addChild(v);
        }
    }

    @Override
    public Formula.Kind getKind() {
        return Formula.Kind.ENUM_COMPARISON;
    }

    @Override
    public String toDisplayString(ColumnRefRenderer r) {

        StringBuffer buffer = new StringBuffer();
        List<Formula> children = getChildren();
        buffer.append(children.get(0).toDisplayString(r));
        buffer.append(" " + getOperator().stringValue() + " (");

        // Child 0 is the left operand; the values start at index 1.
        for (int i = 1; i < children.size(); i++){
            buffer.append(children.get(i).toDisplayString(r));
            // separate with comma
            if (i < children.size()-1) {
                buffer.append(", ");
            }
        }

        buffer.append(")");
        return buffer.toString();
    }

    public Formula getLeftTerm(){
        return getChildren().getFirst();
    }


    /**
     * @return Array with unique constants.
     */
    public Constant[] getEnumeratedValues() {

        List<Constant> consts = new ArrayList<Constant>();
        List<Formula> children = getChildren();
        // Starts at index 1 to skip the left operand; every later child is a Constant.
        for (int i = 1; i < children.size(); i++){
            consts.add((Constant)children.get(i));
        }

        return consts.toArray(new Constant[consts.size()]);
    }

}
