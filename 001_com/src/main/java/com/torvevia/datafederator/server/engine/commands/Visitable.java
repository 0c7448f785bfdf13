package com.torvevia.datafederator.server.engine.commands;

/**
 * An element that accepts a <code>Visitor</code>.
 */
public interface Visitable {

    /**
     * Accept a visitor.
     *
     * @param visitor Visitor to accept
     * @return Return object returned by visitor processing
     */
    Object accept(Visitor<?> visitor);
}
