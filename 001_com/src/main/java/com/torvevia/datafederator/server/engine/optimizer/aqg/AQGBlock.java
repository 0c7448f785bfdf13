package com.torvevia.datafederator.server.engine.optimizer.aqg;

/**
 * A superclass representing AQG nodes, i. e. block extensions or block expressions.<br>
 * All AQGBlock have a unique ID.  This identifier must implement the <code>Comparable</code>
 * interface, since AQGBlocks themselves are sorted according to their identifier.
 */
public interface AQGBlock extends Comparable{

    /**
     * Gets this block's identifier.
     * @return this block's ID.
     */
    BlockID getID();

    /**
     * Gets the AQG containing this block.
     * @return the AQG containing this block.
     */
    AQG getAQG();

    /**
     * Sets the AQG containing this block.
     * @param containingAQG the AQG containing this block; null can be used
     * to detach the current AQG (the new AQG will be responsible for this
     * block persistence).
     */
    void setAQG(AQG containingAQG);

}
