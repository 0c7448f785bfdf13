package com.torvevia.datafederator.server.engine.optimizer.annotations;

import com.torvevia.datafederator.server.engine.optimizer.annotations.key.TinySet;

/**
 * Similar to TinySet, but also provides a get(ID) operation which simplifies
 * searching for an object in the set.
 * 
 */
public class SearchSet<ID, ELEMENT> extends TinySet<ELEMENT>
{
    /**
     * Get the element matching the given ID
     * 
     * @param id
     * @return
     */
    public ELEMENT get(ID id)
    {
        // The search is linear, and a match depends on the element's equals accepting an ID
        // object.
        for (ELEMENT element : this) {
            if (element.equals(id)) {
                return element;
            }
        }
        // Null means no element matched.
        return null;
    }
}
