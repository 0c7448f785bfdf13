package com.sap.datafederator.analyzer.tree;

/**
 * Base class for elements of a {@link CaseStatement}.
 *
 *
 */
public abstract class CaseStatementElement
    extends FormulaNode
{
    private static final long serialVersionUID = -7186650496214718032L;

    @Override
    public String toString()
    {
        // Only the class name is printed; the children are not part of the text.
        return getClass().getSimpleName() + "()";
    }

}
