package com.torvevia.datafederator.server.engine.commands.explain;

public enum TreeLevel
{
    /**
     * Listed in order from least to most detail.
     */
    ROOT,       // root annotation only
    NODE,       // all nodes
    BLOCK,      // all blocks and subsequent nodes
    VARIABLE    // all variables and subsequent nodes
}
