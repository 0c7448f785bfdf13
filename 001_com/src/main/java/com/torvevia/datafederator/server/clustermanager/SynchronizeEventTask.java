package com.torvevia.datafederator.server.clustermanager;

import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectFatalError;
import com.torvevia.datafederator.server.params.SystemParameters;
import com.sap.tracelog.TraceLog;

import java.util.Timer;

/**
 * This is a periodic event used to force total synchronizing of the caches in a server at a predefined
 * frequency. Each run notifies the synchronize event and schedules the next one.
 * 
 * 
 * @see ClusterEvent.
 * @see ClusterModule.
 * 
 */
public class SynchronizeEventTask extends EventTask {

    /**
     * Default time delay for synchronizing. Values read from parameters are in seconds. And the class does a conversion to ms
     * for Timer.schedule() method.
     */
    public static final int DEFAULT_SYNCHRONIZE_DELAY = 60 * 60; //1 hour

    /**
     * System parameter containing the period for synchronize events, in seconds.
     */
    public static final String SYNCHRONIZE_DELAY_PARAM = "CLUSTER_SYNCHRONIZE_DELAY";

    /** Scheduler used to schedule this event into the future. */
    private Timer agentScheduler;

    /**
     * Method creates the event to flush the cache completely, to assure local server always have valid information for its
     * cluster.
     * 
     * @param clusterManager
     *            cluster manager for this server
     * @param scheduler
     *            timer used to schedule next synchronize event.
     */
    public SynchronizeEventTask(ClusterManager clusterManager, Timer scheduler) {
        super(ClusterEventFactory.getSynchronizeEvent(), clusterManager);
        // Every run chains a new task on the same timer, because a TimerTask cannot be
        // rescheduled.
        this.agentScheduler = scheduler;
    }

    /** {@inheritDoc} */
    @Override
    public void run() {
        // Observers are notified before the next run is scheduled, so an observer exception stops
        // the cycle.
        super.run();
        // The delay is read again each time, so changes to the parameter apply from the next
        // period.
        agentScheduler.schedule(new SynchronizeEventTask(getClusterManager(), agentScheduler), getConfiguredDelay());
    }

    /**
     * @return the synchronize period in ms, the default one if the system parameter cannot be read
     */
    public static long getConfiguredDelay() {
        long delay;
        try {
            // Seconds are converted to ms; for example 3600 becomes 3600000. A negative value
            // makes Timer.schedule throw.
            delay = SystemParameters.getInstance().getLong(SYNCHRONIZE_DELAY_PARAM) * 1000;
        } catch (LeSelectException e) {
            TraceLog.Error(e, "Error reading system parameter " + SYNCHRONIZE_DELAY_PARAM + ".");
            // Falls back to one hour, 3600 × 1000 = 3600000 ms.
            delay = DEFAULT_SYNCHRONIZE_DELAY * 1000;
        } catch (LeSelectFatalError e) {
            TraceLog.Error(e, "Error reading system parameter " + SYNCHRONIZE_DELAY_PARAM + ".");
            delay = DEFAULT_SYNCHRONIZE_DELAY * 1000;
        }
        return delay;
    }

}
