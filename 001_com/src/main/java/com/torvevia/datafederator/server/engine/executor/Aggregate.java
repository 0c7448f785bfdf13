package com.torvevia.datafederator.server.engine.executor;

import com.torvevia.datafederator.server.engine.AggregateFunction;
import com.torvevia.datafederator.server.engine.QueryEngineExceptionHelper;
import com.torvevia.datafederator.server.engine.QueryPlan;
import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.engine.executor.aggregates.AggregateFunctionFactory;
import com.torvevia.datafederator.server.engine.executor.buffer.BufferFileManagerImpl;
import com.torvevia.datafederator.server.engine.executor.buffer.TupleComparatorImpl;
import com.torvevia.datafederator.server.engine.executor.holders.ValueHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectInternalException;
import com.torvevia.datafederator.server.util.collate.Collation;
import com.torvevia.datafederator.server.util.collate.CollationFactory;
import com.sap.tracelog.TraceLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeSet;

/**
 * Aggregate node. <br>
 * Three modes:
 * <ul>
 * <li>only distinct
 * <li>only simple
 * <li>some distinct, some simple
 * </ul>
 * <ul>
 * <li>Only distinct:
 * <ul>
 * <li>one distinct aggregate: can be done in memory
 * <li>more than one: multi-step process (that's why aggregate isn't pipelined)
 * <ul>
 * <li>step 1 (read input, write retained columns in memory): fill buffer with input (or until memory limit reached), write to disk.
 * Allocate queries => increase memory size
 * <li>step 2 (compute distinct aggregates using memory): fill buffer with input, order by distinct column, calculate distinct
 * aggregates
 * <li>step 3 (compute distinct aggregates using spilled input): for each level, order tuples with the same distinct value group,
 * and compute the distinct aggregate on groups
 * </ul>
 * </ul>
 * <li>Only simple: plain 1-pass aggregation
 * <li>Some distinct, some simple: execute two stages (distinct and simple) and merge them
 * </ul>
 * <br>
 * Distinct memory implementation: various available memory pages to be efficiently used during each phase have be optimally
 * allocated between:
 * <ul>
 * <li>input wait queue, which can be circular (beginning again from the start when reaching the end, as all queues/runs are read
 * sequentially by one buffer each
 * <li>output queue, which should get at least one buffer and which is used as a circular buffer (as we write sequentially, and as
 * the output is the input of the next level)
 * <li>sort memory buffer: it's chosen to be equal the output queue (as it will get contents from the input queue and dump its
 * contents into the output queue)
 * </ul>
 * <br>
 * Distinct disk implementation: methods can be optimized for situations such as:
 * <ul>
 * <li>no distinct column: everything is in memory, only regular cost
 * <li>distinct column members are always in different runs on disk: no merge is required within a run (cost: n1*log n2)
 * <li>only one distinct column: no merge phase is required, just group and calculate the aggregate (cost: n1)
 * </ul>
 *
 */
public class Aggregate extends ExecutableMemoryConsumerNode {

    //
    // Attributes
    //

    private final static int         STATE_INIT        = 0;

    private final static int         STATE_SINGLE_TUPLE = 1;

    private final static int         STATE_END         = 2;

    /** Current execution state: init, single tuple or end */
    private int                      state             = STATE_INIT;

    /**
     * Current state of variables
     */
    private ValueHolder[]            variables         = null;

    /**
     * all AllAggregate described by the the Aggregate node. To compute simple aggregates
     */
    private ExecutableAggregate[]    sAggregates       = null;

    // For distinct aggregates

    /**
     * All index on aggregate columns to be computed
     */
    private int[]                    distinctIndexes   = null;

    /**
     * All column collation to be computed
     */
    private Collation[]              distinctCollations = null;

    /**
     * All distinct AllAggregate described by the Aggregate node
     */
    private ExecutableAggregate[][]  dAggregates       = null;

    /** Each column in columnsIndex and columnsToRetain indexes columns of inputVariables */
    ExecutableNode                   inputPlanNode     = null;

    /** Input buffers for each distinct column aggregation */
    private RandomAccessBufferFile[] dMemBufferFiles   = null;

    /** Buffer file managers for each distinct column aggregation */
    private BufferFileManager[]      dbufferFileManagers = null;

    private ArrayList[]              dAggRuns          = null;

    private TupleAddress[][]         distinctMem       = null;

    /** For the distinct aggregate computation */
    private TreeSet                  distinctSet       = null;

    /** Number of pages for distinct aggregates computation */
    private int                      nbPages           = 0;

    /** Schema for distinct aggregate computation buffers */
    private Schema                   schema            = null;

    /** capacity for distinct aggregate computation buffers */
    private int                      pageCapacity      = 0;

    private int[]                    columnsIndex;

    private int[]                    aggregateFunctions;

    private boolean[]                distinctClauses;

    private Collation[]              aggregateCollations;

    private boolean                  freeResources     = true;

    //
    // Constructor
    //

    /**
     * Constructor AGG
     *
     * @param inputPlan
     *            input relation
     * @param columnsIndex
     *            array of column indexes to be aggregated
     * @param aggregateFunctions
     *            array of functions to apply to column columnsIndex
     * @param distinctClauses
     *            array of distinctClauses for column columnsIndex
     * @param aggregateCollations
     *            array of collations for column columnsIndex
     * @param columnsToRetain
     *            Array of column indexes to retain in output, assuming the order is order of the columns after aggregation, i.e.
     *            aggregated columns are listed first.
     * @throws LeSelectException
     */
    public Aggregate(int id, QueryPlan inputPlan, int[] columnsIndex, int[] aggregateFunctions,
            boolean[] distinctClauses, int[] conversionTypes, Collation[] aggregateCollations, int[] columnsToRetain,
            ServerQueryContext queryContext) throws LeSelectException {
        super(id, queryContext);

        this.columnsIndex = columnsIndex;
        this.aggregateFunctions = aggregateFunctions;
        this.distinctClauses = distinctClauses;
        this.aggregateCollations = aggregateCollations;

        inputPlanNode = (ExecutableNode) inputPlan;
        // columns to retain embedded in the aggregates
        setInputVariables(inputPlanNode);

        variables = new ValueHolder[columnsIndex.length];

        ArrayList simpleAggregates = new ArrayList();

        ArrayList dIndexesArray = new ArrayList();
        ArrayList dCollationsArray = new ArrayList();
        ArrayList distinctAggregates = new ArrayList();

        // Create different lists
        ExecutableAggregate agg = null;
        for (int i = 0; i < columnsIndex.length; i++) {

            // Create the aggregate
            agg = AggregateFunctionFactory.createAggregateFunction(aggregateFunctions[i], inputVariables[columnsIndex[i]],
                    aggregateCollations[i]);

            // Store its variable holder
            variables[i] = agg.getValueHolder();

            // Distinct aggregates on the same input column share one sort and spill pipeline. Only
            // the collation of the first such aggregate is kept for that column.
            if (distinctClauses[i]) {
                // Distinct aggregate:

                // A vector to store all collations
                // A vector of vector to store all aggregates
                // Check if index already exist (array dIndexesArray)
                Integer inputIndex = new Integer(columnsIndex[i]);
                Collation inputCollation = aggregateCollations[i];
                ArrayList aggIndexes = null;
                // indexOf relies on Integer.equals, so aggregates on the same column fall into the
                // same group even though a new Integer is created each time.
                int indexOfIndex = dIndexesArray.indexOf(inputIndex);
                if (indexOfIndex < 0) {
                    // index not found: create inputIndex and vector for aggregates
                    dIndexesArray.add(inputIndex);
                    dCollationsArray.add(inputCollation);
                    aggIndexes = new ArrayList();
                    distinctAggregates.add(aggIndexes);
                } else {
                    // index already exists: get corresponding vector
                    aggIndexes = (ArrayList) distinctAggregates.get(indexOfIndex);
                }

                // add aggregate to vector
                aggIndexes.add(agg);
            } else { // Simple aggregate:
                simpleAggregates.add(agg);
            }
        } // for

        // sAggregates is always non-null after construction, possibly with length 0.
        this.sAggregates = (ExecutableAggregate[]) simpleAggregates
                .toArray(new ExecutableAggregate[simpleAggregates.size()]);

        // Load vector in arrays
        this.distinctIndexes = new int[dIndexesArray.size()];
        this.distinctCollations = new Collation[dIndexesArray.size()];
        this.dAggregates = new ExecutableAggregate[distinctIndexes.length][];
        for (int i = 0; i < distinctIndexes.length; i++) {

            distinctIndexes[i] = ((Integer) dIndexesArray.get(i)).intValue();

            distinctCollations[i] = (Collation) dCollationsArray.get(i);

            ArrayList aggIndexes = (ArrayList) distinctAggregates.get(i);
            dAggregates[i] = (ExecutableAggregate[]) aggIndexes.toArray(new ExecutableAggregate[aggIndexes.size()]);
        }

        // help GC
        simpleAggregates = null;
        dIndexesArray = null;
        dCollationsArray = null;
        distinctAggregates = null;

        if (TraceLog.S.wouldTrace()) {
            TraceLog.S("simpleAggLength: " + sAggregates.length);
            TraceLog.S("distinctAggLength: " + dAggregates.length);
        }

        // Set output variables like they are a subset of input variables
        setOutputVariables(variables, columnsToRetain);

        // Set schema
        schema = new Schema(inputVariables, inputPlanNode.getOutputSizes(), distinctIndexes, queryContext);
    } // Aggregate

    //
    // Open methods
    //

    /**
     * Initialize iterator.
     * 
     * @throws LeSelectException
     */
    public void openInternal() throws LeSelectException {
        super.openInternal();

        state = STATE_INIT;
    } // openInternal

    //
    // Next methods
    //

    /**
     * Compute next row
     * 
     * @return true if a row was produced successfully, false if no more row is available.
     * @throws LeSelectException
     */
    public boolean nextInternal() throws LeSelectException {
        //
        // If next() has never been called: do initialize work.
        //
        if (state == STATE_INIT) {
            // An empty input skips aggregation entirely but still yields one output row, built
            // from the aggregates in their initial state.
            if (inputPlanNode.next()) {
                // Input plan is not empty
                initialize();
            } else {
                state = STATE_SINGLE_TUPLE;
                // Generate a group when all nulls
            }
        }

        //
        // Execute
        //
        if (state == STATE_SINGLE_TUPLE) {
            state = STATE_END;
            return true;
        } else if (state == STATE_END) {
            return false;
        } else { // Just in case
            return false;
        }
    } // next

    /**
     * Initialize new files etc ... Executed once before calling process
     * 
     * @throws LeSelectException
     */
    private void initialize() throws LeSelectException {

        // Allocate memory if required
        if (dAggregates.length > 0) {
            final long minMemory = getMinMemory();

            if (TraceLog.S.wouldTrace()) {
                TraceLog.S("schema size: " + schema.getTupleSize());
            }

            // Allocate memory
            register();
            // The memory is registered first and then grown if needed. On failure the node is
            // unregistered before throwing, so no capacity stays reserved.
            if (opManager.getMemoryCapacity() < minMemory) {
                // Try to increase-allocate more memory:
                long memorytToGet = minMemory - opManager.getMemoryCapacity();
                opManager.increaseMemoryCapacity(memorytToGet);
                if (opManager.getMemoryCapacity() < minMemory) {
                    final long maxMemCapacity = opManager.getMemoryCapacity();
                    unregister();
                    // Not enough memory: throw an exception
                    throw ExecutorExceptionHelper.insufficientMemory("Aggregate", maxMemCapacity, minMemory);
                }
            }
            nbPages = schema.getNumberOfRealPages(opManager.getMemoryCapacity());
            pageCapacity = opManager.getBufferCapacity();

            // Allocate memory for each distinct aggregate
            int dMemPages = (nbPages - 1) / distinctIndexes.length;
            if (TraceLog.S.wouldTrace()) {
                TraceLog.S("allocating " + dMemPages + " pages for each of " + distinctIndexes.length
                        + " distinct aggregate(s)");
            }

            // This is cleared here so that freeResources releases buffers from this point on,
            // including when a later step fails.
            freeResources = false;
            dMemBufferFiles = new RandomAccessBufferFile[distinctIndexes.length];
            dAggRuns = new ArrayList[distinctIndexes.length];
            distinctMem = new TupleAddress[distinctIndexes.length][];
            this.dbufferFileManagers = new BufferFileManager[distinctIndexes.length]; // TODO: test existing managers?
            for (int i = 0; i < dMemBufferFiles.length; i++) {
                Schema dSchema = new Schema(inputVariables, distinctIndexes[i], inputPlanNode.getOutputSizes(),
                        distinctIndexes[i], 1, queryContext);
                dbufferFileManagers[i] = new BufferFileManagerImpl(opManager, dMemPages + 1, dSchema);

                dMemBufferFiles[i] = (RandomAccessBufferFile) dbufferFileManagers[i]
                        .createSharedBufferFile(dMemPages);
                distinctMem[i] = new TupleAddress[dMemPages * pageCapacity];
            }
            computeDistinctAggregates();
        } else {
            computeSimpleAggregates();
        }
    } // initialize

    /**
     * Compute distinct aggregates
     * 
     * @throws LeSelectException
     */
    private void computeDistinctAggregates() throws LeSelectException {
        if (TraceLog.S.wouldTrace()) {
            TraceLog.S("begin to compute distinct (and simple) aggregates (and to save tuples)");
        }

        int[] totalTuplesFromMemory = new int[distinctIndexes.length];
        TupleAddress[] emptySpace = new TupleAddress[distinctIndexes.length]; // TODO maybe create it as a class member
        TreeSet[] treeSet = new TreeSet[distinctIndexes.length];
        for (int i = 0; i < distinctIndexes.length; i++) {
            treeSet[i] = new TreeSet(new TupleComparatorImpl(new int[] { 0 }, new Collation[] { distinctCollations[i] }));

        }

        // Loop
        do {
            // compute simple aggregates
            if (sAggregates != null) {
                for (int i = 0; i < sAggregates.length; i++) {
                    sAggregates[i].increment();
                }
            }
            // compute distinct aggregates
            for (int i = 0; i < distinctIndexes.length; i++) {

                // A null emptySpace means the previous slot was kept by the set, so a fresh slot
                // is taken from the memory buffer. A non-null emptySpace means the previous value
                // was a duplicate, and its slot is overwritten in place.
                if (emptySpace[i] == null) {
                    dMemBufferFiles[i].write(inputVariables, distinctIndexes[i], 1);
                    emptySpace[i] = dMemBufferFiles[i].getCurrentTupleAddress(distinctMem[i][totalTuplesFromMemory[i]]);
                } else {
                    dMemBufferFiles[i].write(emptySpace[i], inputVariables, distinctIndexes[i], 1);
                }
                // Use add return value rather than !contains:
                if (treeSet[i].add(emptySpace[i])) {
                    distinctMem[i][totalTuplesFromMemory[i]++] = emptySpace[i];
                    emptySpace[i] = null;
                }

                // If memory is full
                if (totalTuplesFromMemory[i] == dMemBufferFiles[i].getCapacity()) {
                    // Create disk buffers if not yet created (must happen only once)
                    if (dAggRuns[i] == null) {
                        dAggRuns[i] = new ArrayList();
                    }
                    RandomAccessBufferFile bf = (RandomAccessBufferFile) dbufferFileManagers[i].createSharedBufferFile(1);
                    dAggRuns[i].add(bf);

                    // Write in file
                    Iterator iterator = treeSet[i].iterator();
                    while (iterator.hasNext()) {
                        bf.write((TupleAddress) iterator.next());
                        if (bf.overflow()) {
                            bf.save();
                            bf.clear();
                        }
                    }
                    bf.save();
                    bf.close();
                    dbufferFileManagers[i].free(bf);

                    // Reset
                    dMemBufferFiles[i].clear();
                    totalTuplesFromMemory[i] = 0;
                    treeSet[i].clear();
                } // if memory full
            } // main distinct for
        } while (inputPlanNode.next()); // End of big loop

        // This branch spills any leftover in-memory values as the last run, so that phase 3 sees
        // all values through a single merge.
        for (int i = 0; i < distinctIndexes.length; i++) {
            // Because memory is reset as soon as it fills, totalTuplesFromMemory can be 0 here
            // even when runs exist. In that case the else branch iterates an empty set, and phase
            // 3 still processes the runs.
            if ((dAggRuns[i] != null) && (totalTuplesFromMemory[i] > 0)) {
                // Some data saved on disk and some in memory
                // => flush in disk

                // Saved tuples in internal memory when in disk memory case
                RandomAccessBufferFile bf = (RandomAccessBufferFile) dbufferFileManagers[i].createSharedBufferFile(1);
                dAggRuns[i].add(bf);

                Iterator iterator = treeSet[i].iterator();
                while (iterator.hasNext()) {
                    bf.write((TupleAddress) iterator.next());
                    if (bf.overflow()) {
                        bf.save();
                        bf.clear();
                    }
                }
                bf.save();
                bf.close();
                dbufferFileManagers[i].free(bf);

                // Reset
                dMemBufferFiles[i].clear();

                dMemBufferFiles[i].close();
                this.dbufferFileManagers[i].free(dMemBufferFiles[i]);
                totalTuplesFromMemory[i] = 0;
                dMemBufferFiles[i] = null;
                distinctMem[i] = null;
                treeSet[i] = null;
            } else {
                // All data is in memory:
                if (TraceLog.S.wouldTrace()) {
                    TraceLog.S("calculating in-memory distinct aggregate #" + i);
                }
                Iterator iterator = treeSet[i].iterator();
                while (iterator.hasNext()) {
                    TupleAddress ta = (TupleAddress) iterator.next();
                    for (int k = 0; k < dAggregates[i].length; k++) {
                        dAggregates[i][k].increment(ta);
                    }
                }

                dMemBufferFiles[i].close();
                this.dbufferFileManagers[i].free(dMemBufferFiles[i]);
                dMemBufferFiles[i] = null;
                distinctMem[i] = null;
                treeSet[i] = null;
            }
        } // end distinct for

        // Simple aggregate completion
        if (sAggregates != null) {
            for (int i = 0; i < sAggregates.length; i++) {
                sAggregates[i].finalStep();
            }
        }

        // Distinct aggregates completion
        for (int i = 0; i < distinctIndexes.length; i++) {
            // A non-null run list means at least one spill happened, so the aggregate is fed
            // through the disk merge instead of from memory.
            if (dAggRuns[i] != null) { // Disk-based distinct aggregate
                distinctSet = new TreeSet(new TupleComparatorImpl(new int[] { 0 },
                        new Collation[] { distinctCollations[i] }));
                dbufferFileManagers[i].setMaxPages(nbPages);
                // Phase 2 runs only when there are more runs than pages. Otherwise phase 3 merges
                // all the runs directly.
                if (dAggRuns[i].size() > nbPages) {
                    distinctPhase2(i);
                }
                distinctPhase3(i);
            }
            // else: all data is in memory and aggregate was "easily" calculated

            for (int k = 0; k < dAggregates[i].length; k++) {
                dAggregates[i][k].finalStep();
            }
        } // main for distinct IndexArray completion

        state = STATE_SINGLE_TUPLE;
    } // computeDistinctAggregates

    /**
     * Second phase of distinct aggregate method (if there are more than nbPages disk runs in phase 1)
     * 
     * @param index
     *            index of the distinct column for which this step is computed
     */
    private void distinctPhase2(int index) throws LeSelectException {
        ArrayList runs = dAggRuns[index];
        if (TraceLog.S.wouldTrace()) {
            TraceLog.S("distinct phase 2: merging from " + runs.size() + " runs, using " + nbPages + " pages");
        }
        // The loop stops once the number of runs fits the page budget, so phase 3 can open every
        // remaining run at once.
        while (runs.size() > nbPages) { // Current number of disk fragments

            if (TraceLog.S.wouldTrace()) {
                TraceLog.S("distinct phase 2: merging from " + runs.size() + " runs, using " + nbPages + " pages");
            }

            // Create outputRun
            RandomAccessBufferFile currentRun = (RandomAccessBufferFile) dbufferFileManagers[index]
                    .createSharedBufferFile(1);
            runs.add(currentRun);

            distinctSet.clear();

            // Fill distinctSet according to buffer size
            TupleAddress ta;
            RandomAccessBufferFile bufferFile;
            // Runs are merged nbPages - 1 at a time. The new output run is appended at the end of
            // the list, so it is merged again only after the older runs. For example, 10 runs with
            // nbPages = 4 give 10 - 3 + 1 = 8 runs after one pass, then 6, then 4.
            for (int i = 0; i < nbPages - 1; i++) { // nbPages-1 (1 page reserved for output file)
                // Open current run
                bufferFile = (RandomAccessBufferFile) runs.get(i);
                this.dbufferFileManagers[index].incrementPages(bufferFile);
                bufferFile.openRead();

                // Read first tuple
                bufferFile.load();

                // Add to Treeset distinctSet, skipping duplicates
                ta = null;
                // Duplicates of a value already held in the set are skipped, so each run
                // contributes at most one entry per distinct value. The set therefore holds no
                // more than one tuple per open run.
                do {
                    ta = readNextTuple(bufferFile, ta);
                } while ((ta != null) && (!distinctSet.add(ta)));
            }

            // Loop on main heap to add min value in current run
            TupleAddress min = null;
            // The set is ordered by the distinct column alone, so first() is the smallest value
            // across all open runs. Since duplicates are never inserted, each value reaches the
            // output run exactly once.
            while (!distinctSet.isEmpty()) {
                // Get Min
                min = (TupleAddress) distinctSet.first();

                // Delete from heap
                distinctSet.remove(min);

                // Get bufferFile containing the min value
                bufferFile = min.getBufferFile();

                // set value in output run
                currentRun.write(min);
                if (currentRun.overflow()) {
                    currentRun.save();
                    currentRun.clear();
                }

                // Add next tuple from runNumber in heap, skipping duplicates
                do {
                    min = readNextTuple(bufferFile, min);
                } while ((min != null) && (!distinctSet.add(min)));
            } // Merge completed on currentPage

            // Close current run
            currentRun.save();
            currentRun.close();
            this.dbufferFileManagers[index].free(currentRun);

            // Discard finished runs
            for (int i = 0; i < (nbPages - 1); i++) {
                BufferFile bf = (BufferFile) runs.remove(0);
                bf.close(); // to delete files
                this.dbufferFileManagers[index].free(bf);
                bf = null;
            }
        } // while not finished
    } // distinctPhase2

    /**
     * Third phase of distinct aggregate method
     * 
     * @param index
     *            index of the distinct column for which this step is computed
     */
    private void distinctPhase3(int index) throws LeSelectException {

        ArrayList runs = dAggRuns[index];
        int noRuns = runs.size();
        if (TraceLog.S.wouldTrace()) {
            TraceLog.S("distinct phase 3: merging from " + noRuns + " runs");
        }

        // Init distinct set
        distinctSet.clear();

        // Fill distinct set with first tuple from each run

        TupleAddress ta;
        RandomAccessBufferFile bufferFile;
        // loop on all remaining runs
        for (int i = 0; i < noRuns; i++) {
            // Open current run
            bufferFile = (RandomAccessBufferFile) runs.get(i);
            this.dbufferFileManagers[index].incrementPages(bufferFile);
            bufferFile.openRead();

            // Read first tuple
            ta = null;
            bufferFile.load();

            // Add to Treeset distinctSet, skipping duplicates
            do {
                ta = readNextTuple(bufferFile, ta);
            } while ((ta != null) && !distinctSet.add(ta));
        }

        // Loop on main heap to add min value to current run
        TupleAddress min = null;
        // Each value that reaches the aggregates here is unique across all runs, because
        // duplicates are refused by the set on insertion.
        while (!distinctSet.isEmpty()) {
            // Get Min
            min = (TupleAddress) distinctSet.first();

            // Delete from heap
            distinctSet.remove(min);

            // Get bufferFile containing the min value
            bufferFile = min.getBufferFile();

            // set value in output run
            for (int k = 0; k < dAggregates[index].length; k++) {
                dAggregates[index][k].increment(min);
            }

            // Add next tuple from runNumber in heap, skipping duplicates
            do {
                min = readNextTuple(bufferFile, min);
            } while (min != null && (!distinctSet.add(min)));
        }

        // Merge completion
        for (int i = 0; i < noRuns; i++) {
            // Discard finished run
            BufferFile bf = (BufferFile) runs.remove(0);
            bf.close(); // delete file
            this.dbufferFileManagers[index].free(bf);
            bf = null;
        }

    } // distinctPhase3

    /**
     * Compute simple aggregates
     * 
     * @throws LeSelectException
     */
    private void computeSimpleAggregates() throws LeSelectException {

        if (TraceLog.S.wouldTrace()) {
            TraceLog.S("begin to compute simple aggregates");
        }

        // Loop
        do {
            for (int i = 0; i < sAggregates.length; i++) {
                sAggregates[i].increment();
            }
        } while (inputPlanNode.next()); // End of big loop

        for (int i = 0; i < sAggregates.length; i++) {
            sAggregates[i].finalStep();
        }

        state = STATE_SINGLE_TUPLE;
    } // computeSimpleAggregates

    /**
     * Returns the next tuple of the run, or null once the run is exhausted. When the loaded page
     * has no further tuple, the next page is loaded and its first tuple taken; a page that loads
     * but is empty also ends the run.
     */
    private TupleAddress readNextTuple(RandomAccessBufferFile bufferFile, TupleAddress ta) throws LeSelectException {
        TupleAddress result = null;
        // The caller's TupleAddress is passed through to getCurrentTupleAddress as a holder to
        // fill, so do not keep a reference to it across calls.
        if (!bufferFile.forward()) {
            // Cancellation is checked only at page boundaries, so a long merge can be stopped
            // without testing on every tuple.
            if (queryContext.isCanceling()) {
                throw QueryEngineExceptionHelper.queryCanceled();
            }
            if (bufferFile.load()) {
                if (bufferFile.forward() && !bufferFile.underflow()) {
                    result = bufferFile.getCurrentTupleAddress(ta);
                }
            }
        } else {
            result = bufferFile.getCurrentTupleAddress(ta);
        }
        return result;
    }

    //
    // Free methods
    //

    private void freeResources() {
        // The flag is true when nothing is allocated or everything has already been freed, which
        // makes repeated close calls harmless.
        if (freeResources) {
            return;
        }
        // Exceptions raised while freeing buffers are only logged, so that unregister and the
        // field resets below still take place.
        try {
            for (int i = 0; i < distinctIndexes.length; i++) {
                if ((this.dMemBufferFiles != null) && (this.dMemBufferFiles[i] != null)) {
                    this.dMemBufferFiles[i].freeResources();
                }

                if (this.dAggRuns != null) {
                    if (this.dAggRuns[i] != null) {
                        while (this.dAggRuns[i].size() > 0) {
                            RandomAccessBufferFile bf = (RandomAccessBufferFile) this.dAggRuns[i].remove(0);
                            bf.freeResources();
                            this.dbufferFileManagers[i].free(bf);
                        }

                    }
                }
                dbufferFileManagers[i] = null;
            } // for distinct index
        } catch (Exception e) {
            TraceLog.Warning(e, "Freeing buffers");
        }
        unregister();
        distinctMem = null;
        distinctSet = null;
        dAggRuns = null;
        dMemBufferFiles = null;
        freeResources = true;

    } // freeResources

    /**
     * reset Aggregate so it can be re-open.
     */
    private void reset() {

        state = STATE_INIT;

        this.dMemBufferFiles = null;
        distinctMem = null;
        distinctSet = null;

        dAggRuns = null;
        this.dMemBufferFiles = null;
        nbPages = 0;
        pageCapacity = 0;
        freeResources = true;

        // reset aggregates
        for (int i = 0; i < sAggregates.length; i++) {
            sAggregates[i].init();
        }

        for (int i = 0; i < dAggregates.length; i++) {
            for (int j = 0; j < dAggregates[i].length; j++) {
                dAggregates[i][j].init();
            }
        }

    } // reset

    //
    // Close methods
    //

    /**
     * Close iterator.
     */
    public void closeInternal() {
        // The input is closed before buffers are freed and state is reset, so the node can be
        // reopened from STATE_INIT.
        inputPlanNode.close();
        freeResources();
        reset();
    } // closeInternal

    //
    // Cancel methods
    //

    /**
     * Cancel iterator.
     */
    public void cancelInternal() {
        inputPlanNode.cancel();
    } // cancelInternal

    //
    // Display methods
    //

    /**
     * get sizes of output elements.
     * @return an integer array containing for each column the maximum size in characters.
     * @throws LeSelectException
     */
    public int[] getOutputSizes() throws LeSelectException {
        // Cache result
        if (outputSizes != null) {
            return outputSizes;
        }

        // Check preconditions
        if (inputPlanNode == null) {
            throw new LeSelectInternalException("Internal error: input plans not set");
        }

        // Init result
        outputSizes = new int[columnsIndex.length];
        int[] inputSizes = inputPlanNode.getOutputSizes();
        int[] inputScales = inputPlanNode.getOutputScales();
        for (int i = 0; i < columnsIndex.length; i++) {
            outputSizes[i] = AggregateFunction.getResultSize(aggregateFunctions[i],
                    inputPlanNode.getOutputType(columnsIndex[i]), inputSizes[columnsIndex[i]],
                    inputScales[columnsIndex[i]]);
        }

        // Columns to retain
        outputSizes = Node.retainColumns(outputSizes, getColumnsToRetain());

        // Trace
        if (TraceLog.S.wouldTrace()) {
            logSize(getClass().getName(), getOutputTypes(), outputSizes);
        }

        return outputSizes;

    } // getOutputSizes

    /**
     * get scale of output elements.
     * @return an integer array containing for each column the maximum scale in characters.
     * @throws LeSelectException
     */
    public int[] getOutputScales() throws LeSelectException {
        // Cache result
        if (this.outputScales != null) {
            return this.outputScales;
        }

        // Check preconditions
        if (inputPlanNode == null) {
            throw new LeSelectInternalException("Internal error: input plans not set");
        }

        // Init result
        this.outputScales = new int[columnsIndex.length];
        int[] inputSizes = inputPlanNode.getOutputSizes();
        int[] inputScales = inputPlanNode.getOutputScales();
        for (int i = 0; i < columnsIndex.length; i++) {
            outputScales[i] = AggregateFunction.getResultScale(aggregateFunctions[i],
                    inputPlanNode.getOutputType(columnsIndex[i]), inputSizes[columnsIndex[i]],
                    inputScales[columnsIndex[i]]);
        }

        // Columns to retain
        outputScales = Node.retainColumns(outputScales, getColumnsToRetain());

        // Trace
        if (TraceLog.S.wouldTrace()) {
            logScale(getClass().getName(), getOutputTypes(), outputScales);
        }

        return outputScales;

    } // getOutputScales

    //
    // toString methods
    //

    protected void toIndentedString(StringBuffer outBuffer, int indentation, boolean doIndent, boolean displayId) {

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

        outBuffer.append(getOptreeName("agg", displayId));
        outBuffer.append("(");
        outBuffer.append(indentStr);
        inputPlanNode.toIndentedString(outBuffer, newIndentation, doIndent, displayId);
        outBuffer.append(commaStr);
        outBuffer.append("{");
        for (int i = 0; i < columnsIndex.length; i++) {
            if (i > 0) {
                outBuffer.append(", ");
            }
            outBuffer.append(AggregateFunction.getName(aggregateFunctions[i]));
            outBuffer.append("(");
            if (distinctClauses[i]) {
                outBuffer.append("distinct ");
            } else {
                outBuffer.append("all ");
            }
            outBuffer.append("c" + columnsIndex[i]);
            outBuffer.append(")");
            CollationFactory.printCollationParameter(outBuffer, this.aggregateCollations[i]);
        }
        outBuffer.append("}");
        appendColumnsToRetain(outBuffer, commaStr);
        outBuffer.append(")");
    }

    public int toDotString(StringBuffer sb, int nodeCount) {
        sb.append(nodeCount + " [label=\"Agg\\n");

        sb.append("{");
        for (int i = 0; i < columnsIndex.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(AggregateFunction.getName(aggregateFunctions[i]));
            sb.append("(");
            if (distinctClauses[i]) {
                sb.append("distinct ");
            } else {
                sb.append("all ");
            }
            sb.append("c" + columnsIndex[i]);
            sb.append(")");
        }
        sb.append("}");

        sb.append("\",  shape=box, style=filled,  peripheries=2,  color=gray,  fontcolor=black, fontname=Arial];\n");
        int afterChild = inputPlanNode.toDotString(sb, nodeCount + 1);
        sb.append(nodeCount + " -> " + (nodeCount + 1) + ";\n");
        return afterChild;
    }

    protected boolean doesConsumeMemory() {
        // Distinct aggregation buffers its input, so the node consumes memory itself. Otherwise it
        // reports whatever its input reports.
        if (distinctIndexes.length != 0) {
            return true;
        }

        return inputPlanNode.doesConsumeMemory();
    }

    public long getMinMemory() throws LeSelectException {
        if (dAggregates.length == 0) {
            return 0;
        }

        // A page for sorting plus one buffer for each distinct column, and one buffer for each run.
        // That's optimistic, as we need one buffer per operator.
        return schema.getMemorySize(1 + 2 * distinctIndexes.length);
    }

    @Override
    public boolean isMemoryConsumerNode() {
        return dAggregates.length != 0;
    }

    @Override
    public int getNodeType() {
        return NodeType.AGGREGATE;
    }

} // Aggregate
