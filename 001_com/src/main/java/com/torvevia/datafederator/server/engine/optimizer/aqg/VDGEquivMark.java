package com.torvevia.datafederator.server.engine.optimizer.aqg;

/**
 * represents an equivalent NODE
 *
 */
public interface VDGEquivMark<E> extends VDGMark
{
    /**
     * @return the type of the mark
     */
    public VDGMarkType getType();
    
    /**
     * @return the equiv
     */
    public E getEquiv();

    /**
     * @param equiv the equiv to set
     */
    public void setEquiv(E equiv);
	
}
