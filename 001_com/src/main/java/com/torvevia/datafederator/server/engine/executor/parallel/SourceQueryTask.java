/*
 * Runs one source submit on a pool thread and hands its result set to a consumer that blocks until
 * the result exists. run prepares and executes the Submit node under the lock, then wraps the
 * remote result, or any failure, in a MultiProviderResultSet. It also buffers a first tuple and
 * registers the task with the scheduler's timer. isFinished waits on resultIsReady until result is
 * non-null, and resetTimeout shares the same lock. setInterrupted can be called from any thread,
 * and the next check of the flag dequeues the task.
 */
package com.torvevia.datafederator.server.engine.executor.parallel;

import com.torvevia.datafederator.server.engine.executor.ExecutableNode;
import com.torvevia.datafederator.server.engine.executor.ExecutorExceptionHelper;
import com.torvevia.datafederator.server.engine.executor.Submit;
import com.torvevia.datafederator.server.engine.executor.connector.RemoteResultSet;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.metadata.Source;
import com.torvevia.datafederator.wrappers.Common.DSRPassportHelper;
import com.sap.tracelog.Context;
import com.sap.tracelog.Scope;
import com.sap.tracelog.TraceLog;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class SourceQueryTask implements Runnable {

    /**
     * Stages of a task, used only to label the log line written by cancel.
     */
    private static enum State {

        WAITING, // Waiting in ThreadPool queue before submitting the request
        SUBMITING, // Submitting the request
        READING_FIRST_TUPLE, // Fetching data from source
        RESULT_SET_READY, // Submition finished sucessfully
        BUFFERING// Buffering
    }

    private final ExecutableNode node;

    private MultiProviderResultSet result;

    /**
     * Set by setInterrupted on another thread and read without the lock, hence volatile; run
     * checks it between each submit step.
     */
    private volatile boolean interrupted;

    private final Lock lock;

    private final Condition resultIsReady;

    private final Context.AsyncStepSpec traceLogStepSpec;

    private Source source;


    public MultiProviderResultSet getResult() {

        return this.result;
    }

    private RemoteResultSet rs; // TODO add close method!

    /**
     * @param node the submit node uses to create this Task
     */
    public SourceQueryTask(ExecutableNode node, Source source) {

        this.node = node;
        this.source = source;
        lock = new ReentrantLock();
        resultIsReady = lock.newCondition();
        traceLogStepSpec = Context.Updater.get().makeAsyncStepSpec();
    }

    private void cancel(State state) {

        Log.log("-- CANCEL SUBMIT [%s]: @%s", this, state);
        SourceQueryScheduler.getInstance().dequeue(this);
    }

    public String getDataSourceName() {

        return source.getName();
    }

    /**
     * Blocking call that waits until the submission result is available.
     * Always returns <code>true</code>.
     */
    public boolean isFinished() {

        Log.log("~~ REQUIRE LOCK [%s]", this);
        lock.lock();
        Log.log("~~ AQUIRED LOCK [%s]", this);
        // Loops rather than waiting once, so a spurious wakeup or a resetTimeout signal before
        // result is set puts the caller back to waiting; an interrupt is logged and the wait
        // resumes.
        while (result == null) {
            try {
                Log
                        .log("~~ WAITING [%s]", this);
                resultIsReady.await();
            } catch (InterruptedException e) {
                TraceLog.Warning(e, "Interrupt:");
            }
        }

        // In order to avoid data loss,
        // stop registeringy for timeout handling after resultset is ready.
        SourceQueryScheduler.getInstance().dequeue(this);
        return true;
    }

    public boolean resetTimeout() {

        // tryLock keeps the timer thread from blocking on a task whose lock is held, for example
        // while run is still submitting; such a task reports false, and TimeoutHandler then
        // unregisters it.
        if (lock.tryLock()) {
            try {
                if (interrupted) {

                    cancel(State.BUFFERING);
                    return false;
                }

                // The buffer call's boolean is returned as is, so false here also makes
                // TimeoutHandler stop polling this task.
                return result.bufferizeNextTuple();
            } catch (LeSelectException e) {
                TraceLog.S(e, e);
                cancel(State.BUFFERING);
                return false;
            } finally {
                // Signals after every poll, failures included, so a thread waiting in isFinished
                // rechecks result.
                resultIsReady.signal();
                lock.unlock();
            }
        } else {
            return false;
        }
    }

    public void run() {

        Scope.Scoper scoper = null;
        try {
            scoper = TraceLog.S.asyncStep(
                    traceLogStepSpec, ExecutorExceptionHelper.COMPONENT.getName(), Thread
                    .currentThread().getName()).scope("source query execution");

            final String actionOfSAPPassport = DSRPassportHelper.actionOfPassport(Context.Info.get().passport());

            TraceLog.S("[Passport] SourceQueryTask.run - Action of SAP Passport is " + actionOfSAPPassport);

            lock.lock();
            // A task interrupted while still queued returns before any preparation; the finally
            // block still signals and unlocks.
            if (interrupted) {
                cancel(State.WAITING);
                return;
            }

            final long before = System.currentTimeMillis();
            Log.log(">> SUBMIT [%s]", this);
            // Prepare the statement.
            if (interrupted) {
                cancel(State.SUBMITING);
                return;
            }

            // Any node that is not a Submit throws ClassCastException here, which the generic
            // handler below turns into an error result.
            Submit submit = (Submit) node;

            if (interrupted) {
                cancel(State.SUBMITING);
                return;
            }
            submit.prepare();

            submit.getSubmitExecutionContext().startParallelExecution();

            // Execute the query.
            if (!interrupted) {
                rs = submit.execute();
                result = new MultiProviderResultSet(this, rs);
                submit.setResultSet(result);
            }

            if (interrupted) {
                cancel(State.READING_FIRST_TUPLE);
                return;
            }

            // The first tuple is buffered while the lock is held, before the timer can poll this
            // task.
            result.bufferizeNextTuple();

            // put the current action into the timeout queue
            SourceQueryScheduler.getInstance().registerToTimer(this);

            final long after = System.currentTimeMillis();

            Log.log("<< SUBMIT [%s] in [%d(ms)]", this, (after - before));
            // A waiter cannot return from await until the lock is released in finally, so this
            // signal only queues the wake-up.
            resultIsReady.signal();

        } catch (LeSelectException e) {

            // Even when interrupted, a source failure still leaves a result wrapping the exception
            // before the task is dequeued.
            if (interrupted) {
                result = new MultiProviderResultSet(e);
                cancel(State.RESULT_SET_READY);
                return;
            }
            result = new MultiProviderResultSet(e);

        } catch (Exception e) {

            if (interrupted) {
                cancel(State.RESULT_SET_READY);
                return;
            }
            result = new MultiProviderResultSet(e);

            e.printStackTrace(System.err);


        } finally {
            // At this point, result should be NOT NULL!!!

            // Otherwise it could lead to indefinitely waiting node if no other
            // node will fail it or signal all
            // and caller will not check resultset to be NOT NULL

            resultIsReady.signal();  // now it is OK to signal
            lock.unlock();

            // scoper is null only if opening the trace step threw.
            if (scoper != null) {

                scoper.close();
            }
        }

    }

    /**
     * Only sets the flag: the running submit stops at its next check, and the next timer poll
     * cancels at the buffering stage.
     */
    public void setInterrupted() {

        Log.log("-- CLOSE SUBMIT[%s]", this);
        this.interrupted = true;
    }

    @Override
    public String toString() {

        // Renders as shortQueryID#nodeId, the label used in every log line of this task.
        return node.getQueryContext().getQueryInfo().getShortQueryID() + "#" + node.getId();
    }


}
