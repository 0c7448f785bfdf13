package com.torvevia.datafederator.server.engine.optimizer;

import java.util.ArrayList;
import java.util.List;

/**
 * This class contains the definition of candidate starting nodes for a
 * Bind-Access. Several candidate keys may be available in a node.
 */
public class CandidateKey {

    /**
     * a candidate key is defined by: - a list of keys - a list of filters to
     * apply on the fetched data - and a hasKey indicator (-1 by default)
     */
    
	private List keys = new ArrayList();
    /**
     * Filters are applied to the fetched rows, not to the keys.
     */
    private List filters = new ArrayList();
    /**
     * -1 is the default, before any setHasKey call. The class does not define the meaning of other
     * values.
     */
    private int hasKey = -1;

    /**
     * Protected, so instances come only from this package or subclasses.
     */
    protected CandidateKey() {
    }

    /**
     * returns the keys
     * 
     * @return the keys
     */
    public List getKeys() {
        return keys;
    }

    /**
     * returns the filters
     * 
     * @return the filters
     */
    public List getFilters() {
        return filters;
    }

    /**
     * returns the value of hasKey
     * 
     * @return the value of hasKey
     */
    public int hasKey() {
        return hasKey;
    }

    /**
     * sets the keys
     * 
     * @param keys
     *            the value to assign to the keys
     */
    public void setKeys(List keys) {
        // Keeps the caller's list by reference with no copy, and accepts null.
        this.keys = keys;
    }

    /**
     * sets the filters
     * 
     * @param filters
     *            the value to assign to the filters
     */
    public void setFilters(List filters) {
        // Same sharing as setKeys: the caller's list is stored as is.
        this.filters = filters;
    }

    /**
     * sets the value of hasKey
     * 
     * @param key
     *            the new hasKey value
     */
    public void setHasKey(int key) {
        this.hasKey = key;
    }
}
