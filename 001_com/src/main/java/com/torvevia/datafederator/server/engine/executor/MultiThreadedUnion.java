package com.torvevia.datafederator.server.engine.executor;

import com.torvevia.datafederator.server.engine.QueryPlan;
import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.engine.executor.holders.ValueHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.sap.tracelog.Context;
import com.sap.tracelog.Scope;
import com.sap.tracelog.TraceLog;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A Union All that reads its inputs in parallel: one reader thread per input opens it and copies
 * its tuples into a queue shared by all readers. Tuples are returned in the order they arrive.
 * The holders, sizes, scales and printing are those of the sequential union.
 */
public class MultiThreadedUnion extends SequentialUnion {

    private static final String THREAD_DESC = "Reads one input of a union in a separate thread";

    /**
     * Every reader thread gets this same name.
     */
    private static final String THREAD_NAME = MultiThreadedUnion.class.toString();

    /** Number of tuples that can wait in the queue */
    private static final int QUEUE_SIZE = 100;

    /** Put in the queue by a reader after its last tuple */
    private static final Object END = new Object();

    /** Tuples (ValueHolder[]), errors (Throwable) and END markers from the readers */
    private BlockingQueue<Object> queue;

    /** One reader per input */
    private Reader[] readers;

    /** Number of readers whose END was taken */
    private int endedReaders;

    /** Set when the union is closed: the readers stop */
    private volatile boolean closed;

    MultiThreadedUnion(int zeroBasedNodeNumber, QueryPlan[] inputNodes, int[] outputTypes,
            int[] columnsToRetain, ServerQueryContext context) throws LeSelectException {
        super(zeroBasedNodeNumber, inputNodes, outputTypes, columnsToRetain, context);
    }

    /**
     * Starts one reader thread per input.
     */
    @Override
    public void openInternal() throws LeSelectException {
        // Reset, so a closed union can be opened again.
        closed = false;
        endedReaders = 0;
        queue = new ArrayBlockingQueue<Object>(QUEUE_SIZE);
        readers = new Reader[inputNodes.length];
        // All readers are built before any starts, so no thread runs if building one fails.
        for (int i = 0; i < readers.length; i++) {
            readers[i] = new Reader(i);
        }
        for (int i = 0; i < readers.length; i++) {
            readers[i].start();
        }
    }

    /**
     * Takes the next tuple of any input; an error of a reader is thrown here.
     */
    @Override
    public boolean nextInternal() throws LeSelectException {
        // Each reader puts exactly one END, after any error, so the loop ends once all inputs are
        // done.
        while (endedReaders < readers.length) {
            Object item;
            try {
                item = queue.take();
            } catch (InterruptedException e) {
                TraceLog.Warning(e, "Interrupt:");
                // An interrupt ends the iteration as if no tuples were left.
                return false;
            }
            if (item == END) {
                endedReaders++;
            } else if (item instanceof LeSelectException) {
                throw (LeSelectException) item;
            } else if (item instanceof RuntimeException) {
                throw (RuntimeException) item;
            } else if (item instanceof Error) {
                throw (Error) item;
            } else {
                ValueHolder[] tuple = (ValueHolder[]) item;
                // Each tuple is a fresh array from a reader, copied into the shared output
                // holders.
                for (int i = 0; i < outputVar.length; i++) {
                    outputVar[i].setFrom(tuple[i]);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Stops the readers and waits for them, so that the inputs are closed after no reader uses them.
     */
    @Override
    public void closeInternal() {
        // Set first: readers stop fetching, and a reader waiting in put gives up within 100 ms.
        closed = true;
        if (readers == null) {
            return;
        }
        for (int i = 0; i < readers.length; i++) {
            // Cleared before each join, because readers keep putting until they see closed.
            // Emptying the queue lets a pending offer finish at once.
            queue.clear();
            try {
                readers[i].join();
            } catch (InterruptedException e) {
                TraceLog.Warning(e, "Interrupt:");
            }
        }
        // Cleared, so a second close returns early.
        readers = null;
        queue = null;
    }

    @Override
    public int getNodeType() {
        return NodeType.MULTI_THREAD_UNION;
    }

    /**
     * Reads one input: opens it, then copies each of its tuples into the queue.
     */
    private class Reader extends Thread {

        /** Index of the input */
        private final int operand;

        private final Context.AsyncStepSpec tracelogAsyncStepSpec;

        Reader(int operand) {
            super(THREAD_NAME);
            this.operand = operand;
            tracelogAsyncStepSpec = Context.Updater.get().makeAsyncStepSpec();
        }

        @Override
        public void run() {
            Scope.Scoper scoper = null;
            try {
                scoper = TraceLog.S.asyncStep(tracelogAsyncStepSpec, ExecutorExceptionHelper.COMPONENT.toString(),
                        THREAD_NAME).scope(THREAD_DESC);
                ExecutableNode input = inputNodes[operand];
                input.open();
                // the input's output holders are inputVariables[operand * width ...]
                int offset = operand * outputVar.length;
                while (!closed && input.next()) {
                    // New holders per tuple, since the input reuses its own holders at the next
                    // row.
                    ValueHolder[] tuple = new ValueHolder[outputVar.length];
                    for (int i = 0; i < tuple.length; i++) {
                        tuple[i] = ValueHolder.createValueHolder(inputVariables[offset + i].getType());
                        tuple[i].setFrom(inputVariables[offset + i]);
                    }
                    put(tuple);
                }
            } catch (Throwable e) {
                put(e);
            } finally {
                // Always put, even after an error, so the consumer's END count reaches the number
                // of readers.
                put(END);
                if (scoper != null) {
                    scoper.close();
                }
            }
        }

        /**
         * Waits for room in the queue, unless the union is closed.
         */
        private void put(Object item) {
            try {
                // offer with a timeout rather than put, so closed is checked every 100 ms. Once
                // the union is closed, the item is dropped.
                while (!closed && !queue.offer(item, 100, TimeUnit.MILLISECONDS)) {
                    // wait for the consumer
                }
            } catch (InterruptedException e) {
                TraceLog.Warning(e, "Interrupt:");
            }
        }
    }
}
