package com.sap.datafederator.analyzer.tree;

/*
 * Super class of all nodes of the Tree. 
 */
public abstract class AbstractFormula 
    implements Formula
{
    // Type the expression needs to be converted to after the computation.
    private Type conversionType;
    
    //---------------------------------------------------------------------------------
    public final void setConversionType(final Type type)
    {
        // No check is made, so null is accepted and means no conversion has been set.
        this.conversionType = type;
    }
    
    //---------------------------------------------------------------------------------
    public final Type getConversionType()
    {
        return this.conversionType;
    }
    
}
