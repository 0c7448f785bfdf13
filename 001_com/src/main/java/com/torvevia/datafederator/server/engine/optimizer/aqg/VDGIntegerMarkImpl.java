/*
 * Mutable INTEGER-typed mark wrapping one int, set at construction and changeable later.
 */
package com.torvevia.datafederator.server.engine.optimizer.aqg;

public class VDGIntegerMarkImpl implements VDGIntegerMark
{
    /**
     * The -1 is overwritten by the only constructor.
     */
    private int integer = -1;
    
    /**
     * Constructor.
     */
    public VDGIntegerMarkImpl( int i )
    {
        integer = i;
    }
    

    @Override
    public int getInt()
    {
    	return integer;
    }
 
	@Override
	public void setInt(int integer)
	{
		this.integer = integer;
	}
    
    @Override
    public VDGMarkType getType()
    {
    	return VDGMarkType.INTEGER;
    }

    @Override
    public String toString()
    {
        // E.g. value 7 renders as <mark type="INTEGER">7</mark>.
        return "<mark type=\""
                + VDGMarkType.typeString( getType() ) + "\">"
                + getInt()
                + "</mark>";
    }
}
