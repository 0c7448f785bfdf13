/*
 * Joins a left and a right input on equal keys by hashing the left side into a prime number of
 * partitions and probing it with right tuples. nextInternal drives a state machine, and every
 * phase change goes through nextState. If no left partition spilled to disk, each right tuple is
 * matched at once through a lazily built secondary hash table, so output follows the right input's
 * order, with null left columns for unmatched rows when outer output is on. Otherwise the left
 * partitions are packed into groups and joined rows go to run files. The first group is probed
 * while later groups' right tuples are stored aside, later groups are reloaded and probed, and
 * single-partition oversized groups are sorted and merge-joined. All runs are finally merged by
 * the order columns, with page budgets moved between the left, right and result pools of the
 * shared memory manager at each step.
 */
package com.torvevia.datafederator.server.engine.executor;

import com.torvevia.datafederator.server.engine.QueryEngineExceptionHelper;
import com.torvevia.datafederator.server.engine.QueryPlan;
import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.engine.executor.buffer.BufferFileManagerImpl;
import com.torvevia.datafederator.server.engine.executor.buffer.MemoryUtil;
import com.torvevia.datafederator.server.engine.executor.holders.ValueHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.util.collate.Collation;
import com.torvevia.datafederator.server.util.collate.CollationFactory;
import com.sap.tracelog.TraceLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Extends the memory-consuming executor node, so initialize registers with the memory manager
 * (opManager) and freeResources or an insufficient-memory failure unregisters again. The inherited
 * inputVariables hold the left columns followed by the right columns, and every hashing and
 * partition write reads from that one array.
 */
public class HashJoinOrderPreserving extends ExecutableMemoryConsumerNode {

    /**
     * Index into the per-side arrays (inputNodes, keysIndex, offsets, lengths, schemas,
     * fileManagers, partitions); RESULT is used only for schemas and fileManagers, since
     * partitions has just two rows.
     */
    private static final int LEFT = 0;

    private static final int RIGHT = 1;

    private static final int RESULT = 2;

    /**
     * Current phase; -1 is the initial state, in which the inputs are first read and the left
     * partitions built, and reset puts it back to -1.
     */
    private int state = -1;

    /**
     * Set right after makeLeftPartitions; nextState then chooses streaming or partitioned
     * processing depending on whether partitions[RIGHT] was created.
     */
    private static final int STATE_LEFT_PARTITION_DONE = 1;

    /**
     * Used only when the right input is a StoreNode: its current tuple was already fetched in the
     * initial state and must be probed before the right input is advanced again.
     */
    private static final int STATE_PROBE_RETRIEVED_RIGHT_TUPLE_ON_THE_FLY = 2;

    /**
     * Streaming probe against an all-in-memory left side: rows are returned as each right tuple is
     * matched, so they come out in right input order.
     */
    private static final int STATE_PROBING_RIGHT_ON_THE_FLY = 3;

    /**
     * Some left partitions are on disk: right tuples whose left entry is in the first group are
     * joined into a run, the others are stored in the right partition of their group.
     */
    private static final int STATE_MAKE_RIGHT_PARTITIONS = 4;

    /**
     * Reloads each remaining regular group of left partitions and probes it with that group's
     * stored right tuples.
     */
    private static final int STATE_LOAD_AND_PROBE = 5;

    /**
     * Handles groups made of one oversized left partition by sorting both sides on the join keys
     * and merge-joining them.
     */
    private static final int STATE_ORDER_MERGEJOIN_REORDER = 6;

    /**
     * Merges every collected run by the order columns and returns rows one per call.
     */
    private static final int STATE_RETRIEVE_FROM_RUNS = 7;

    /**
     * Only reached with an empty left input and outer output on: each right tuple is returned with
     * null left columns.
     */
    private static final int STATE_PRODUCE_OUTER = 8;

    /**
     * Terminal state; reaching it frees resources, and further calls keep returning false.
     */
    private static final int STATE_END = 10;

    // recommended number of Partitions
    private int recommendedNbPartitionsSecondary;

    /**
     * Upper bound from the execution parameters on the number of left hash entries; initialize
     * caps the hash size with it before rounding down to a prime.
     */
    private int maxNbPartitions;

    /**
     * Join key column positions per side, relative to that side's first column; toIndentedString
     * pairs the i-th left key with the i-th right key.
     */
    private int[][] keysIndex;

    /**
     * LEFT is the input that gets hashed and partitioned, RIGHT is the one streamed and probed
     * against it.
     */
    private ExecutableNode inputNodes[];

    /**
     * One holder per combined column, left columns first. Left holders are private copies filled
     * from hash tables or set null for outer rows, while right holders are the input holders
     * themselves, so reading a right tuple fills the right half of the output directly.
     */
    private ValueHolder outputVariables[];

    /**
     * Start of each side's columns in the combined row. Example: a left input with 3 columns and a
     * right input with 2 gives offsets {0, 3} and lengths {3, 2}.
     */
    private int offsets[];

    /**
     * Column count per side; lengths[LEFT] is also the shift between right-relative and combined
     * column positions.
     */
    private int lengths[];

    /**
     * When true, a right tuple without a left match is still output, with every left column set to
     * null; unmatched left tuples are never output.
     */
    private boolean produceRightOuter = false;

    // order by information
    private int[] orderIndex;

    /**
     * Per order column: true sorts ascending, false descending, as toIndentedString prints it.
     */
    private boolean orderOrder[];

    /**
     * Collation per order column, handed with orderIndex to the final order-by modules.
     */
    private Collation[] orderCollations;

    // join information
    private int[] conversionTypes;

    /**
     * One per join key. The same collations and conversionTypes are used when hashing and
     * comparing both sides, so equal keys from either side reach the same left hash entry.
     */
    private Collation[] collations;

    /**
     * Tuple layouts for LEFT, RIGHT and RESULT; every budget here converts between page counts and
     * memory sizes through them.
     */
    private Schema[] schemas;

    /**
     * Page pools for left partitions, right partitions and result runs. Only LEFT is created in
     * initialize; RIGHT and RESULT exist only once some left partition has spilled.
     */
    private BufferFileManager[] fileManagers;

    /**
     * partitions[LEFT] is indexed by hash entry; partitions[RIGHT] is indexed by group number and
     * stays null when every left partition fits in memory, which is what selects the streaming
     * path.
     */
    private BufferFile[][] partitions;

    /**
     * Runs from the first group, from load-and-probe and from the merge joins; merged at the end
     * by orderBy.
     */
    private List finalRuns = null;

    /**
     * Run currently receiving joined rows; created with one page and written to disk page by page
     * when full.
     */
    private BufferFile currentResultBuffer = null;

    /**
     * Number of regular groups besides the first; their group numbers follow the oversized ones,
     * from onDiskGroups to onDiskGroups + inMemGroups - 1.
     */
    private int inMemGroups = 0;

    /**
     * Number of groups made of a single left partition larger than a regular group; they take
     * group numbers 0 to onDiskGroups - 1 and are merge-joined.
     */
    private int onDiskGroups = 0;

    /**
     * Group of each left hash entry: IN_MEM_GROUP for the first group, NO_GROUP for an empty or
     * dropped entry, otherwise a group number of zero or more. Null when nothing spilled.
     */
    private int[] leftEntryGroup = null;

    /**
     * Both markers are negative, so a test "> IN_MEM_GROUP" selects exactly the real group
     * numbers.
     */
    private static final int IN_MEM_GROUP = -1;

    private static final int NO_GROUP = -2;

    /**
     * Size in pages of each non-empty left partition, used to pack partitions into groups; null
     * when nothing spilled.
     */
    private HashEntry[] leftEntries = null;

    // hash management
    private BufferHashTable[] secondaryHash;

    /**
     * Bucket count given to every secondary hash table.
     */
    private int nbPartitionsSecondaryHash;

    /**
     * Secondary table whose match list is being walked for the current right tuple; non-null means
     * goNext may still yield more left matches, null means the next right tuple must be read.
     */
    private BufferHashTable currentHashEntry;

    /**
     * Starts true so freeResources does nothing, not even unregister, when initialize never ran,
     * as with an empty left input; initialize sets it false.
     */
    private boolean resourcesFreed = true;

    /**
     * Smallest prime above the configured hash join partition count; the page count initialize
     * tries to secure for the smaller side.
     */
    private int recommendedNbPartitions;

    /**
     * Final merge module, created on entering STATE_RETRIEVE_FROM_RUNS.
     */
    private OrderByModule orderBy;

    /**
     * Builds holders, offsets and schemas only; no memory is reserved until the first nextInternal
     * call runs initialize. keysIndex1 and keysIndex2 are relative to each input, while
     * rOrderIndex is relative to the right input and gets shifted into the combined row.
     */
    HashJoinOrderPreserving(int id, QueryPlan leftPlan, QueryPlan rightPlan,
            boolean rightOJ, int[] keysIndex1, int[] keysIndex2,
            int[] rOrderIndex, boolean[] rOrderOrder, int[] conversionTypes,
            Collation[] collations, Collation[] rOrderCollations,
            int[] columnsToRetain, ServerQueryContext queryContext)
            throws LeSelectException {
        super(id, queryContext);

        this.inputNodes = new ExecutableNode[2];
        this.inputNodes[LEFT] = (ExecutableNode) leftPlan;
        this.inputNodes[RIGHT] = (ExecutableNode) rightPlan;

        this.keysIndex = new int[2][];
        this.keysIndex[LEFT] = keysIndex1;
        this.keysIndex[RIGHT] = keysIndex2;

        this.conversionTypes = conversionTypes;

        this.collations = collations;

        this.produceRightOuter = rightOJ;

        this.offsets = new int[2];
        this.lengths = new int[2];
        this.offsets[LEFT] = 0;
        this.lengths[LEFT] = this.inputNodes[LEFT].getOutputColumns();
        this.offsets[RIGHT] = this.lengths[LEFT];
        this.lengths[RIGHT] = this.inputNodes[RIGHT].getOutputColumns();

        // Concatenates both inputs' holders into the inherited inputVariables, which the loop
        // below and the schemas address by combined position.
        super.setInputVariables(new ExecutableNode[] { this.inputNodes[LEFT],
                this.inputNodes[RIGHT] });

        // create output variables out of input variables:
        // left side gets new holders since it is read from the hash tables,
        // right side keeps references to the original variables
        this.outputVariables = new ValueHolder[this.inputVariables.length];
        for (int i = 0; i < this.inputVariables.length; i++) {
            if (i < this.lengths[LEFT]) {
                this.outputVariables[i] = this.inputVariables[i].createHolder();
            } else {
                this.outputVariables[i] = this.inputVariables[i];
            }
        }
        // update Order by variables indexes
        this.orderIndex = new int[rOrderIndex.length];
        for (int i = 0; i < this.orderIndex.length; i++) {
            // Example: with 3 left columns, right order column 0 becomes combined column 3.
            this.orderIndex[i] = rOrderIndex[i] + this.lengths[LEFT];
        }
        this.orderOrder = rOrderOrder;
        this.orderCollations = rOrderCollations;

        // takes into account columnstoretain to remove some nodes from the
        // output
        super.setOutputVariables(this.outputVariables, columnsToRetain);

        // create internal schemas
        this.schemas = new Schema[3];
        // The left and right schemas are windows over the same inputVariables array, chosen by
        // offset and length.
        this.schemas[LEFT] = new Schema(super.inputVariables,
                this.offsets[LEFT], this.lengths[LEFT],
                this.inputNodes[LEFT].getOutputSizes(), queryContext);

        this.schemas[RIGHT] = new Schema(super.inputVariables,
                this.offsets[RIGHT], this.lengths[RIGHT],
                this.inputNodes[RIGHT].getOutputSizes(), queryContext);

        // create a schema for the result
        int[] outputSizes = new int[this.lengths[LEFT] + this.lengths[RIGHT]];
        // Result column sizes are the left sizes followed by the right sizes, in the order of
        // outputVariables.
        System.arraycopy(this.inputNodes[LEFT].getOutputSizes(), 0,
                outputSizes, 0, this.lengths[LEFT]);
        System.arraycopy(this.inputNodes[RIGHT].getOutputSizes(), 0,
                outputSizes, this.lengths[LEFT], this.lengths[RIGHT]);

        // The result schema spans every output holder, not only the retained columns, because runs
        // store whole combined rows.
        this.schemas[RESULT] = new Schema(this.outputVariables, 0,
                this.outputVariables.length, outputSizes, queryContext);
    }

    /**
     * Computes partition counts, registers with the memory manager, asks for more memory if
     * needed, checks the minimum, sizes the left hash table and creates the left pool. Called from
     * the initial state only after the left input has produced a first tuple.
     */
    private void initialize() throws LeSelectException {

        int hashPartitionMin = queryContext.getExecutionParameters()
                .getHashJoinNbPartitions();
        // Example: a configured count of 100 gives 101 as the recommended number of hash entries.
        this.recommendedNbPartitions = PrimeNumberGenerator
                .getFirstPrimeAfter(hashPartitionMin);
        this.maxNbPartitions = queryContext.getExecutionParameters()
                .getHashMaxPartitions();
        int bufferHashTableSizeMin = queryContext.getExecutionParameters()
                .getBufferHashTableSizeMin();
        // Default bucket count for each secondary hash table built over one left partition.
        this.recommendedNbPartitionsSecondary = PrimeNumberGenerator
                .getFirstPrimeAfter(bufferHashTableSizeMin);

        // register to memory manager
        this.register();

        if (TraceLog.S.wouldTrace()) {
            TraceLog.S("memory: "
                    + MemoryUtil.memorySizeToString(opManager
                            .getMemoryCapacity()));
        }

        // Three pages of each schema; compared with the capacity only after the capacity may have
        // been raised below.
        long minMemory = this.getMinMemory();

        if (TraceLog.S.wouldTrace()) {
            TraceLog.S("schema left size: "
                    + this.schemas[LEFT].getTupleSize());
            TraceLog.S("schema right size: "
                    + this.schemas[RIGHT].getTupleSize());
            TraceLog.S("schema result size: "
                    + this.schemas[RESULT].getTupleSize());
        }

        // One result page is held back from each side's page budget below.
        long reservedDefault = this.schemas[RESULT].getMemorySize(1);

        // left/right plan has at least the enough to get a page
        int dMaxLeftPages = this.schemas[LEFT]
                .getNumberOfRealPages(opManager.getMemoryCapacity()
                        - reservedDefault);
        int dMaxRightPages = this.schemas[RIGHT]
                .getNumberOfRealPages(opManager.getMemoryCapacity()
                        - reservedDefault);

        int minSide = -1;
        int minRealPages = -1;

        // The side that fits fewer pages is the one that limits the hash table size.
        if (dMaxLeftPages <= dMaxRightPages) {
            minSide = LEFT;
            minRealPages = dMaxLeftPages;
        } else {
            minSide = RIGHT;
            minRealPages = dMaxRightPages;
        }

        // Example: with 101 recommended entries and a smaller side that fits 60 pages, memory for
        // 41 pages of that side's schema is requested, and both page counts are then recomputed
        // from the new capacity.
        if (minRealPages < this.recommendedNbPartitions) {
            TraceLog.S("Side " + getSideString(minSide) + " has a max of "
                    + minRealPages
                    + ", while the recommended number of partitions is "
                    + this.recommendedNbPartitions + ", asking for more pages");
            long memoryToGet = this.schemas[minSide]
                    .getMemorySize(this.recommendedNbPartitions - minRealPages);
            opManager.increaseMemoryCapacity(memoryToGet);
            // recompute with the increased capacity
            dMaxLeftPages = this.schemas[LEFT]
                    .getNumberOfRealPages(opManager.getMemoryCapacity()
                            - reservedDefault);
            dMaxRightPages = this.schemas[RIGHT]
                    .getNumberOfRealPages(opManager.getMemoryCapacity()
                            - reservedDefault);
        }

        if (TraceLog.S.wouldTrace()) {
            TraceLog.S("left schema max pages: " + dMaxLeftPages);
            TraceLog.S("right schema max pages: " + dMaxRightPages);
        }
        // If the capacity still misses three pages per schema, the node unregisters itself before
        // throwing, because freeResources would skip unregister while resourcesFreed is still
        // true.
        if (opManager.getMemoryCapacity() < minMemory) {
            long maxMemCapacity = opManager.getMemoryCapacity();
            this.unregister();
            throw ExecutorExceptionHelper.insufficientMemory("Join",
                    maxMemCapacity, minMemory);
        }

        // choose the number of pages between dMaxLeft and dMaxRight
        // ============ IMPORTANT =====================
        // in this implementation, we use it to decide the number of hash
        // Entry on left side during "make left partitions"
        // we could think in the future that it is similar but
        // for each hash entry we could save multiple pages
        // we can think of that as *the number of partition on the right side*
        // if it is > nb of in memory left pages
        int hashSize = Math.min(dMaxLeftPages, dMaxRightPages);
        // choose the smallest prime number before this value
        hashSize = Math.min(hashSize, this.maxNbPartitions);
        // Example: 120 left pages, 90 right pages and a maximum of 1000 give 90, rounded down to
        // the prime 89 hash entries.
        hashSize = PrimeNumberGenerator.getFirstPrimeBefore(hashSize);

        // to avoid that the two hash tables have the same number of entries
        // change the size of the secondary hash table
        if (this.recommendedNbPartitionsSecondary == hashSize) {
            this.nbPartitionsSecondaryHash = PrimeNumberGenerator
                    .getFirstPrimeAfter(this.recommendedNbPartitionsSecondary);
        } else {
            this.nbPartitionsSecondaryHash = this.recommendedNbPartitionsSecondary;
        }

        // Only the left partition array is made here; the right one appears only if left
        // partitions spill.
        this.partitions = new BufferFile[2][];
        this.partitions[LEFT] = new BufferFile[hashSize];

        // update number of pages used by partitions
        this.fileManagers = new BufferFileManager[3];
        // The left pool may use every left page that fits beside the held-back result page;
        // makeLeftPartitions fills it.
        this.fileManagers[LEFT] = new BufferFileManagerImpl(opManager,
                dMaxLeftPages, this.schemas[LEFT]);

        // From here on freeResources has partitions and pools to release and must unregister.
        this.resourcesFreed = false;

        if (TraceLog.S.wouldTrace()) {
            TraceLog.S("[init] number of hash entries: "
                    + this.partitions[LEFT].length);
            TraceLog.S("[init] number of pages available for left side: "
                    + this.fileManagers[LEFT].getMaxPages());
            if (this.produceRightOuter) {
                TraceLog.S("Producing outer tuples");
            } else {
                TraceLog.S("Not producing outer tuples");
            }
        }
    }

    /**
     * Runs the state machine until a row is ready or the input is exhausted. A case either returns
     * with the row in outputVariables or breaks, and a break calls nextState to post-process the
     * finished phase and enter the next one. Returns false once the end state is reached.
     */
    public boolean nextInternal() throws LeSelectException {
        while (true) {
            switch (this.state) {
            // initial state
            case -1:
                // handle case of empty left plan: exit straight to end
                // state or produce outer if any it is left store
                // we need to call next on left plan
                if (this.inputNodes[RIGHT] instanceof StoreNode) {
                    // For a StoreNode right input the first right tuple is fetched before the left
                    // side is read; an empty right input then ends the join without reading or
                    // hashing the left side.
                    if (!this.inputNodes[RIGHT].next()) {
                        this.state = STATE_END;
                        return false;
                    }
                }
                // A non-empty left input is hashed completely here; its first tuple is already in
                // inputVariables from this next() call, which is why makeLeftPartitions loops
                // do-while.
                if (this.inputNodes[LEFT].next()) {
                    initialize();
                    makeLeftPartitions();
                    this.state = HashJoinOrderPreserving.STATE_LEFT_PARTITION_DONE;
                } else {
                    // Empty left input: nothing is registered; with outer output each right tuple
                    // becomes a null-left row, otherwise there is nothing to return.
                    if (this.produceRightOuter) {
                        this.state = STATE_PRODUCE_OUTER;
                        // The StoreNode tuple was fetched above, so it is returned without another
                        // next().
                        if (this.inputNodes[RIGHT] instanceof StoreNode) {
                            this.buildOuterOutputOnTheFly();
                            return true;
                        } else if (this.inputNodes[RIGHT].next()) {
                            this.buildOuterOutputOnTheFly();
                            return true;
                        } else {
                            this.state = STATE_END;
                            return false;
                        }
                    } else {
                        this.state = STATE_END;
                        return false;
                    }
                }
                break;
            case STATE_PROBE_RETRIEVED_RIGHT_TUPLE_ON_THE_FLY:
                // Probes the right tuple fetched in the initial state. Only codes 0 and 1 occur
                // here, since this state follows only when nothing spilled and leftEntryGroup is
                // null.
                int res = this.probeFirstMatchOnLeft();
                if (res == 0) {
                    // Switching to the streaming state lets the next call continue this tuple's
                    // remaining matches through probeSecondPlan.
                    this.state = HashJoinOrderPreserving.STATE_PROBING_RIGHT_ON_THE_FLY;
                    this.buildOutputOnTheFly();
                    return true;
                } else {
                    if (this.produceRightOuter) {
                        this.state = HashJoinOrderPreserving.STATE_PROBING_RIGHT_ON_THE_FLY;
                        this.buildOuterOutputOnTheFly();
                        return true;
                    }
                }
                // No match and no outer output: nextState moves on to streaming without returning
                // a row.
                break;
            case STATE_PROBING_RIGHT_ON_THE_FLY:
                // probeSecondPlan returns false only when the right input is exhausted; nextState
                // then releases the left side and ends.
                if (this.probeSecondPlan()) {
                    return true;
                }
                break;
            case STATE_MAKE_RIGHT_PARTITIONS:
                // when constructing the output, we first have to
                // produce all key joined tuples
                // while we write in runs, when we get the first run,
                // we need to then write the left outer join
                if (this.inputNodes[RIGHT] instanceof StoreNode) {
                    // The StoreNode tuple from the initial state is handled first; code 2 means it
                    // was stored in its group's right partition and produces nothing now. A match
                    // leaves currentHashEntry set, so the loop below writes its remaining matches
                    // before reading further right tuples.
                    int resFMatch = this.probeFirstMatchOnLeft();
                    // we got next binded tuple
                    if (resFMatch == 0) {
                        this.buildOutputOnTheFly();
                        writeToRunFromOutputVars();
                    } else if (resFMatch == 1 && this.produceRightOuter) {
                        this.setNullLeft();
                        writeToRunFromOutputVars();
                    }
                }
                // Rows are written to the current run instead of being returned, so they can later
                // be merged by the order columns with rows from the other groups.
                while (this.probeSecondPlan()) {
                    // write to runs
                    writeToRunFromOutputVars();
                }
                break;
            case STATE_LOAD_AND_PROBE:
                // Processes every regular group in one call, then leaves through nextState.
                this.loadAndProbe();
                break;
            case STATE_ORDER_MERGEJOIN_REORDER:
                // Sorts and merge-joins every oversized group in one call.
                this.orderMergeJoinReorder();
                break;
            case STATE_RETRIEVE_FROM_RUNS:
                // The order-by module fills outputVariables with the next row of the merged runs.
                if (this.orderBy.next(this.outputVariables)) {
                    return true;
                } else {
                    this.state = HashJoinOrderPreserving.STATE_END;
                }
                break;
            case HashJoinOrderPreserving.STATE_PRODUCE_OUTER:
                // Each right tuple gives one row with every left column null; this case returns on
                // both branches and never reaches nextState.
                if (this.inputNodes[RIGHT].next()) {
                    this.buildOuterOutputOnTheFly();
                    return true;
                } else {
                    this.state = STATE_END;
                    return false;
                }
            // Any call after the end frees resources again, which has no effect once
            // resourcesFreed is true.
            case HashJoinOrderPreserving.STATE_END:
            default:
                freeResources();
                return false;
            }
            // execute handlers here
            this.nextState();
        }
    }

    /**
     * Runs the post-processing of the finished state, switches state, then runs the pre-processing
     * of the new state. postProcessing switches on this.state, so it has to run before the state
     * changes.
     */
    private void nextState() throws LeSelectException {

        // handle post processing
        if (TraceLog.S.wouldTrace()) {
            TraceLog.S("Post-Processing " + getStateString());
        }
        this.postProcessing();

        switch (this.state) {
        case HashJoinOrderPreserving.STATE_LEFT_PARTITION_DONE:
            // partitions[RIGHT] is created only when some left partition spilled, so null means
            // the whole left side is in memory and right tuples can be answered directly.
            if (this.partitions[RIGHT] == null) {
                if (this.inputNodes[RIGHT] instanceof StoreNode) {
                    // A StoreNode right input still holds an unprobed tuple from the initial
                    // state.
                    this.state = HashJoinOrderPreserving.STATE_PROBE_RETRIEVED_RIGHT_TUPLE_ON_THE_FLY;
                } else {
                    this.state = HashJoinOrderPreserving.STATE_PROBING_RIGHT_ON_THE_FLY;
                }
            } else {
                this.state = HashJoinOrderPreserving.STATE_MAKE_RIGHT_PARTITIONS;
            }
            break;
        case HashJoinOrderPreserving.STATE_PROBE_RETRIEVED_RIGHT_TUPLE_ON_THE_FLY:
            this.state = HashJoinOrderPreserving.STATE_PROBING_RIGHT_ON_THE_FLY;
            break;
        case HashJoinOrderPreserving.STATE_PROBING_RIGHT_ON_THE_FLY:
            this.state = HashJoinOrderPreserving.STATE_END;
            break;
        case HashJoinOrderPreserving.STATE_MAKE_RIGHT_PARTITIONS:
            // Regular groups beyond the first go through load-and-probe; without any, the
            // oversized groups, if any, are merge-joined directly.
            if (this.inMemGroups > 0) {
                this.state = HashJoinOrderPreserving.STATE_LOAD_AND_PROBE;
            } else {
                this.state = HashJoinOrderPreserving.STATE_ORDER_MERGEJOIN_REORDER;
            }
            break;
        case HashJoinOrderPreserving.STATE_LOAD_AND_PROBE:
            // The merge-join phase is skipped when no oversized group exists.
            if (this.onDiskGroups > 0) {
                this.state = HashJoinOrderPreserving.STATE_ORDER_MERGEJOIN_REORDER;
            } else {
                this.state = HashJoinOrderPreserving.STATE_RETRIEVE_FROM_RUNS;
            }
            break;
        case HashJoinOrderPreserving.STATE_ORDER_MERGEJOIN_REORDER:
            this.state = HashJoinOrderPreserving.STATE_RETRIEVE_FROM_RUNS;
            break;
        }
        if (TraceLog.S.wouldTrace()) {
            TraceLog.S("Pre-Processing " + getStateString());
        }
        this.preProcessing();
    }

    /**
     * Releases what the finished state leaves behind and adjusts page budgets for the next state;
     * it reads the state before nextState changes it.
     */
    private void postProcessing() throws LeSelectException {

        BufferFile bFile;
        switch (this.state) {

        case HashJoinOrderPreserving.STATE_LEFT_PARTITION_DONE:
            this.postProcessingMakeLeftPartitions();
            break;

        case HashJoinOrderPreserving.STATE_PROBING_RIGHT_ON_THE_FLY:
            // we just finish probing the right plan
            // in case there were probes on the right plan, left plan will
            // produce
            for (int i = 0; i < this.partitions[LEFT].length; i++) {
                // Streaming is over, so every left partition and its secondary hash table can go.
                this.cleanUpPartition(LEFT, i);
                this.secondaryHash[i] = null;
            }
            this.secondaryHash = null;
            break;

        case HashJoinOrderPreserving.STATE_MAKE_RIGHT_PARTITIONS:

            // add the current non empty result buffer to the runs list
            if (this.currentResultBuffer.size()
                    + this.currentResultBuffer.savedSize() > 0) {
                // A first run is kept only if it holds rows in memory or on disk; freeAndSave
                // writes out and releases its single page before it is closed.
                this.fileManagers[RESULT].freeAndSave(this.currentResultBuffer,
                        1);
                // the current buffer is now on disk
                this.currentResultBuffer.close();
                // add it to the finalRuns
                this.finalRuns.add(this.currentResultBuffer);
                if (TraceLog.S.wouldTrace()) {
                    TraceLog.S("Adding first run of size: "
                            + this.currentResultBuffer.savedSize());
                }
            } else {
                // the currentResult buffer is empty, close it and free the in
                // memory
                // pages
                this.currentResultBuffer.close();
                this.fileManagers[RESULT].free(this.currentResultBuffer);
                if (TraceLog.S.wouldTrace()) {
                    TraceLog
                            .S("No tuples were produced for the first  in-mem group");
                }
            }

            // free left resources
            for (int i = 0; i < this.partitions[LEFT].length; i++) {
                // The first group was joined during right partitioning, so its left partitions and
                // hash tables are no longer needed.
                if (this.leftEntryGroup[i] == IN_MEM_GROUP) {
                    if (TraceLog.S.wouldTrace()) {
                        TraceLog.S("clean up left partition #" + i);
                    }
                    this.secondaryHash[i] = null;
                    this.cleanUpPartition(LEFT, i);
                }
            }

            // One right partition per group; a slot is null when no right tuple reached that
            // group, since installTuple creates partitions on first write.
            int noEntries = this.partitions[RIGHT].length;
            // right side hash structure (unordered list of pages)
            for (int i = 0; i < noEntries; i++) {
                bFile = this.partitions[RIGHT][i];
                // A group with no right tuples yields no rows, as unmatched left tuples are never
                // output. Its left partitions are dropped and marked NO_GROUP, so load-and-probe
                // and merge-join skip the group instead of reaching its null right partition.
                if (bFile == null) {
                    if (TraceLog.S.wouldTrace()) {
                        TraceLog.S("Right partition #" + i
                                + " is empty, clean left counterparts");
                    }
                    for (int j = 0; j < this.partitions[LEFT].length; j++) {
                        if (this.leftEntryGroup[j] == i) {
                            this.cleanUpPartition(LEFT, j);
                            this.leftEntryGroup[j] = NO_GROUP;
                        }
                    }
                    // right counterpart is empty, thus,
                    // nothing to probe it against
                } else {
                    // simply free in memory pages here
                    this.fileManagers[RIGHT].freeAndSave(bFile, bFile
                            .getUsedPagesCount());
                    // After its used pages were saved and released, the partition is closed; later
                    // phases read it back from disk.
                    bFile.close();
                    if (TraceLog.S.wouldTrace()) {
                        TraceLog.S("right entry #" + i
                                + " goes on disk, size: " + bFile.savedSize()
                                + ", nbPages: " + bFile.savedPagesCount());
                    }
                }
            }

            // Example: if 50 left pages fit beside one right and one result page and 30 left pages
            // are still allocated, the left pool asks for 20 pages back, enough for a full regular
            // group.
            int nbMemGroupLeft = this.schemas[LEFT]
                    .getNumberOfRealPages(this.opManager.getMemoryCapacity()
                            - this.schemas[RIGHT].getMemorySize(1)
                            - this.schemas[RESULT].getMemorySize(1));
            // Release some memories on the left side, since it will be not used
            // (only temporary) the LoadAndProbe state.
            this.fileManagers[LEFT]
                    .getBackNotUsedPages(nbMemGroupLeft
                            - this.fileManagers[LEFT].getAllocatedPagesCount());
            // To prepare next state, we release all not used pages of the right
            // file manager, and then get one page back
            this.fileManagers[RIGHT].freeNotUsedPages();
            // One right page is enough for load-and-probe, which reads one right partition at a
            // time through it.
            this.fileManagers[RIGHT].getBackNotUsedPages(1);

            break;
        case HashJoinOrderPreserving.STATE_RETRIEVE_FROM_RUNS:
            // destroy orderBy to free preallocated buffers.
            this.orderBy.close();
            this.orderBy = null;
            break;
        default:
            break;
        }
    }

    /**
     * Prepares the state just entered; only the final merge needs preparation.
     */
    private void preProcessing() throws LeSelectException {

        switch (this.state) {
        case HashJoinOrderPreserving.STATE_RETRIEVE_FROM_RUNS:
            // First free all pages , and give the correct amount of pages
            // depending on orderBy needs.
            for (int i = LEFT; i <= RIGHT; i++) {
                // Left and right data are fully joined at this point, so their pages go back and
                // the result pool may use the whole capacity.
                this.fileManagers[i].freeAllPages();
            }
            // Create the orderBy Module for the last part
            int maxOBPages = this.schemas[RESULT].getNumberOfRealPages(opManager
                    .getMemoryCapacity());
            this.fileManagers[RESULT].setMaxPages(maxOBPages);

            this.orderBy = new OrderByModule(this.queryContext,
                    this.fileManagers[RESULT], this.orderIndex,
                    this.orderOrder, this.orderCollations, maxOBPages);

            if (TraceLog.S.wouldTrace()) {
                TraceLog.S("There are " + this.finalRuns.size()
                        + " runs to merge");
            }

            // Both merge steps run on entering the state, before the first row is read through
            // next().
            this.orderBy.phase2(this.finalRuns);
            // prepare final file manager to work in phase 3
            this.orderBy.preparePhase3(this.finalRuns);
            break;
        default:
            break;
        }
    }

    /**
     * Decides whether the left side fits in memory. Each partition with data on disk is flushed
     * and closed, and each non-empty partition is recorded with its page count. If none spilled,
     * the group structures are dropped and streaming follows. Otherwise partitions are packed into
     * groups, the first group is loaded, and the right and result pools plus the first run are
     * created.
     */
    private void postProcessingMakeLeftPartitions() throws LeSelectException {
        int noEntries = this.partitions[LEFT].length;
        // left side hash structure (unordered list of pages)
        this.secondaryHash = new BufferHashTable[noEntries];
        this.leftEntryGroup = new int[noEntries];
        this.leftEntries = new HashEntry[noEntries];

        BufferFile bFile;
        int nbOnDisk = 0;
        for (int i = 0; i < noEntries; i++) {
            if (this.partitions[LEFT][i] == null) {
                // empty entry, part of no group
                this.leftEntryGroup[i] = NO_GROUP;

                // incorporate an entry for the left side
            } else {
                bFile = this.partitions[LEFT][i];
                // A positive savedSize means installTuple spilled this partition; its remaining
                // in-memory pages are flushed too, so its size is the saved page count.
                if (bFile.savedSize() > 0) {
                    nbOnDisk++;
                    // simply free in memory pages here
                    this.fileManagers[LEFT].freeAndSave(bFile, bFile
                            .getUsedPagesCount());
                    bFile.close();

                    this.leftEntries[i] = new HashEntry(i, bFile
                            .savedPagesCount());
                    if (TraceLog.S.wouldTrace()) {
                        TraceLog.S("entry #" + i + " goes on disk, size: "
                                + bFile.savedSize() + ", nbPages: "
                                + bFile.savedPagesCount());
                    }
                } else {
                    // In-memory partition: its size is the pages it holds now.
                    this.leftEntries[i] = new HashEntry(i, bFile
                            .getUsedPagesCount());
                    if (TraceLog.S.wouldTrace()) {
                        TraceLog.S("entry #" + i + " rest in memory, size: "
                                + bFile.size());
                    }
                }
            }
        }
        // if at least one entry from the left plan is on
        // disk, then compute groups
        if (nbOnDisk > 0) {
            TraceLog.S("There are " + nbOnDisk
                    + " on disk left entries, computing groups");
            // Budget of a regular group: the left pages that fit beside one right and one result
            // page, which is what load-and-probe uses.
            int nbMemGroupLeft = this.schemas[LEFT].getNumberOfRealPages(
                    this.opManager.getMemoryCapacity()
                            - this.schemas[RIGHT].getMemorySize(1)
                            - this.schemas[RESULT].getMemorySize(1));
            // An estimate of the group count is needed before groups exist, because the first
            // group's budget must leave one right page per group.
            int nbGroups = computeMaxNbOfGroups(nbMemGroupLeft);
            TraceLog.S("For a maximum " + nbMemGroupLeft
                    + " pages for a group, we can have a maximum of "
                    + nbGroups + " groups");

            // The first group shares memory with one right page per group during right
            // partitioning. Example: if 100 pages of each schema fit and 5 groups are estimated,
            // the first group gets 94 pages and regular groups 98.
            int maxFGroupLeft = this.schemas[LEFT].getNumberOfRealPages(this.opManager
                    .getMemoryCapacity()
                    - this.schemas[RIGHT].getMemorySize(nbGroups)
                    - this.schemas[RESULT].getMemorySize(1));
            TraceLog.S("Maximum pages for first group is " + maxFGroupLeft
                    + ", maximum pages for the other groups is "
                    + nbMemGroupLeft);

            computeGroups(maxFGroupLeft, nbMemGroupLeft);

            // The real group count replaces the estimate; it sizes the right pool and the right
            // partition array below.
            nbGroups = this.onDiskGroups + this.inMemGroups;
            if (TraceLog.S.wouldTrace()) {
                TraceLog.S("We have " + nbGroups + " groups("
                        + this.onDiskGroups + " on disk)");

                for (int i = 0; i < noEntries; i++) {
                    if (this.partitions[LEFT][i] != null) {
                        TraceLog.S("Partition #" + i + " is part of group #"
                                + this.leftEntryGroup[i]);
                    }
                }
                TraceLog.S("loading initial group partitions that are on disk");
            }

            // Caps the left pool at a regular group's size for the reloads that follow.
            this.fileManagers[LEFT].setMaxPages(nbMemGroupLeft);
            // Load first LEFT group.
            for (int i = 0; i < noEntries; i++) {
                // First-group partitions that spilled are read back into memory; those that never
                // left memory are rewound instead.
                if (this.leftEntryGroup[i] == IN_MEM_GROUP) {
                    if (this.partitions[LEFT][i].isOnDisk()) {
                        if (TraceLog.S.wouldTrace()) {
                            TraceLog.S("loading partition #" + i + " with "
                                    + this.partitions[LEFT][i].savedPagesCount()
                                    + " pages");
                        }
                        // load its content in memory
                        this.fileManagers[LEFT].incrementAndLoad(
                                this.partitions[LEFT][i],
                                this.partitions[LEFT][i].savedPagesCount());
                    } else {
                        // rewind
                        this.partitions[LEFT][i].rewind();
                    }
                }
            }

            this.finalRuns = new ArrayList();
            // Unused left pages go back before the other pools are made. The right pool gets one
            // page per group, so each right partition starts with one page and spills within the
            // pool when full, because acquireNewPages never grows it.
            this.fileManagers[LEFT].freeNotUsedPages();

            // we will divide group Left into groups, thus,
            // getting few pages is sufficient
            this.fileManagers[RIGHT] = new BufferFileManagerImpl(opManager,
                    nbGroups, this.schemas[RIGHT]);

            // one right partition per group
            this.partitions[RIGHT] = new BufferFile[nbGroups];

            // create result file manager
            this.fileManagers[RESULT] = new BufferFileManagerImpl(opManager, 1,
                    this.schemas[RESULT]);
            // The first run, fed while right tuples are probed against the first group.
            this.currentResultBuffer = this.fileManagers[RESULT]
                    .createBufferFile(1);
        } else {
            // everything can be in memory,
            // thus we dont need these data structures
            this.leftEntryGroup = null;
            this.leftEntries = null;
        }
    }

    /**
     * Estimates the group count: one for the first group, one per partition larger than maxSize,
     * plus one per bin when the rest are packed first-fit in decreasing size into bins of maxSize
     * pages. Unlike computeGroups it packs in-memory partitions too. Example: maxSize 10 and sizes
     * 12, 7, 5, 4, 3 give 1, plus 1 for the 12, plus bins {7, 3} and {5, 4}: 4.
     */
    private int computeMaxNbOfGroups(int maxSize) {
        int nbGroups = 1;
        // if one of them is greater than size
        // then it will have its own group: the in disk group
        // thus, we decrease the size of the groups by the size of
        // the in disk group
        List entries = new ArrayList();
        for (int i = 0; i < this.leftEntries.length; i++) {
            if (this.leftEntries[i] != null) {
                if (this.leftEntries[i].getSize() > maxSize) {
                    nbGroups++;
                } else {
                    entries.add(this.leftEntries[i]);
                }
            }
        }
        Object[] sortedArray = entries.toArray();
        // sort it to get the largest in the beginning
        Arrays.sort(sortedArray);
        LinkedList sortedEntries = new LinkedList();
        // initialize the list of sorted entries
        for (int i = 0; i < sortedArray.length; i++) {
            sortedEntries.addLast(sortedArray[i]);
        }
        int rSize;
        // Each pass fills one bin: the iterator sweeps the remaining entries once and takes every
        // entry that still fits. It is not restarted, so the inner loop ends after one sweep; with
        // a positive maxSize each bin takes at least the first remaining entry, so the loop ends.
        while (!sortedEntries.isEmpty()) {
            rSize = maxSize;
            Iterator iterator = sortedEntries.iterator();
            while (rSize > 0) {
                boolean found = false;
                while (iterator.hasNext() && rSize > 0) {
                    HashEntry entry = (HashEntry) iterator.next();
                    if (entry.getSize() <= rSize) {
                        rSize -= entry.getSize();
                        iterator.remove();
                        found = true;
                    }
                }
                if (!found) {
                    break;
                }
            }
            nbGroups++;
        }
        return nbGroups;
    }

    /**
     * Assigns each non-empty left partition a group in leftEntryGroup. Partitions above
     * maxRegularGroupSize get one group each, numbered from 0. Partitions still in memory join the
     * first group and use up its budget. Spilled partitions are packed first-fit in decreasing
     * size, first into what is left of the first group, then into regular groups numbered after
     * the oversized ones.
     */
    private void computeGroups(int maxFirstMemGroupSize, int maxRegularGroupSize)
            throws LeSelectException {
        int rSize = maxFirstMemGroupSize;
        List entries = new ArrayList();
        for (int i = 0; i < this.leftEntries.length; i++) {
            if (this.leftEntries[i] != null) {
                if (this.leftEntries[i].getSize() > maxRegularGroupSize) {
                    this.leftEntryGroup[i] = this.onDiskGroups;
                    this.onDiskGroups++;
                } else if (this.partitions[LEFT][i].isOnDisk()) {
                    entries.add(this.leftEntries[i]);
                } else {
                    this.leftEntryGroup[i] = IN_MEM_GROUP;
                    // In-memory partitions always join the first group, even past its budget;
                    // rSize can then go negative and no spilled partition joins the first group.
                    rSize -= this.leftEntries[i].getSize();
                }
            }
        }
        Object[] sortedArray = entries.toArray();
        // sort it to get the largest in the beginning
        Arrays.sort(sortedArray);
        LinkedList sortedEntries = new LinkedList();
        // initialize the list of sorted entries
        for (int i = 0; i < sortedArray.length; i++) {
            sortedEntries.addLast(sortedArray[i]);
        }
        // Example: 6 pages left in the first group, regular size 10, two oversized groups and
        // spilled sizes 7, 5, 4, 3: the first group takes 5, group 2 takes 7 and 3, group 3 takes
        // 4, and inMemGroups ends at 2.
        while (true) {
            // rSize is reset only from the second pass on; the first pass uses what the in-memory
            // partitions left of maxFirstMemGroupSize.
            if (this.inMemGroups > 0) {
                rSize = maxRegularGroupSize;
            }
            Iterator iterator = sortedEntries.iterator();
            while (rSize > 0) {
                boolean found = false;
                while (iterator.hasNext() && rSize > 0) {
                    HashEntry entry = (HashEntry) iterator.next();
                    if (entry.getSize() <= rSize) {
                        rSize -= entry.getSize();
                        iterator.remove();
                        this.leftEntryGroup[entry.getHashValue()] = (this.inMemGroups == 0) ? IN_MEM_GROUP
                                : (this.onDiskGroups + this.inMemGroups - 1);
                        found = true;
                    }
                }
                if (!found) {
                    break;
                }
            }
            if (sortedEntries.isEmpty()) {
                break;
            } else {
                // The counter rises only while entries remain, so it ends as the number of regular
                // groups, not counting the first.
                this.inMemGroups++;
            }
        }
    }

    /**
     * Hashes every left tuple into one of partitions[LEFT].length entries. Masking with
     * Integer.MAX_VALUE clears the sign bit so the remainder is never negative. Example: a hash of
     * -1 becomes 2147483647, which lands in entry 66 of 89.
     */
    private void makeLeftPartitions() throws LeSelectException {
        // for each tuple in Plan 1 MAKE_LEFT
        do {
            // compute hash value

            int hashEntry = (HashFunction.getHashCode(this.inputVariables,
                    this.offsets[LEFT], this.keysIndex[LEFT],
                    this.conversionTypes, this.collations) & Integer.MAX_VALUE)
                    % this.partitions[LEFT].length;

            // create a new partition if necessary
            this.installTuple(hashEntry, LEFT);
        } while (this.inputNodes[LEFT].next());
    }

    /**
     * Appends the side's current tuple to partition entry, making room first. A new partition
     * takes one page from the pool, from new memory on the left, or by spilling the partition
     * holding the most pages. A full partition that has spilled before is flushed and reused;
     * otherwise it grows by one page.
     */
    private void installTuple(int entry, int side) throws LeSelectException {
        BufferFile bufFile = this.partitions[side][entry];
        if (bufFile == null) {
            // hasMorePages means the pool can supply the page createBufferFile takes below.
            // Otherwise the largest partition with more than one page keeps one page in memory and
            // saves and frees the rest.
            if (this.fileManagers[side].hasMorePages()) {
                // Do nothing, get 1 page and continue
            } else if (!acquireNewPages(side)) {
                // get the longest buffer file
                BufferFile lBuffer = this.partitions[side][getLongestEntry(
                        side, 1)];
                // Save the longest buffer file
                this.fileManagers[side].freeAndSave(lBuffer, lBuffer
                        .getUsedPagesCount() - 1);
            }
            // create a new buffer
            bufFile = this.fileManagers[side].createBufferFile(1);
            this.partitions[side][entry] = bufFile;
        } else {
            if (bufFile.overflow()) {
                // A partition that already has data on disk never grows: its pages are written out
                // and cleared, so it keeps its current page count.
                if (bufFile.savedSize() > 0) {
                    // no pages for the bufFile
                    // save it and rewind its contents
                    bufFile.save();
                    bufFile.clear();
                } else {
                    // otherwise, try to increment its number
                    // of pages in memory
                    // then insert the tuple
                    if (!this.fileManagers[side].incrementPages(bufFile)) {
                        // there are no pages in the pool
                        if (!acquireNewPages(side)) {
                            // try to get the longest buffer file
                            // of at least two pages
                            int sacrified = getLongestEntry(side, 1);
                            // No partition holds more than one page: the full partition itself is
                            // flushed and cleared.
                            if (sacrified == -1) {
                                bufFile.save();
                                bufFile.clear();
                            } else {
                                BufferFile lBuffer = this.partitions[side][sacrified];
                                // Another partition gives up all but one page. If the full
                                // partition is itself the largest, all its pages are flushed, then
                                // incrementPages gives it a page again.
                                if (lBuffer != bufFile) {
                                    this.fileManagers[side].freeAndSave(lBuffer,
                                            lBuffer.getUsedPagesCount() - 1);
                                    this.fileManagers[side].incrementPages(bufFile);
                                } else {
                                    this.fileManagers[side].freeAndSave(lBuffer,
                                            lBuffer.getUsedPagesCount());
                                    this.fileManagers[side].incrementPages(bufFile);
                                }
                            }
                        } else {
                            // successfully acquired pages
                            this.fileManagers[side].incrementPages(bufFile);
                        }
                    } else {
                        // pages successfully incremented, try to insert again
                    }
                }
            }
        }
        // Buffer should be ok now, insert the tuple
        bufFile.write(this.inputVariables, this.offsets[side],
                this.lengths[side]);

    }

    /**
     * Returns the index of the partition with the most used pages among those with more than
     * minLength pages, or -1 if none. The strict comparison keeps the lowest index on ties.
     * Example: used pages {1, 3, 3, 2} with minLength 1 give index 1.
     */
    private int getLongestEntry(int side, int minLength) {
        int entry = -1;
        int maxCapacity = minLength;
        for (int i = 0; i < this.partitions[side].length; i++) {
            if (this.partitions[side][i] != null) {
                int capacity = this.partitions[side][i].getUsedPagesCount();
                if (capacity > maxCapacity) {
                    entry = i;
                    maxCapacity = capacity;
                }
            }
        }
        return entry;
    }

    /**
     * Hashes the current right tuple's keys with the left modulus to find its left entry. An entry
     * in a group numbered zero or more gets the tuple copied into that group's right partition
     * (code 2). Otherwise the entry's secondary table is built on first use and positioned on the
     * first matching left tuple (code 0, currentHashEntry set); no entry or no match gives 1.
     */
    private int probeFirstMatchOnLeft() throws LeSelectException {
        // return value:
        // 0 = probe succeeded, there is one ore more tuples to return
        // 1 = probe failed
        // 2 = tuple installed in the right partition of its group

        int hashEntry = (HashFunction.getHashCode(this.inputVariables,
                this.offsets[RIGHT], this.keysIndex[RIGHT],
                this.conversionTypes, this.collations) & Integer.MAX_VALUE)
                % this.partitions[LEFT].length;

        // probe the right partition for a corresponding left partition
        if (this.partitions[LEFT][hashEntry] != null) {
            BufferFile bufferFile = this.partitions[LEFT][hashEntry];

            // this buffer file was not loaded in main memory
            if ((this.leftEntryGroup != null)
                    && (this.leftEntryGroup[hashEntry] > IN_MEM_GROUP)) {
                // The group number doubles as the right partition index, whose array length is the
                // group count; NO_GROUP entries never get here because their left partitions are
                // null.
                this.installTuple(this.leftEntryGroup[hashEntry], RIGHT);
                // this right tuple was installed in the partition
                // of that group (same for left tuples!)
                // here we consider that left matches with
                // this right tuple but it will be part of phase 3

                // left partitions that are not in memory for now will NOT be
                // part of phase 2
                return 2;

                // handle the probe on the left plan
            } else {
                // Built lazily, so left entries that no right tuple reaches never get a table.
                if (this.secondaryHash[hashEntry] == null) {
                    // the left hash table for this entry does not exist yet
                    this.secondaryHash[hashEntry] = this.opManager
                            .createBufferHashTable(this.nbPartitionsSecondaryHash);
                    this.secondaryHash[hashEntry].create(bufferFile,
                            this.keysIndex[LEFT], this.conversionTypes,
                            this.collations, false);
                    if (TraceLog.S.wouldTrace()) {
                        TraceLog.S("creating secondary LEFT hash table "
                                + " for entry #" + hashEntry);
                    }
                }
                this.currentHashEntry = this.secondaryHash[hashEntry];
                if (this.currentHashEntry.goFirst(this.inputVariables,
                        this.offsets[RIGHT], this.keysIndex[RIGHT],
                        this.conversionTypes, this.collations)) {
                    return 0;
                } else {
                    // Cleared so probeSecondPlan reads the next right tuple instead of calling
                    // goNext without a current match.
                    this.currentHashEntry = null;
                }
            }
        }
        return 1;
    }

    /**
     * Yields the next row in the streaming and first-group phases: first further matches of the
     * current right tuple, then new right tuples until one matches or, with outer output, fails to
     * match. Tuples stored for later groups (code 2) produce nothing. Returns false once the right
     * input is exhausted.
     */
    private boolean probeSecondPlan() throws LeSelectException {
        // check if there is a previous probe
        if (this.currentHashEntry != null) {
            // goNext moves to the next left tuple with the same key for the current right tuple.
            if (this.currentHashEntry.goNext(this.inputVariables,
                    this.offsets[RIGHT], this.keysIndex[RIGHT],
                    this.conversionTypes, this.collations)) {
                this.buildOutputOnTheFly();
                return true;
            } else {
                this.currentHashEntry = null;
            }
        }
        // if no binding found previously, check for value on the tuple
        // while there are tuples left in Right Plan
        while (this.inputNodes[RIGHT].next()) {
            // while there are left tuples and the left plan
            // is not in the same group
            int res = this.probeFirstMatchOnLeft();
            if (res == 0) {
                // good, found a match
                this.buildOutputOnTheFly();
                return true;
            }
            // if there is no match, continue to look on the Right Plan
            else if (res == 1) {
                // Unmatched right tuple: returned with null left columns only for outer output;
                // otherwise the loop reads the next right tuple.
                if (this.produceRightOuter) {
                    this.buildOuterOutputOnTheFly();
                    return true;
                }
                // otherwise check for the next item in the right plan
            }
        }
        return false;
    }

    /**
     * Copies the current left match into the left output holders; valid only after goFirst or
     * goNext returned true.
     */
    private void buildOutputOnTheFly() throws LeSelectException {

        // read all left tuples
        this.currentHashEntry.readCurrent(this.outputVariables,
                this.offsets[LEFT], this.lengths[LEFT]);
        // variables from the right Plan are already in the output variables
    }

    /**
     * Outer row: the right holders already hold the right tuple.
     */
    private void buildOuterOutputOnTheFly() throws LeSelectException {

        // set left tuples to null
        this.setNullLeft();
        // nothing do do on the right, it produces tuples
    }

    /**
     * Sets every left holder null and leaves the right holders with the current right tuple.
     */
    protected void setNullLeft() {
        for (int i = this.offsets[LEFT]; i < this.offsets[LEFT]
                + this.lengths[LEFT]; i++) {
            this.outputVariables[i].isNull = true;
        }
    }

    /**
     * For each regular group in number order, loads its left partitions, builds a secondary table
     * for each, then streams the group's right partition through them, writing matches, and
     * null-left rows when outer output is on, to a new run. When that right partition is
     * exhausted, the run joins finalRuns and the group's partitions are released, so only one
     * regular group is loaded at a time.
     */
    private void loadAndProbe() throws LeSelectException {
        // Checked on entry, and again at each reload inside the probe loop.
        if (this.queryContext.isCanceling()) {
            throw QueryEngineExceptionHelper.queryCanceled();
        }
        // Regular groups are numbered right after the oversized ones.
        int currentGroup = this.onDiskGroups;
        BufferFile bufferFile = null;
        // left entries of the current group
        List leftEntries = new ArrayList();
        for (; currentGroup < this.inMemGroups + this.onDiskGroups; currentGroup++) {
            if (TraceLog.S.wouldTrace()) {
                TraceLog.S("Preparing left group " + currentGroup
                        + ", searching entries...");
            }
            // A scan over all entries finds this group's members; leftEntries keeps their indexes
            // for cleanup.
            for (int i = 0; i < this.partitions[LEFT].length; i++) {
                if (this.leftEntryGroup[i] == currentGroup) {
                    if (TraceLog.S.wouldTrace()) {
                        TraceLog.S("Left entry #" + i
                                + " corresponds to group #" + currentGroup
                                + ", " + this.partitions[LEFT][i].savedPagesCount()
                                + " pages, " + this.partitions[LEFT][i].savedSize()
                                + " items");
                    }

                    // load its content in memory
                    this.fileManagers[LEFT].incrementAndLoad(
                            this.partitions[LEFT][i], this.partitions[LEFT][i]
                                    .savedPagesCount());

                    // hash it for the first time
                    this.secondaryHash[i] = this.opManager
                            .createBufferHashTable(this.nbPartitionsSecondaryHash);
                    if (TraceLog.S.wouldTrace()) {
                        TraceLog.S("creating secondary LEFT hash table "
                                + " for entry #" + i);
                    }
                    this.secondaryHash[i].create(this.partitions[LEFT][i],
                            this.keysIndex[LEFT], this.conversionTypes,
                            this.collations, false);
                    leftEntries.add(new Integer(i));
                }
            }
            // check if there are left entries for this
            if (leftEntries.size() > 0) {
                if (TraceLog.S.wouldTrace()) {
                    TraceLog.S("Prepare for load and probe group #"
                            + currentGroup + ", size on right is "
                            + this.partitions[RIGHT][currentGroup].savedSize());
                }
                // set the partition parameters to the correct value
                bufferFile = this.partitions[RIGHT][currentGroup];
                // One page from the right pool, the page kept back in post-processing, is used to
                // read this partition.
                this.fileManagers[RIGHT].incrementPages(bufferFile);
                // now open it for reading
                bufferFile.openRead();
                // should have been one page, thus, load is done
                bufferFile.load();
                // Each regular group writes a run of its own.
                this.currentResultBuffer = this.fileManagers[RESULT]
                        .createBufferFile(1);

                // for each tuple inside the right partition
                while (true) {
                    // When the loaded tuples run out, load is tried again; the group ends when the
                    // file is not on disk or load returns false.
                    if (!bufferFile.forward()) {
                        // Cancellation is checked at each reload rather than for each tuple.
                        if (this.queryContext.isCanceling()) {
                            throw QueryEngineExceptionHelper.queryCanceled();
                        }
                        // there are no tuples left in main memory
                        // check if there are tuples on disk and load
                        // them in memory
                        if (!bufferFile.isOnDisk()
                                || (bufferFile.isOnDisk() && !bufferFile
                                        .load())) {
                            // there are no tuples to bring back to
                            // main memory, thus, all tuples from that
                            // group were already probed
                            if (this.currentResultBuffer.size() > 0) {
                                // Unsaved rows are written out before the result pages are freed,
                                // so the run is complete on disk when it joins finalRuns.
                                this.currentResultBuffer.save();
                            }
                            this.fileManagers[RESULT]
                                    .free(this.currentResultBuffer);
                            this.currentResultBuffer.close();
                            // the result buffer becomes a new run
                            TraceLog.S("Adding run of size: "
                                    + this.currentResultBuffer.savedSize());
                            this.finalRuns.add(this.currentResultBuffer);
                            // free Right group
                            this.cleanUpPartition(RIGHT, currentGroup);
                            // free left entries
                            while (leftEntries.size() > 0) {
                                int lEntry = ((Integer) leftEntries.remove(0))
                                        .intValue();
                                this.cleanUpPartition(LEFT, lEntry);
                                this.secondaryHash[lEntry] = null;
                            }
                            break;
                        }
                    }
                    // grab the tuple
                    bufferFile.current(this.outputVariables, this.offsets[RIGHT],
                            this.lengths[RIGHT]);

                    // find the left corresponding group
                    int hashValue = (HashFunction.getHashCode(
                            this.outputVariables, this.offsets[RIGHT],
                            this.keysIndex[RIGHT], this.conversionTypes,
                            this.collations) & Integer.MAX_VALUE)
                            % this.partitions[LEFT].length;

                    // search by the probing key the matched tuple
                    this.currentHashEntry = this.secondaryHash[hashValue];
                    // Matching reads the probe keys from the right file's current tuple instead of
                    // from holders.
                    if (this.currentHashEntry.goFirst(bufferFile,
                            this.keysIndex[RIGHT], this.conversionTypes,
                            this.collations)) {
                        this.currentHashEntry.readCurrent(
                                this.outputVariables, this.offsets[LEFT],
                                this.lengths[LEFT]);
                        writeToRunFromOutputVars();
                        // All left matches of this right tuple are written one after another,
                        // keeping the right partition's tuple order in the run.
                        while (this.currentHashEntry.goNext(bufferFile,
                                this.keysIndex[RIGHT], this.conversionTypes,
                                this.collations)) {
                            this.currentHashEntry.readCurrent(
                                    this.outputVariables, this.offsets[LEFT],
                                    this.lengths[LEFT]);
                            writeToRunFromOutputVars();
                        }
                    }
                    // no match: write the outer tuple to the run if needed
                    else if (this.produceRightOuter) {
                        this.setNullLeft();
                        writeToRunFromOutputVars();
                    }
                }
            }
        }
        if (TraceLog.S.wouldTrace()) {
            TraceLog.S("[Load and Probe] phase is finished");
        }
    }

    /**
     * Returns a partition's pages to its pool, frees the file and clears the slot; a cleared slot
     * is skipped, so cleaning the same entry twice has no effect.
     */
    private void cleanUpPartition(int side, int id) throws LeSelectException {
        BufferFile bufferFile = this.partitions[side][id];
        if (bufferFile == null) {
            return;
        }
        if (TraceLog.S.wouldTrace()) {
            TraceLog.S("clean up partition #" + id + " on side " + side);
        }
        // A closed partition holding no pages is given one page before it is freed.
        if (!bufferFile.isOpen()
                && (bufferFile.getUsedPagesCount() == 0)) {
            this.fileManagers[side].incrementPages(bufferFile);
        }
        this.fileManagers[side].free(bufferFile);
        bufferFile.freeResources();
        this.partitions[side][id] = null;
    }

    /**
     * Appends the whole combined row, retained or not, to the current run; when its page is full
     * it is saved to disk and cleared first, so the run grows on disk through its one page.
     */
    private void writeToRunFromOutputVars() throws LeSelectException {
        if (this.currentResultBuffer.overflow()) {
            this.currentResultBuffer.save();
            this.currentResultBuffer.clear();
        }
        this.currentResultBuffer.write(this.outputVariables, 0,
                this.outputVariables.length);

    }

    /**
     * Joins each oversized group: its left partition and its right partition are sorted ascending
     * on the join keys, merge-joined, and the joined rows are sorted by the order columns into
     * runs added to finalRuns. Pages move between pools so each step gets memory in turn: first
     * left sorting, then right sorting, then three pages per side for the merge join and the rest
     * for the result sort.
     */
    private void orderMergeJoinReorder() throws LeSelectException {
        int currentGroup = 0;
        int leftGroup = 0;

        int[] maxMJPages = new int[2];
        int[] maxPages = new int[2];
        int maxOBPages;

        // Three pages per side for the merge join, the same count getMinMemory reserves.
        maxMJPages[LEFT] = 3;
        maxPages[LEFT] = this.schemas[LEFT].getNumberOfRealPages(this.opManager
                .getMemoryCapacity());
        this.fileManagers[LEFT].setMaxPages(maxPages[LEFT]);

        maxMJPages[RIGHT] = 3;
        maxPages[RIGHT] = this.schemas[RIGHT]
                .getNumberOfRealPages(this.opManager.getMemoryCapacity());
        this.fileManagers[RIGHT].setMaxPages(maxPages[RIGHT]);

        // The result sort gets the capacity left after the merge join's three left and three right
        // pages.
        maxOBPages = this.schemas[RESULT].getNumberOfRealPages(this.opManager
                .getMemoryCapacity()
                - (this.schemas[LEFT].getMemorySize(3) + this.schemas[RIGHT]
                        .getMemorySize(3)));

        this.fileManagers[RESULT].setMaxPages(maxOBPages);

        OrderByModule[] orderBys = new OrderByModule[2];
        // Join-key sorts are always ascending with the join collations, so both sides come out in
        // the same key order for the merge.
        boolean[] order = new boolean[this.keysIndex[LEFT].length];
        Arrays.fill(order, true);
        // ascending order Order By
        for (int i = LEFT; i <= RIGHT; i++) {
            orderBys[i] = new OrderByModule(this.queryContext,
                    this.fileManagers[i], this.keysIndex[i], order,
                    this.collations, maxPages[i]);
        }

        MergeJoinModule mergeJoin = new MergeJoinModule(this.queryContext,
                this.fileManagers, maxMJPages, false, this.produceRightOuter,
                this.keysIndex, this.offsets, this.lengths, this.conversionTypes,
                this.collations);

        OrderByModule orderBy = new OrderByModule(this.queryContext,
                this.fileManagers[2], this.orderIndex, this.orderOrder,
                this.orderCollations, maxOBPages);

        BufferFile leftOrdered;
        BufferFile rightOrdered;
        ArrayList lEntries = new ArrayList();
        ArrayList rEntries = new ArrayList();
        // An oversized group holds one left partition, so the scan stops at its first match; a
        // group whose right side was empty had its left partition dropped and is skipped.
        for (; currentGroup < this.onDiskGroups; currentGroup++) {
            leftGroup = -1;
            // find the left entry of this group
            for (int i = 0; i < this.partitions[LEFT].length; i++) {
                if (this.leftEntryGroup[i] == currentGroup) {
                    leftGroup = i;
                    break;
                }
            }
            if (leftGroup != -1) {
                lEntries.add(new Integer(leftGroup));
                rEntries.add(new Integer(currentGroup));
            }
        }

        int cEntry = 0;

        // right side manager goes to zero pages
        // while we sort the left manager
        this.fileManagers[RIGHT].freeNotUsedPages();

        // result manager goes to zero pages
        // while we sort the left manager
        this.fileManagers[RESULT].freeNotUsedPages();

        // give back the pages for the left file
        this.fileManagers[LEFT].getBackNotUsedPages(maxPages[LEFT]);
        // Rotates the list: each index is taken from the front and its sorted file appended at the
        // back. The size stays fixed, so after one round the list holds only sorted files, in the
        // original order.
        while (cEntry < lEntries.size()) {
            leftGroup = ((Integer) lEntries.remove(0)).intValue();
            leftOrdered = orderBys[LEFT]
                    .orderInFile(this.partitions[LEFT][leftGroup]);
            // close the original file and clean up the hash entry
            this.cleanUpPartition(LEFT, leftGroup);
            // put the ordered file back to the list
            lEntries.add(leftOrdered);
            cEntry++;
            if (TraceLog.S.wouldTrace()) {
                TraceLog.S("Left entry " + leftGroup + " is ordered, its size "
                        + leftOrdered.savedSize());
            }
        }
        // Left sorting is done; its spare pages go back before the right side is sorted.
        this.fileManagers[LEFT].freeNotUsedPages();

        // Same rotation for the right partitions, so position k of both lists still belongs to the
        // same group.
        cEntry = 0;
        // order right side
        while (cEntry < rEntries.size()) {
            currentGroup = ((Integer) rEntries.remove(0)).intValue();
            rightOrdered = orderBys[RIGHT]
                    .orderInFile(this.partitions[RIGHT][currentGroup]);
            // close the original file and clean up the hash entry
            this.cleanUpPartition(RIGHT, currentGroup);
            // put the ordered file back to the list
            rEntries.add(rightOrdered);
            cEntry++;
            if (TraceLog.S.wouldTrace()) {
                TraceLog.S("Right entry " + currentGroup
                        + " is ordered, its size " + rightOrdered.savedSize());
            }
        }
        this.fileManagers[RIGHT].freeNotUsedPages();
        // The merge join gets its three pages per side, and the result sort its share, only after
        // both sorts have finished.
        this.fileManagers[LEFT].getBackNotUsedPages(maxMJPages[LEFT]);
        this.fileManagers[RIGHT].getBackNotUsedPages(maxMJPages[RIGHT]);
        this.fileManagers[RESULT].getBackNotUsedPages(maxOBPages);
        // Pairs are taken from the front of both lists, which were filled together.
        while (rEntries.size() > 0) {
            leftOrdered = (BufferFile) lEntries.remove(0);
            rightOrdered = (BufferFile) rEntries.remove(0);
            mergeJoin.initialize(new BufferFile[] { leftOrdered, rightOrdered });
            // The merge join's rows pass through outputVariables and are sorted into runs by the
            // order columns.
            List res = orderBy.phase1FromValueHolders(mergeJoin,
                    this.outputVariables);
            this.finalRuns.addAll(res);
            mergeJoin.close();
            leftOrdered.close();
            rightOrdered.close();
            if (TraceLog.S.wouldTrace()) {
                TraceLog.S("Adding " + res.size() + " runs to final runs");
            }
        }
        // Spare left and right pages go back once all oversized groups are joined; status is
        // called only when tracing.
        for (int i = LEFT; i <= RIGHT; i++) {
            if (TraceLog.S.wouldTrace()) {
                this.fileManagers[i].status();
            }
            this.fileManagers[i].freeNotUsedPages();
        }
    }

    /**
     * Only the left pool may grow through the base class; the right pool keeps its size, so
     * installTuple spills right partitions within it.
     */
    private boolean acquireNewPages(int side) throws LeSelectException {
        if (side == LEFT) {
            return super.acquireNewPages(this.fileManagers[side]);
        }
        return false;
    }

    /**
     * Releases every partition, the order-by module and all pools, then unregisters;
     * resourcesFreed makes it run once per initialize. Errors during cleanup are logged and
     * swallowed, so unregister and the field clearing still happen.
     */
    private void freeResources() {
        if (this.resourcesFreed) {
            return;
        }
        try {
            if (TraceLog.S.wouldTrace()) {
                TraceLog.S("free resources, performing last housekeeping");
            }
            for (int side = LEFT; side <= RIGHT; side++) {
                // partitions[RIGHT] is null whenever nothing spilled.
                if (this.partitions != null) {
                    if (this.partitions[side] != null) {
                        for (int i = 0; i < this.partitions[side].length; i++) {
                            this.cleanUpPartition(side, i);
                        }
                    }
                }
            }
            if (this.orderBy != null) {
                // Set once the final merge was reached; close releases its buffers.
                this.orderBy.close();
            }
            if (this.fileManagers != null) {
                for (int i = 0; i <= 2; i++) {
                    if (this.fileManagers[i] != null) {
                        // All pages, used or not, go back before unregister.
                        this.fileManagers[i].freeAllPages();
                        this.fileManagers[i] = null;
                    }
                }
            }
        } catch (Exception e) {
            TraceLog.Warning(e, "Freeing resources");
        }
        // unhook from the memory manager
        this.unregister();
        // destroy everything possible
        this.currentHashEntry = null;
        this.currentResultBuffer = null;

        this.fileManagers = null;
        this.leftEntries = null;
        this.orderBy = null;
        this.partitions = null;
        this.secondaryHash = null;
        this.resourcesFreed = true;
    }

    /**
     * Returns the node to its pre-execution state, so the next nextInternal call starts again from
     * state -1.
     */
    private void reset() {
        this.currentHashEntry = null;
        this.currentResultBuffer = null;
        this.fileManagers = null;
        this.leftEntries = null;
        this.orderBy = null;
        this.partitions = null;
        this.secondaryHash = null;
        this.resourcesFreed = true;
        // Inherited flag; re-enabled so a new run may again ask the memory manager for pages.
        this.tryToAcquireNewPages = true;
        this.state = -1;

        this.finalRuns = null;
        this.inMemGroups = 0;
        this.onDiskGroups = 0;
        this.leftEntryGroup = null;
    }

    /**
     * Closes both inputs, then frees this node's memory and resets it to the initial state.
     */
    public void closeInternal() {
        this.inputNodes[LEFT].close();
        this.inputNodes[RIGHT].close();
        this.freeResources();
        this.reset();
    }

    /**
     * Only propagates cancellation to the inputs; loadAndProbe checks the query context itself.
     */
    public void cancelInternal() {
        this.inputNodes[LEFT].cancel();
        this.inputNodes[RIGHT].cancel();
    }

    protected boolean doesConsumeMemory() {
        return true;
    }

    /**
     * Three pages of each schema. Example: if three pages cost 3, 6 and 9 KB, the minimum is 18
     * KB.
     */
    public long getMinMemory() throws LeSelectException {
        // three pages each for the left, right and result schemas
        long minMemory = 0;
        long minLeftMemory = this.schemas[LEFT].getMemorySize(3);
        minMemory += minLeftMemory;
        long minRightMemory = this.schemas[RIGHT].getMemorySize(3);
        minMemory += minRightMemory;

        long minResultMemory = this.schemas[RESULT].getMemorySize(3);
        minMemory += minResultMemory;

        return minMemory;
    }

    /**
     * Prints the plan as hashjoin_orderpreserving(left, right, key pairs, order columns, outer
     * flag, retained columns).
     */
    protected void toIndentedString(StringBuffer outBuffer, int indentation,
            boolean doIndent, boolean displayId) {
        int newIndentation = indentation + 2;
        StringBuffer indentStr = new StringBuffer();
        String commaStr;
        if (doIndent) {
            indentStr.append("\n");
            for (int iSpaces = newIndentation; iSpaces > 0; iSpaces--) {
                indentStr.append(" ");
            }
        }

        if (doIndent) {
            commaStr = "," + indentStr.toString();
        } else {
            commaStr = ", ";
        }
        outBuffer.append(getOptreeName("hashjoin_orderpreserving", displayId));
        outBuffer.append("(");
        outBuffer.append(indentStr);
        this.inputNodes[LEFT].toIndentedString(outBuffer, newIndentation,
                doIndent, displayId);

        outBuffer.append(commaStr);
        this.inputNodes[RIGHT].toIndentedString(outBuffer, newIndentation,
                doIndent, displayId);

        outBuffer.append(commaStr);
        for (int i = 0; i < this.keysIndex[LEFT].length; i++) {
            if (i > 0) {
                outBuffer.append(" AND ");
            }
            outBuffer.append("r" + LEFT + ".c" + this.keysIndex[LEFT][i]);
            outBuffer.append(" = ");
            outBuffer.append("r" + RIGHT + ".c" + this.keysIndex[RIGHT][i]);
            CollationFactory.printCollationParameter(outBuffer,
                    this.collations[i]);
        }
        outBuffer.append(commaStr);
        for (int i = 0; i < this.orderOrder.length; i++) {
            if (i > 0) {
                outBuffer.append(" AND ");
            }
            // Order columns are shifted back to right-relative positions: with 3 left columns,
            // combined index 5 prints as r1.c2.
            outBuffer.append("r" + RIGHT + ".c"
                    + (this.orderIndex[i] - this.lengths[LEFT]));
            outBuffer.append(" ");
            CollationFactory.printCollationParameter(outBuffer,
                    this.orderCollations[i]);
            if (this.orderOrder[i]) {
                outBuffer.append("ASC");
            } else {
                outBuffer.append("DESC");
            }
        }
        outBuffer.append(commaStr);
        outBuffer.append(this.produceRightOuter);

        appendColumnsToRetain(outBuffer, commaStr);

        outBuffer.append(")");
    }

    /**
     * Label used in the trace output of nextState.
     */
    private String getStateString() {

        switch (this.state) {
        case -1:
            return "[Make Left Partitions ]";
        case HashJoinOrderPreserving.STATE_LEFT_PARTITION_DONE:
            return "[Make Left Partitions Done]";
        case HashJoinOrderPreserving.STATE_PROBING_RIGHT_ON_THE_FLY:
            return "[Probe Right On the Fly]";
        case HashJoinOrderPreserving.STATE_MAKE_RIGHT_PARTITIONS:
            return "[Make Right Partitions]";
        case HashJoinOrderPreserving.STATE_ORDER_MERGEJOIN_REORDER:
            return "[Order and Probe]";
        case HashJoinOrderPreserving.STATE_RETRIEVE_FROM_RUNS:
            return "Retrive from Runs]";
        case HashJoinOrderPreserving.STATE_LOAD_AND_PROBE:
            return "[Load and Probe]";
        default:
            return "[End]";
        }
    }

    /**
     * Any value other than RIGHT prints as Left.
     */
    private String getSideString(int side) {

        switch (side) {
        case LEFT:
            return "Left";
        case RIGHT:
            return "Right";
        default:
            return "Left";
        }
    }

    // size of a left partition, ordered by decreasing size
    private class HashEntry implements Comparable {

        /**
         * Index of the left partition this entry describes.
         */
        private int hashValue = -1;

        /**
         * Partition size in pages.
         */
        private int size = -1;

        HashEntry(int hashValue, int size) {
            this.hashValue = hashValue;
            this.size = size;
        }

        int getHashValue() {
            return this.hashValue;
        }

        int getSize() {
            return this.size;
        }

        /**
         * Orders by decreasing size, so Arrays.sort puts the largest partitions first; equal sizes
         * compare as 0 and, since sorting objects is stable, keep their index order. Comparing
         * with any other type throws.
         */
        public int compareTo(Object o) {
            if (o instanceof HashEntry) {
                HashEntry other = (HashEntry) o;
                if (this.size < other.size) {
                    return 1;
                }
                if (this.size == other.size) {
                    return 0;
                } else {
                    return -1;
                }
            } else {
                throw new RuntimeException("Internal error: Invalid comparable");
            }
        }

    }

    public int getNodeType() {
        return NodeType.HASH_JOIN_ORDER_PRESERVING;
    }

    public int toDotString(StringBuffer sb, int nodeCount) {
        return 0;
    }

}
