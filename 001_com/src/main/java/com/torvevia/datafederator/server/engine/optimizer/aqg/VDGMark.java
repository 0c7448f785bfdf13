package com.torvevia.datafederator.server.engine.optimizer.aqg;

/**
 * This is a mark put on the VDGNodes. Once this mark is on the node you know a piece of information
 */
public interface VDGMark
{
    /**
     * @return the type of the mark
     */
    public VDGMarkType getType();
}
