/*
 * Polls registered source query tasks in an endless loop, sleeping activationInterval milliseconds
 * after each pass. Each pass takes a snapshot of the registrations and calls resetTimeout on every
 * task. It unregisters any task that returns false or throws. register and unregister may run on
 * other threads while the loop is active.
 */
package com.torvevia.datafederator.server.engine.executor.parallel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This is a watcher thread which works just as its name shows.
 *
 */
public class TimeoutHandler implements Runnable {

    /**
     * Synchronized because register and unregister can run on other threads while run copies it.
     */
    private volatile List<SourceQueryTask> taskList;

    /**
     * Interval between two contiguously TimeoutHandler activations.
     */
    private int activationInterval;

    // Copy of taskList which is iterated over.
    private final List<SourceQueryTask> tempList;

    public TimeoutHandler(int activationInterval) {

        taskList = Collections.
                synchronizedList(new ArrayList<SourceQueryTask>());
        this.activationInterval = activationInterval;
        tempList = new ArrayList<SourceQueryTask>();
    }

    public void register(SourceQueryTask task) {

        Log.log("++ REGISTER FOR TIMEOUT HANDLING: [%s]", task);
        taskList.add(task);
    }

    public void run() {

        while (true) {

            // Drains a copy so that unregister calls inside the loop change taskList, not the list
            // being iterated.
            tempList.addAll(taskList);

            while (!tempList.isEmpty()) {
                final SourceQueryTask task = tempList.remove(0);
                try {

                    boolean gotTuple = task.resetTimeout();
                    Log.log(">> TIMEOUT HADLING FOR: [%s] [%b]", task, gotTuple);

                    if (!gotTuple) {
                        unregister(task);
                    }
                } catch (Exception e) {
                    Log.log(e, "Underlying exception");
                    unregister(task);
                }
            }

            tempList.clear();

            try {
                // An interrupt only cuts the sleep short; polling continues.
                Thread.sleep(activationInterval, 0);
            } catch (InterruptedException e) {
                // ignored: keep polling
            }
        }
    }

    public void setActivateInterval(int activateInterval) {

        this.activationInterval = activateInterval;
    }

    public int getActivateInterval() {

        return activationInterval;
    }

    public void unregister(SourceQueryTask task) {

        if (task == null) {
            return;
        }
        Log.log("-- UNREGISTER FROM TIMEOUT HANDLING: [%s]", task);
        // Removes one occurrence, matched by identity because SourceQueryTask does not override
        // equals.
        taskList.remove(task);
    }
}
