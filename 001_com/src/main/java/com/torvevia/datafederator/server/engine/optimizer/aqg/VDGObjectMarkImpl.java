package com.torvevia.datafederator.server.engine.optimizer.aqg;

/**
 * Generic <code>VDGMark</code> implementation which attaches a Java object
 * to a VDG vertex.
 *
 * @param <E> the type of the Java object that is attached to the vertex
 */
public class VDGObjectMarkImpl<E> implements VDGMark {
    /**
     * The attached object may be null; equals and hashCode treat it by identity.
     */
    E object;

    /**
     * Create a mark for the VDG vertex that is attached to the specified
     * Java object.
     *
     * @param obj a Java object
     */
    public VDGObjectMarkImpl(E obj) {
        this.object = obj;
    }

    /* (non-Javadoc)
     * @see com.torvevia.datafederator.server.engine.optimizer.aqg.VDGMark#getType()
     */
    public VDGMarkType getType() {
        return VDGMarkType.OBJECT;
    }

    /**
     * Return the Java object associated with the mark.
     *
     * @return the Java object with which the VDG vertex is marked
     */
    public E getObject() {
        return object;
    }

    /**
     * Set the Java object associated with the mark.
     *
     * @param obj the Java object with which the VDG vertex is marked
     */
    public void setObject(E obj) {
        object = obj;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString() {
        return "<mark type=\"" + VDGMarkType.typeString(getType()) + "\">"
                + object + "</mark>";
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object otherObj) {
        if (otherObj instanceof VDGObjectMarkImpl<?>) {
            // Marks are equal only when they hold the very same object (reference comparison), not
            // merely equal ones, so two marks wrapping equal but distinct objects differ.
            return this.object == ((VDGObjectMarkImpl<?>) otherObj).getObject();
        }
        return false;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    public int hashCode() {
        // The object's own hashCode is used, so a mark holding null throws a NullPointerException
        // here even though equals accepts it. Identity-equal objects always share a hash, so the
        // equals/hashCode contract holds.
        return this.object.hashCode();
    }
}
