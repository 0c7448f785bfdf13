package com.torvevia.datafederator.server.util.cascade;

/**
 * Implemented by an entity that closes its registered dependents along with itself.
 */
public interface CascadeCloseCapable
{
    /**
     * Closes the current entity with all that entity's cascading entities (if it keeps track of them and is not already closed)
     * @throws Exception Exception any exception occurred if closing that thing.
     */
    public void close() throws Exception;

    /**
     * Should be called to signal a manifestation of activity from the entity.
     */
    public void notifyActivity();
}
