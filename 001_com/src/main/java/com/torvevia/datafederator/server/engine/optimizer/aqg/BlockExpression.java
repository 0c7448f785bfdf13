package com.torvevia.datafederator.server.engine.optimizer.aqg;

/**
 * Represents an Advance Query Graph block expression.
 */
public interface BlockExpression extends AQGBlock {

    /**
     * Get the leaves attached of this block expressions.
     * @return A table of CQGNodes.
     */
    CQGNode[] getLeaves();

    /**
     * Remove a leaf from this block expression.
     * @param leaf
     * @return true if the leaf is removed successfully,
     * and false otherwise.
     */
    boolean removeLeaf(CQGNode leaf);

    /**
     * Adds a leaf to this block expression.
     * @param leaf
     */
    void addLeaf(CQGNode leaf);
    
    /**
     * Attaches a CQG annotation for the given reference and property
     * or the given property.
     * @param annotation The annotation to attach.
     * @return The previous annotation, or null if none.
     */
    CQGAnnotation attachAnnotation(CQGAnnotation annotation);
    
    /**
     * Gets the annotation for the given property.
     * @param property The property of the annotation.
     * @return the annotation, or null if none.
     */
    CQGAnnotation getAnnotation(CQGAnnotationType property);
    
    /**
     * Removes the annotation for the given property.
     * @param property The property of the annotation.
     */
    void removeAnnotation(CQGAnnotationType property);
    
    /**
     * Removes all the annotations.
     */
    void removeAllAnnotations();
}
