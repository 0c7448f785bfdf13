package com.torvevia.datafederator.server.engine.commands;

/**
 * <code>Visitor</code> add extra behaviour to a <code>Visitable</code>
 */
public interface Visitor<T> {

    /**
     * Visit this node
     *
     * @param node Node to visit
     * @return <code>Result</code> of visiting this node
     */
    Object visit(T node);
}
