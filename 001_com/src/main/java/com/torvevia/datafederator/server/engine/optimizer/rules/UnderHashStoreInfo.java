package com.torvevia.datafederator.server.engine.optimizer.rules;

/**
 * Holds whether a root store node has been encountered.
 */
class UnderHashStoreInfo {

    /**
     * Starts false until a root store node is reported.
     */
    private boolean hasRootStore = false;

    // Sets whether a root store node has been encountered.
    void setHasRootStore(boolean hasStore) {
        hasRootStore = hasStore;
    }

    // Tells whether a root store node has been encountered.
    boolean hasRootStore() {
        return hasRootStore;
    }
}
