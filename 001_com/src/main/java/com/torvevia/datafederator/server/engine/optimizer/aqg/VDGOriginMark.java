package com.torvevia.datafederator.server.engine.optimizer.aqg;

/**
 * <code>VDGMark</code> interface for associating a VDG vertex with an
 * arbitrary Java object that represents some object potentially interesting to
 * the algorithm that uses the VDG.
 *
 * @param <E> the type of the Java object associated with the VDG
 */
public interface VDGOriginMark<E> extends VDGMark {

    /* (non-Javadoc)
     * @see com.torvevia.datafederator.server.engine.optimizer.aqg.VDGMark#getType()
     */
    public VDGMarkType getType();

    /**
     * Return a Java object associated with the mark.
     *
     * @return a Java object
     */
    public E getOrigin();

    /**
     * Set a Java object associated with the mark.
     *
     * @param origin a Java object
     */
    public void setOrigin(E origin);
}
