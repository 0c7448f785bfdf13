package com.sap.datafederator.analyzer.tree;

/**
 * Class represents the default case in a case statement.
 *
 *
 */
public class DefaultCase
    extends CaseStatementElement
{

    private static final long serialVersionUID = 3593952815683872240L;

    /** The else keyword. */
    private static final String ELSE = "else";

    /**
     * Creates a new instance.
     *
     * @param formula
     *            The formula used to map the value.
     */
    public DefaultCase(final Formula formula) {
        addChild(formula);
    }

    /**
     * Returns the formula used to map the value.
     *
     * @return The formula used to map the value.
     */
    public Formula getMappingFormula() {
        return getChildren().get(0);
    }

    @Override
    public String toDisplayString(final ColumnRefRenderer r)
    {
      StringBuffer buffer = new StringBuffer();
      buffer.append(DefaultCase.ELSE);
      buffer.append(" ");
      buffer.append(getMappingFormula().toDisplayString(r));
      return buffer.toString();
    }

    @Override
    public String printFragment()
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append(DefaultCase.ELSE);
        buffer.append(" ");
        buffer.append(getMappingFormula().printFragment());
        buffer.append(" END");
        return buffer.toString();
    }

    @Override
    public Kind getKind() {
        return Kind.DEFAULT;
    }

}
