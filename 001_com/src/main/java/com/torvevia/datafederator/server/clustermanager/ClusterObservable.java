package com.torvevia.datafederator.server.clustermanager;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Implementation of the Observable/Observer design pattern, specific for cluster manager events.
 * 
 * This class support simple local observers. Observers are never removed.
 * 
 * 
 */
public class ClusterObservable {

    /**
     * A HashSet ignores an observer added twice and gives no notification order; the set is not
     * synchronized.
     */
    private Set<ClusterObserver> observers = new HashSet<ClusterObserver>();

    ClusterObservable() {
        // nothing to do
    }

    /**
     * Add an observer to cluster events.
     * 
     * @param observer
     *            cluster event observer
     */
    public void addObserver(ClusterObserver observer) {
        // Registrations race with notifications coming from the timer thread, since the set has no
        // lock.
        observers.add(observer);
    }

    /**
     * notifies all the observers about the cluster event.
     * 
     * @param event
     *            the event for which observers must be notified.
     */
    public void notifyObservers(ClusterEvent event) {
        for (Iterator<ClusterObserver> it = observers.iterator(); it.hasNext();) {
            ClusterObserver obs = it.next();
            // An exception from one observer ends the loop, so later observers miss that event.
            obs.update(event);
        }
    }

}
