package com.torvevia.datafederator.server.clustermanager;

/**
 * A cluster observer receives notifications about cluster events from the cluster manager.
 * 
 * 
 */
public interface ClusterObserver {
    /**
     * This method is called for each cluster event notified through <code>notifyObservers</code> of the cluster manager.
     * 
     * @param event
     *            the notified cluster event.
     */
    void update(ClusterEvent event);
}
