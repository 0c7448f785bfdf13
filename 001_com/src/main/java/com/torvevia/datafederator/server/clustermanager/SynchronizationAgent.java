package com.torvevia.datafederator.server.clustermanager;

import java.util.Timer;

/**
 * Agent used to enforce coherent distributed execution of invalidate commands.
 * 
 * It contains a Timer, used to schedule the checking of events. Scheduled events can be local, created and synchronize
 * management activities, or be received from other servers in the cluster.
 * 
 * @see ClusterModule.
 * @see EventTask.
 * 
 */
public class SynchronizationAgent {

    /**
     * Target delay in ms for notifying an event. Currently it is 0 as events should be executed as soon as possible.
     */
    private static final long EVENT_DELAY = 0;

    /**
     * Internal local scheduler used to enforce cluster synchronization.
     */
    private Timer agentScheduler;

    private ClusterManager clusterManager;

    /**
     * Create the single SynchronizationAgent object, associated to all cluster modules.
     * 
     * @param clusterManager
     *            to be notified by the SynchronizationAgent
     */
    public SynchronizationAgent(ClusterManager clusterManager) {
        this.clusterManager = clusterManager;
        // create main Scheduler.
        agentScheduler = new Timer("ClusterSynchronizationAgent", false);
        // The first synchronize fires after one full period, not at startup; each run then
        // schedules the next.
        agentScheduler.schedule(new SynchronizeEventTask(clusterManager, agentScheduler), SynchronizeEventTask
                .getConfiguredDelay());
    }

    public void shutdown() {
        // Cancelling drops queued events without running them, and the timer accepts no more tasks
        // after this.
        agentScheduler.cancel();
        // addEvent after shutdown throws NullPointerException, since the scheduler reference is
        // cleared.
        agentScheduler = null;
    }

    /**
     * Add a cluster event to be executed. All parameters must come non null.
     * 
     * @param clusterEvent
     *            event to be scheduled
     */
    public void addEvent(ClusterEvent clusterEvent) {
        // Create TimerTask for the enclosed event and schedule it for immediate execution.
        agentScheduler.schedule(new EventTask(clusterEvent, clusterManager), EVENT_DELAY);
    }

}
