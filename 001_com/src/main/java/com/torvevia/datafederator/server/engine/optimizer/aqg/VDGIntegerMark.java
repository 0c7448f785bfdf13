package com.torvevia.datafederator.server.engine.optimizer.aqg;

/**
 * Mark that holds one mutable int value on a VDG node.
 */
public interface VDGIntegerMark extends VDGMark
{
    /**
     * set a integer value.
     * @param integer integer value
     */
    public void setInt(int integer); 

    /**
     * @return the wrapped integer
     */
    public int getInt();    
}
