/*
 * Wraps a child plan so that it runs as a task queued on the shared SourceQueryScheduler for one
 * source, rather than being driven directly. queueInternal hands the plan to the scheduler and
 * keeps the returned task. nextInternal checks for cancellation, polls whether the task has
 * finished and rethrows any exception stored in its result, then pulls the next row from the plan
 * under this object's lock. cancelInternal flags both query contexts, interrupts and unregisters
 * the task, and cancels the plan. closeInternal closes the plan under the same lock.
 */
package com.torvevia.datafederator.server.engine.executor;

import com.torvevia.datafederator.server.core.WrapperReference;
import com.torvevia.datafederator.server.engine.QueryEngineExceptionHelper;
import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.engine.executor.parallel.SourceQueryScheduler;
import com.torvevia.datafederator.server.engine.executor.parallel.SourceQueryTask;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.metadata.ServerSource;

/**
 * Executable node that uses the SourceQueryScheduler to queue and execute
 * plans.
 */
public class SchedulerOperator extends ExecutableNode {

    private ExecutableNode plan;
    private SourceQueryTask task;
    private ServerSource source;
    /**
     * Once the task reports finished, this stays true, and the task is no longer polled nor its
     * result exception checked.
     */
    private boolean isTaskComplete = false;

    public SchedulerOperator(
            int id,
            ServerSource source,
            ExecutableNode plan,
            int[] columnsToReturn,
            ServerQueryContext queryContext) throws LeSelectException {
        super(id, queryContext);
        this.plan = plan;
        this.source = source;
        // setInputVariables must run first, because setOutputVariables reads inputVariables and
        // filters them by columnsToReturn.
        setInputVariables(plan);
        setOutputVariables(inputVariables, columnsToReturn);
        this.isTaskComplete = false;
    }

    @Override
    protected void queueInternal() throws LeSelectException {
        // Runs before queue so the execution context already exists when the scheduler receives
        // the plan.
        createExecutionContext();
        this.task = SourceQueryScheduler.getInstance().queue(this.plan, this.source);
    }

    @Override
    protected void cancelInternal() {
        // Both this node's context and the plan's own context are flagged, because nextInternal
        // tests the plan's context.
        queryContext.startCanceling();
        this.plan.getQueryContext().startCanceling();
        if (this.task != null) {
            this.task.setInterrupted();
            // The task is unregistered from the scheduler's timer and the reference is dropped.
            // Later next and close calls then skip the task checks.
            SourceQueryScheduler.getInstance().unRegisterFromTimer(this.task);
            this.task = null;
        }
        this.plan.cancel();
    }

    @Override
    protected void closeInternal() {
        if (this.task != null && !this.isTaskComplete) {
            this.isTaskComplete = this.task.isFinished();
        }
        // next and close share this object's lock, so the plan cannot be closed while a next call
        // on another thread is in progress.
        synchronized (this) {
            this.plan.close();
        }
    }

    @Override
    protected boolean nextInternal() throws LeSelectException {
        if (this.plan.queryContext.isCanceling()) {
            throw QueryEngineExceptionHelper.queryCanceled();
        }
        if (this.task != null && !this.isTaskComplete) {
            this.isTaskComplete = this.task.isFinished();
            // A source error of the task (in execute or on the first tuple) is raised here.
            if (this.task.getResult().getException() != null)
                throw this.task.getResult().getException();
        }
        // If canceling began after the check at the top, the node closes itself and reports the
        // end of data instead of throwing.
        if (!this.plan.queryContext.isCanceling()) {
            boolean next;
            synchronized (this) {
                next = this.plan.next();
            }
            return next;
        } else {
            close();
            return false;
        }
    }

    @Override
    protected void openInternal() throws LeSelectException {
    }

    @Override
    protected boolean doesConsumeMemory() {
        return false;
    }

    @Override
    public int getNodeType() {
        return NodeType.SCHEDULER;
    }

    @Override
    protected void toIndentedString(
            StringBuffer outBuffer,
            int indentation,
            boolean doIndent,
            boolean displayId) {
        toIndentedString(outBuffer, indentation, doIndent, "scheduler", displayId);
    }

    @Override
    public int toDotString(StringBuffer sb, int nodeCount) {
        return toDotString(sb, nodeCount, "scheduler");
    }

    //for easier access to the source
    public WrapperReference getWrapperReference() {
        return this.source.getWrapperReference();
    }

    private int toDotString(StringBuffer sb, int nodeCount, String name) {
        sb.append(nodeCount);
        sb.append(" [label=\"" + name + "\\n " + "\"");
        sb.append(
                ", color=black, style=filled, peripheries=2, fontname=Arial, fontcolor=white];\n");

        // The child is numbered nodeCount + 1 and returns the next free number, which this method
        // passes on. For example, starting from 5, the scheduler gets 5, the plan starts at 6, and
        // an edge 5 -> 6 is written.
        int afterChild = this.plan.toDotString(sb, nodeCount + 1);

        sb.append(nodeCount);
        sb.append(" -> ").append(nodeCount + 1).append(";\n");
        return afterChild;
    }

    private final void toIndentedString(
            StringBuffer outBuffer,
            int indentation,
            boolean doIndent,
            String name,
            boolean displayId) {

        int newIndentation = indentation + 2;
        StringBuffer indentStr = new StringBuffer();

        if (doIndent) {
            indentStr.append("\n");
            for (int indexSpaces = newIndentation; indexSpaces > 0; indexSpaces--) {
                indentStr.append(" ");
            }
        }

        String commaStr;
        if (doIndent) {
            commaStr = "," + indentStr.toString();
        } else {
            commaStr = ", ";
        }

        outBuffer.append(getOptreeName(name, displayId));
        outBuffer.append("(");
        outBuffer.append(indentStr);
        // The plan is printed nested inside the parentheses at the deeper indentation, followed by
        // the retained columns.
        this.plan.toIndentedString(outBuffer, newIndentation, doIndent, displayId);
        appendColumnsToRetain(outBuffer, commaStr);
        outBuffer.append(")");
    }

    public ExecutableNode getPlan() {
        return plan;
    }
}
