package com.torvevia.datafederator.spi.wrapper;

/**
 * Interface for access to data about the <code>WrapperExpression</code> parameter
 * of some functions in the <code>WrapperExpressionTranslator</code> interface.
 */
public interface WrapperExpressionMetaData
{
    /**
     * Tells a translator whether an argument is a literal, since constants may need to be rendered
     * differently from column expressions.
     */
    public boolean isConstant();
    public boolean isNull();
}
