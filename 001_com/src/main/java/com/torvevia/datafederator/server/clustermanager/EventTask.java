package com.torvevia.datafederator.server.clustermanager;

import java.util.TimerTask;

/**
 * Schedule Task used to enclose a {@link ClusterEvent} so that it is notified to the observers of the cluster manager.
 * 
 * 
 * @see ClusterEvent.
 * @see ClusterManager.
 * 
 */
public class EventTask extends TimerTask {

    /**
     * Encapsulated event.
     */
    private ClusterEvent event;

    /**
     * ClusterManager instance to which the event has to be executed.
     */
    private ClusterManager clusterManager;

    /**
     * Create a task notifying the given event.
     * 
     * @param event
     *            event to be executed
     * @param clusterManager
     *            cluster manager whose observers are notified
     */
    public EventTask(ClusterEvent event, ClusterManager clusterManager) {
        // One task is made per event; a TimerTask cannot be scheduled twice.
        this.event = event;
        this.clusterManager = clusterManager;
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.util.TimerTask#run()
     */
    @Override
    public void run() {
        // Runs on the timer thread, so all observers are called one after another on that thread.
        clusterManager.notifyObservers(event);
    }

    /**
     * @return the clusterManager
     */
    protected ClusterManager getClusterManager() {
        // Lets the periodic subclass create its next task for the same manager.
        return clusterManager;
    }

}
