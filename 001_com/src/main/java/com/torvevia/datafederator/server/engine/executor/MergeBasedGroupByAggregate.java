/*
 * Computes grouped aggregates with a hash-partitioned merge that can spill to disk. On the first
 * call to nextInternal it consumes the whole input. Each row is hashed on its group-by columns
 * into one of nbHashEntries partitions. Each partition keeps running aggregate tuples in an
 * in-memory buffer file, indexed by a TreeMap ordered on the group columns. When a partition fills
 * and no page can be added, its groups are written in group order to a run file. After the input
 * ends, partitions that never spilled are emitted first; then partitions with runs are merged
 * (first cut down to at most nbPages runs if needed), one group per call, and freeResources
 * releases every page and unregisters the node.
 */
package com.torvevia.datafederator.server.engine.executor;

import com.torvevia.datafederator.server.engine.AggregateFunction;
import com.torvevia.datafederator.server.engine.QueryEngineExceptionHelper;
import com.torvevia.datafederator.server.engine.QueryPlan;
import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.engine.executor.aggregates.AggregateFunctionFactory;
import com.torvevia.datafederator.server.engine.executor.buffer.BufferFileManagerImpl;
import com.torvevia.datafederator.server.engine.executor.buffer.BuffersOnShareFileImpl;
import com.torvevia.datafederator.server.engine.executor.buffer.TupleComparatorImpl;
import com.torvevia.datafederator.server.engine.executor.holders.ValueHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectInternalException;
import com.torvevia.datafederator.server.util.collate.Collation;
import com.torvevia.datafederator.server.util.collate.CollationFactory;
import com.sap.tracelog.TraceLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Memory-consuming executor node whose output row is the group-by columns followed by one result
 * per aggregate, narrowed by columnsToRetain.
 */
public class MergeBasedGroupByAggregate extends ExecutableMemoryConsumerNode {

	/**
	 * Input column index fed to each aggregate, parallel to aggregateFunctions, distinctClauses
	 * and aggregateCollations.
	 */
	private int[] columnsIndex = null;

	private Collation[] aggregateCollations = null;

	/**
	 * Input column indices to group on; their count, g, is also the offset where aggregate running
	 * info starts in every stored tuple.
	 */
	private int[] groupByIndices = null;

	private Collation[] groupByCollations = null;

	/**
	 * Output holders: the first g are the input grouping holders themselves, followed by each
	 * aggregate's result holder, so setting these fills the emitted row.
	 */
	private ValueHolder[] variables = null;

	/**
	 * Layout of every stored tuple: g group values, then each aggregate's running holders in
	 * aggregate order. The schema and getRunningVariableSizes follow this same layout.
	 */
	private ValueHolder[] runningVariables = null;

	/**
	 * Scratch holders shaped like runningVariables, used when a run tuple is read to build or
	 * update merged aggregates.
	 */
	private ValueHolder[] runningTempVariables = null;

	/**
	 * Per aggregate, its running-info holders; after construction only their lengths are used, to
	 * step an offset through the running layout.
	 */
	private ValueHolder[][] aggregateRunningHolders = null;

	private ValueHolder[] groupingVariables = null;

	private ExecutableAggregate[] sAggregates = null;

	ExecutableNode inputPlanNode = null;

	/**
	 * STATE_INIT means the input is not yet consumed, STATE_SIMPLE_GROUPS_DONE means phase 1 is
	 * over and groups are being emitted, and STATE_END means emission has finished.
	 */
	private final static int STATE_INIT = 0;

	private final static int STATE_SIMPLE_GROUPS_DONE = 1;

	private final static int STATE_END = 4;

	private int state = STATE_INIT;

	/**
	 * Per hash entry, the shared in-memory buffer file holding that entry's running tuples; set to
	 * null once the entry's pages are released.
	 */
	private BuffersOnShareFileImpl[] memBufferFiles = null;

	/**
	 * Per hash entry, the list of sorted run files written to disk; it stays null if the entry
	 * never spilled, and that is how an entry is classed as in-memory.
	 */
	private ArrayList[] hashEntriesRuns = null;

	/**
	 * Per hash entry, a map ordered by the group columns. In phase 1 its keys and values are tuple
	 * addresses in the memory file; in the merge phases each value is the array of aggregates
	 * merged so far for that group.
	 */
	private TreeMap[] treeMaps = null;

	private TupleComparator groupComparator = null;

	/**
	 * Number of pages of the running schema the node holds; it grows when more memory is granted
	 * and limits how many runs one merge reads at once.
	 */
	private int nbPages = 0;

	/**
	 * Buffer capacity from the operator manager, used as the number of tuple addresses one extra
	 * page adds to an entry's address array.
	 */
	private int pageCapacity = 0;

	/**
	 * Hash entry currently being emitted; it is always the head of inMemoryEntries or
	 * onDiskEntries.
	 */
	private int currentEntry = 0;

	/**
	 * Per hash entry, how many groups sit in memory; reset to 0 after a spill.
	 */
	private int[] totalTuples = null;

	/**
	 * Iterator over the current in-memory entry's tree map, so groups come out in group order.
	 */
	private Iterator memIterator = null;

	private int[] aggregateFunctions = null;

	private boolean[] distinctClauses = null;

	/**
	 * Queue of in-memory entry indices in ascending order; the head is removed once the entry is
	 * done, and the list becomes null when empty.
	 */
	private ArrayList inMemoryEntries = null;

	/**
	 * Queue of spilled entry indices, handled after every in-memory entry.
	 */
	private ArrayList onDiskEntries = null;

	private int recommendedNbPartitions;

	/**
	 * Number of hash partitions in use; it is chosen in initialize and is always the modulus
	 * applied to row hashes.
	 */
	private int nbHashEntries = 0;

	/**
	 * Starts true so freeResources does nothing until initialize has allocated files and
	 * registered memory.
	 */
	protected boolean resourcesFreed = true;

	private BufferFileManager fileManager;

	private Schema schema;

	/**
	 * Cleared after the first refused or unusable memory request, so later overflows stop asking.
	 */
	private boolean toAskMorePages = true;

	public MergeBasedGroupByAggregate(int id,
		QueryPlan inputPlan,
		int[] columnsIndex,
		int[] aggregateFunctions,
		boolean[] distinctClauses,
		Collation[] aggregateCollations,
		int[] groupByIndices,
		Collation[] groupByCollations,
		int[] conversionTypes,
		int[] columnsToRetain,
		ServerQueryContext queryContext) throws LeSelectException {
		super(id, queryContext);
		this.columnsIndex = columnsIndex;
		this.aggregateCollations = aggregateCollations;
		this.aggregateFunctions = aggregateFunctions;
		this.distinctClauses = distinctClauses;
		this.groupByIndices = groupByIndices;
		this.groupByCollations = groupByCollations;

		this.inputPlanNode = (ExecutableNode) inputPlan;
		setInputVariables(inputPlanNode);

		int runningVariablesLength = 0;
		int runningVariablesCursor = 0;
		/*
		 * building output variables.
		 */
		variables = new ValueHolder[groupByIndices.length + columnsIndex.length];
		/*
		 * building aggregation structures.
		 */
		sAggregates = new ExecutableAggregate[columnsIndex.length];
		// Each aggregate gets a row of running holders whose length sets its slot count in stored
		// tuples.
		aggregateRunningHolders = new ValueHolder[columnsIndex.length][];
		/*
		 * building grouping information. Indices are relative to getInputVariables().
		 */
		groupingVariables = new ValueHolder[groupByIndices.length];

		// create column values and running values

		// columns to group on
		runningVariablesLength = groupByIndices.length;
		// Aggregate running slots start right after the g group slots.
		runningVariablesCursor = groupByIndices.length;
		for (int i = 0; i < groupByIndices.length; i++) {
			groupingVariables[i] = inputVariables[groupByIndices[i]];
			variables[i] = groupingVariables[i];
		}

		// insert aggregate functions
		for (int i = 0; i < sAggregates.length; i++) {
			sAggregates[i] =
				AggregateFunctionFactory.createAggregateFunction(aggregateFunctions[i], inputVariables[columnsIndex[i]], aggregateCollations[i]);
			// The aggregate reads its input through the input holder at columnsIndex[i]; its
			// running-info length adds to the stored tuple width.
			aggregateRunningHolders[i] = sAggregates[i].getRunningInfo();
			runningVariablesLength += aggregateRunningHolders[i].length;
		}

		// create array for all running values
		runningVariables = new ValueHolder[runningVariablesLength];

		for (int i = 0; i < groupByIndices.length; i++) {
			// Separate holders of the same kind are made for storage, not the input holders
			// themselves.
			runningVariables[i] = groupingVariables[i].createHolder();
		}

		// The running layout is filled per aggregate in order, so slot offsets here match the
		// offsets used later when running info is read back.
		for (int i = 0; i < sAggregates.length; i++) {
			variables[groupByIndices.length + i] = sAggregates[i].getValueHolder();

			for (int j = 0; j < aggregateRunningHolders[i].length; j++) {
				runningVariables[runningVariablesCursor++] = aggregateRunningHolders[i][j].createHolder();
			}
		}

		// Output is the full variables layout narrowed to columnsToRetain.
		setOutputVariables(variables, columnsToRetain);
		// The schema describes stored running tuples, not output rows, and its page size sets
		// every memory figure below.
		schema = new Schema(runningVariables, 0, runningVariables.length, getRunningVariableSizes(), queryContext);
	}

	public void openInternal() throws LeSelectException {
		super.openInternal();
		state = STATE_INIT;
	}

	public boolean nextInternal() throws LeSelectException {
		// Cancellation is checked once per output row; readNextTuple also checks it at page
		// boundaries during merges.
		if (queryContext.isCanceling()) {
			throw QueryEngineExceptionHelper.queryCanceled();
		}

		// The first call pulls one row. On empty input nothing is allocated and no row is
		// returned. Otherwise initialize consumes all input, including the row already pulled,
		// before the first group is emitted.
		if (state == STATE_INIT) {
			if (!inputPlanNode.next())
				return false;
			initialize();
		}

		// Each call emits one group; when the groups are exhausted the state falls through to
		// STATE_END in this same call.
		if (state == STATE_SIMPLE_GROUPS_DONE) {
			if (nextIncrementalGroup())
				return true;
			else
				state = STATE_END;
		}

		// Reaching the end releases pages and unregisters at once, rather than waiting for close.
		if (state == STATE_END) {
			freeResources();
			return false;
		} else
			return false;
	}

	private void initialize() throws LeSelectException {
		// Minimum is three pages of the running schema.
		long minMemory = getMinMemory();
		if (TraceLog.S.wouldTrace())
			TraceLog.S("schema size: " + schema.getTupleSize());
		int partitionMin = queryContext.getExecutionParameters().getMergeAggregateNbPartitions();
		// The partition count is a prime at least past the configured minimum; for example, a
		// minimum of 10 gives 11.
		this.recommendedNbPartitions = PrimeNumberGenerator.getFirstPrimeAfter(partitionMin);
		this.register();
		// Pages are counted from the memory already granted to this operator after register.
		this.nbPages = schema.getNumberOfRealPages(opManager.getMemoryCapacity());
		this.pageCapacity = opManager.getBufferCapacity();
		TraceLog.S("start with number of pages: " + this.nbPages + ", recommended number of partitions: " + recommendedNbPartitions);

		// include the number of entries in the availble pages;
		// if the minimum number of entries is not suficient
		if (nbPages < (1 + recommendedNbPartitions)) {
			// This asks for just the shortfall. For example, 8 pages with 11 partitions requests 4
			// more pages, enough for one page per partition plus one.
			long memoryToGet = this.schema.getMemorySize(((1 + recommendedNbPartitions) - nbPages));
			long memoryGot = opManager.increaseMemoryCapacity(memoryToGet);
			if (memoryToGet == memoryGot) {
				// A full grant gives exactly one page per partition plus one, and the next lines
				// reduce the partition count to a prime.
				nbPages = 1 + recommendedNbPartitions;
			} else {
				// On a partial grant only whole pages count; a grant smaller than one page leaves
				// nbPages unchanged.
				int gotPages = this.schema.getNumberOfRealPages(memoryGot);
				if (gotPages > 0) {
					nbPages = nbPages + gotPages;
				}
			}
			// One page is kept aside, and the partition count becomes a prime at or below the
			// rest. For example, 9 pages gives 8 and then 7 partitions.
			nbHashEntries = nbPages - 1;
			nbHashEntries = PrimeNumberGenerator.getFirstPrimeBefore(nbHashEntries);
		} else
			nbHashEntries = recommendedNbPartitions;

		// The check is made only after the memory requests above; the node unregisters before
		// throwing so no memory stays reserved.
		if (opManager.getMemoryCapacity() < minMemory) {
			long maxMemCapacity = opManager.getMemoryCapacity();
			this.unregister();
			throw ExecutorExceptionHelper.insufficientMemory("GroupByAggregate", maxMemCapacity, minMemory);
		}
		if (TraceLog.S.wouldTrace())
			TraceLog.S("number of entries in hash: " + nbHashEntries + ", total number of pages is " + nbPages);

		// The file manager hands out at most nbPages pages across all memory files and run files.
		fileManager = new BufferFileManagerImpl(this.opManager, nbPages, this.schema);
		hashEntriesRuns = new ArrayList[nbHashEntries];
		memBufferFiles = new BuffersOnShareFileImpl[nbHashEntries];
		treeMaps = new TreeMap[nbHashEntries];

		// initialize the comparator to be used for tree maps
		int[] toKeepIndexes = new int[groupByIndices.length];
		// Stored tuples begin with the g group values, so the comparator looks only at positions
		// 0..g-1.
		for (int i = 0; i < toKeepIndexes.length; i++) {
			toKeepIndexes[i] = i;
		}
		groupComparator = new TupleComparatorImpl(toKeepIndexes, groupByCollations);
		for (int j = 0; j < nbHashEntries; j++) {
			treeMaps[j] = new TreeMap(groupComparator);
		}

		// initialize buffer files;
		// each memory file has at least one page
		for (int j = 0; j < nbHashEntries; j++) {
			// One page per partition to start; entries grow page by page in
			// createIncrementalGroups.
			memBufferFiles[j] = (BuffersOnShareFileImpl) fileManager.createSharedBufferFile(1);
		}

		if (TraceLog.S.wouldTrace())
			TraceLog.S("runninglength: " + runningVariables.length);
		if (TraceLog.S.wouldTrace())
			TraceLog.S("init done, begin incremental groups algorithm");
		// this is the running temp values
		// when the algorithrm uses 2 aggregates running values from 2 different run
		// files
		runningTempVariables = new ValueHolder[runningVariables.length];
		// Needs the final runningVariables layout, so it is built after construction and before
		// any merge reads a run.
		for (int i = 0; i < runningTempVariables.length; i++) {
			runningTempVariables[i] = runningVariables[i].createHolder();
		}
		// From here on freeResources has real work to do.
		resourcesFreed = false;
		createIncrementalGroups();
	}

	private void createIncrementalGroups() throws LeSelectException {
		// Phase 1 walks every input row, keeping groups in memory per partition and spilling
		// sorted runs when a partition cannot grow.
		totalTuples = new int[nbHashEntries];
		TupleAddress[] emptySpace = new TupleAddress[nbHashEntries];
		// this is the data structure holding in memory tuples for each entry
		TupleAddress[][] hashEntryMem = new TupleAddress[nbHashEntries][];
		for (int j = 0; j < nbHashEntries; j++) {
			// Every entry starts with address slots for one page, taken from the first file since
			// all start with one page.
			hashEntryMem[j] = new TupleAddress[memBufferFiles[0].getCapacity()];
		}
		// hash entry position in tree map
		int hashEntry = -1;
		TupleAddress values = null;
		int currentRunningIndex = 0;
		// A do-while loop, because nextInternal already advanced the input to the first row.
		do {
			// obtain the hash entry position in tree map
			hashEntry = HashFunction.getHashCode(this.inputVariables, this.groupByIndices, this.groupByCollations) & 0x7fffffff;
			// The mask clears the sign bit so the modulus is never negative; for example,
			// 0x80000005 masked is 5, which with 11 entries selects entry 5.
			hashEntry = hashEntry % nbHashEntries;
			// emptySpace is a slot written but not yet claimed by a group. It receives this row's
			// group values so the tree map can look them up, and it is reused when the group
			// already exists.
			if (emptySpace[hashEntry] == null) {
				memBufferFiles[hashEntry].write(this.groupingVariables, 0, groupingVariables.length);
				emptySpace[hashEntry] = memBufferFiles[hashEntry].getCurrentTupleAddress(hashEntryMem[hashEntry][totalTuples[hashEntry]]);
			} else {
				memBufferFiles[hashEntry].write(emptySpace[hashEntry], groupingVariables, 0, groupingVariables.length);
			}
			// The comparator matches the probe slot against stored groups; a hit returns the
			// address of the existing group's tuple.
			values = (TupleAddress) treeMaps[hashEntry].get(emptySpace[hashEntry]);
			if (values != null) {
				// read data from memory, update values and write data back;
				emptySpace[hashEntry].getBufferFile().read(values, this.runningVariables, 0, runningVariables.length);
				// set running info to previous values
				currentRunningIndex = groupByIndices.length;
				for (int i = 0; i < sAggregates.length; i++) {
					sAggregates[i].setRunningInfo(runningVariables, currentRunningIndex);
					currentRunningIndex += aggregateRunningHolders[i].length;
					sAggregates[i].increment();
				}

				// The updated running info is copied back by value, because the running slots hold
				// separate holders here.
				currentRunningIndex = groupByIndices.length;
				for (int i = 0; i < sAggregates.length; i++) {
					ValueHolder[] runningHolders = sAggregates[i].getRunningInfo();
					for (int j = 0; j < runningHolders.length; j++) {
						runningVariables[currentRunningIndex + j].setFrom(runningHolders[j]);
					}
					currentRunningIndex += runningHolders.length;
				}
				// Overwrites the existing group tuple in place. The probe slot stays reserved for
				// the next row of this entry.
				memBufferFiles[hashEntry].write(values, runningVariables, 0, runningVariables.length);
			} else {
				// create a new entry for the group
				for (int i = 0; i < sAggregates.length; i++) {
					// A new group starts each aggregate from init before adding this row.
					sAggregates[i].init();
					sAggregates[i].increment();
				}

				// copy group values
				for (int i = 0; i < groupByIndices.length; i++) {
					// The array entries are replaced by references to the live holders, so the
					// write below stores the current values directly.
					runningVariables[i] = groupingVariables[i];
				}

				currentRunningIndex = groupByIndices.length;
				for (int i = 0; i < sAggregates.length; i++) {
					ValueHolder[] runningHolders = sAggregates[i].getRunningInfo();
					for (int j = 0; j < runningHolders.length; j++) {
						runningVariables[currentRunningIndex + j] = runningHolders[j];
					}
					currentRunningIndex += runningHolders.length;
				}
				// write the running values of the new group into the memory buffer
				memBufferFiles[hashEntry].write(emptySpace[hashEntry], runningVariables, 0, runningVariables.length);
				// write the address in the correct position of the in memory array
				treeMaps[hashEntry].put(emptySpace[hashEntry], emptySpace[hashEntry]);
				// The probe slot becomes the group's tuple and is counted. Clearing emptySpace
				// makes the next row for this entry append a fresh slot.
				hashEntryMem[hashEntry][totalTuples[hashEntry]++] = emptySpace[hashEntry];
				emptySpace[hashEntry] = null;
			}
			// if there is some space left for the current entry continue this loop
			if (totalTuples[hashEntry] == hashEntryMem[hashEntry].length) {
				// try to acquire more memory
				if (fileManager.getAvailablePagesCount() == 1) {
					// Only when the last free page is at stake does the node ask the memory
					// manager; a successful grant raises the file manager's page limit.
					if (askMoreMemoryPages()) {
						fileManager.setMaxPages(nbPages);
					}
				}
				// Growth needs more than one free page, which leaves a page for the one-page run
				// file the spill branch creates.
				if (fileManager.getAvailablePagesCount() > 1) {
					fileManager.incrementPages(memBufferFiles[hashEntry]);
					// extend page space
					TupleAddress[] newMemTuples = new TupleAddress[pageCapacity + hashEntryMem[hashEntry].length];
					// The address array gains room for one page of tuples, matching the page just
					// added to the file.
					System.arraycopy(hashEntryMem[hashEntry], 0, newMemTuples, 0, hashEntryMem[hashEntry].length);
					hashEntryMem[hashEntry] = newMemTuples;
				} else {
					// write current entry data on disk in runs files
					if (hashEntriesRuns[hashEntry] == null) {
						// A spill creates the entry's run list on first use; a non-null list later
						// marks the entry as on disk.
						hashEntriesRuns[hashEntry] = new ArrayList();
					}
					// Each spill writes one run whose tuples follow the tree map's group order,
					// which the later merges depend on.
					RandomAccessBufferFile bf = (RandomAccessBufferFile) fileManager.createBufferFile(1);
					hashEntriesRuns[hashEntry].add(bf);
					// write down the entries in group by order
					Iterator iterator = treeMaps[hashEntry].keySet().iterator();
					// A page is saved and cleared when full, so a run can be many pages long while
					// holding one page in memory.
					while (iterator.hasNext()) {
						// write a new page to disk
						if (bf.overflow()) {
							bf.save();
							bf.clear();
						}
						TupleAddress ta = (TupleAddress) iterator.next();
						bf.write(ta);
					}
					// The last partial page is saved, then the run's page is freed, and the
					// entry's memory, tree map and count restart empty.
					bf.save();
					bf.close();
					fileManager.free(bf);
					memBufferFiles[hashEntry].clear();
					treeMaps[hashEntry].clear();
					totalTuples[hashEntry] = 0;
				}
			}

		} while (inputPlanNode.next());

		// merge the remaining items from tree maps on disk
		for (int i = 0; i < nbHashEntries; i++) {
			// Phase 1 is over; each entry is now classed as spilled, in-memory only, or empty.
			if (hashEntriesRuns[i] != null) {
				// there are items in tree maps and disk
				if (totalTuples[i] > 0) {
					// Groups still in memory for a spilled entry become one more sorted run, so
					// the merge sees every group.
					RandomAccessBufferFile bf = (RandomAccessBufferFile) fileManager.createBufferFile(1);
					hashEntriesRuns[i].add(bf);
					Iterator iterator = treeMaps[i].keySet().iterator();
					while (iterator.hasNext()) {
						// write a new page to disk
						if (bf.overflow()) {
							bf.save();
							bf.clear();
						}
						TupleAddress ta = (TupleAddress) iterator.next();
						bf.write(ta);
					}
					bf.save();
					fileManager.free(bf);
					bf.close();
				}
				// close and remove the file
				memBufferFiles[i].close();
				// A spilled entry is read back only from its runs, so its memory file is released.
				fileManager.free(memBufferFiles[i]);
				memBufferFiles[i] = null;
				if (onDiskEntries == null)
					onDiskEntries = new ArrayList();
				// Entries are queued in ascending index order.
				onDiskEntries.add(new Integer(i));
				if (TraceLog.S.wouldTrace())
					TraceLog.S("entry on disk: " + i + ". no runs: " + hashEntriesRuns[i].size());

			} else {
				// there are items only in memory
				if (totalTuples[i] > 0) {
					// Entries that never spilled are later emitted straight from their tree map.
					if (inMemoryEntries == null)
						inMemoryEntries = new ArrayList();
					inMemoryEntries.add(new Integer(i));
					if (TraceLog.S.wouldTrace())
						TraceLog.S("entry in memory: " + i + ". no tuples: " + totalTuples[i]);
				} else {
					if (TraceLog.S.wouldTrace())
						TraceLog.S("entry is empty: " + i);
					// free memory page
					fileManager.free(memBufferFiles[i]);
					// Empty entries give back their single page.
					memBufferFiles[i] = null;
				}
			}
		}

		if (TraceLog.S.wouldTrace())
			TraceLog.S("first phase finished");
		if (TraceLog.S.wouldTrace()) {
			fileManager.status();
		}
		// Selects the first entry to emit before the state changes, so the next call to
		// nextIncrementalGroup has a current entry.
		prepareNextIncrementalEntry();
		if (TraceLog.S.wouldTrace()) {
			fileManager.status();
		}
		state = STATE_SIMPLE_GROUPS_DONE;

	}

	private boolean askMoreMemoryPages() throws LeSelectException {
		// After one failed or unusable request, no further requests are made.
		if (!this.toAskMorePages)
			return false;

		// Asks for 15% more pages, truncated. For example, 40 pages asks for 6, while 6 pages
		// gives 0.9, which truncates to 0.
		int pagestoGet = (int) (nbPages * 0.15);
		long memoryToGet = this.schema.getMemorySize(pagestoGet);
		long memoryGot = opManager.increaseMemoryCapacity(memoryToGet);
		if (TraceLog.S.wouldTrace())
			TraceLog.S("[phase 1] got more memory:" + memoryGot + ", asked for " + memoryToGet);
		if (memoryGot > 0) {
			int gotPages;
			gotPages = this.schema.getNumberOfRealPages(memoryGot);
			if (TraceLog.S.wouldTrace())
				TraceLog.S("[phase 1] gotPages: " + gotPages + ", asked for " + pagestoGet);
			// Memory worth less than one page is handed back, and asking stops.
			if (gotPages == 0) {
				if (TraceLog.S.wouldTrace())
					TraceLog.S("[phase 1] could not increase the number of real pages for each entry, abording request.");
				// can't allocate enough pages to free 1 page for each entry
				opManager.decreaseMemoryCapacity(memoryGot);
				// Stops further requests, since a grant of less than one page frees no page for
				// any entry.
				this.toAskMorePages = false;
				return false;
			}
			// nbPages is raised only here, and the caller then passes the new total to the file
			// manager.
			nbPages += gotPages;
			return true;
		} else {
			this.toAskMorePages = false;
			return false;
		}
	}

	/**
	 * 
	 * @return true if a new row was found or false if there are no more rows
	 * @throws LeSelectException
	 */
	private boolean nextIncrementalGroup() throws LeSelectException {
		// Entries without runs are still in memory; the others are read back from their runs.
		if (hashEntriesRuns[currentEntry] == null)
			return nextIncrementalGroupFromMemory(currentEntry);
		else
			return nextIncrementalGroupFromDisk(currentEntry);

	}

	/**
	 * 
	 * @return true if there are more items to treat and false if there are no more
	 * @throws LeSelectException
	 */
	private boolean prepareNextIncrementalEntry() throws LeSelectException {
		// point to the enty stored only in memory
		if (inMemoryEntries == null) {
			// point to entries that needs more work
			if (onDiskEntries == null) {
				// Both queues are empty, so no group is left to emit.
				if (TraceLog.S.wouldTrace())
					TraceLog.S("incremental groups algorithm is done");
				return false;
			} else {
				// An empty disk queue is cleared so later calls end at once.
				if (onDiskEntries.size() == 0) {
					onDiskEntries = null;
					return false;
				}
				// Takes the head of the disk queue without removing it;
				// nextIncrementalGroupFromDisk removes it when the entry is done.
				currentEntry = ((Integer) onDiskEntries.get(0)).intValue();
				// A final merge needs one page per run, so runs beyond nbPages are first merged
				// down.
				if (hashEntriesRuns[currentEntry].size() > nbPages) {
					// do another merge phase
					incrementalGroupsPhase2(currentEntry);
				}
				if (TraceLog.S.wouldTrace())
					TraceLog.S("preparing to retrive from runs for entry: " + currentEntry);
				// Loads the first pending group of every run into the tree map.
				prepareIncrementalGroupsFromRuns(currentEntry);
			}
		} else {
			// When the memory queue runs out, control moves on to the disk queue through
			// recursion.
			if (inMemoryEntries.size() == 0) {
				inMemoryEntries = null;
				if (TraceLog.S.wouldTrace())
					TraceLog.S("finished to retrieve from memory");
				return prepareNextIncrementalEntry();
			}
			// Groups of a memory entry are emitted in tree map order straight from its buffer
			// file.
			currentEntry = ((Integer) inMemoryEntries.get(0)).intValue();
			if (TraceLog.S.wouldTrace())
				TraceLog.S("preparing to read from memory entry: " + currentEntry);
			// Iterates the tree map built in phase 1, so groups come out in group order.
			memIterator = treeMaps[currentEntry].entrySet().iterator();
		}

		return true;
	}

	private boolean nextIncrementalGroupFromMemory(int entry) throws LeSelectException {
		// current entry in memory there are still tuples to return
		if (memIterator.hasNext()) {
			// Keys and values are the same address in phase 1, so the key alone locates the tuple.
			Map.Entry obj = (Map.Entry) memIterator.next();
			TupleAddress ta = (TupleAddress) obj.getKey();
			// Because phase 1 made the group slots of runningVariables the grouping holders, which
			// are also the first output variables, this read fills the output group columns.
			this.memBufferFiles[entry].read(ta, this.runningVariables, 0, this.runningVariables.length);
			int currentRunningIndex = groupByIndices.length;
			for (int i = 0; i < sAggregates.length; i++) {
				sAggregates[i].setRunningInfo(runningVariables, currentRunningIndex);
				currentRunningIndex += aggregateRunningHolders[i].length;
				// finalStep turns the running info into the result in the aggregate's value
				// holder, which is the output variable for that column.
				sAggregates[i].finalStep();
			}
			return true;
		} else {
			if (TraceLog.S.wouldTrace())
				TraceLog.S("[from memory] done entry: " + entry + ", preparing next entry");
			// free the current file
			fileManager.free(memBufferFiles[entry]);
			// When the entry is done its pages are released, then the next entry is prepared and a
			// group is emitted from it in this same call.
			memBufferFiles[entry].close();
			memBufferFiles[entry] = null;
			// else go to the next entry
			inMemoryEntries.remove(0);
			if (!prepareNextIncrementalEntry())
				return false;
			// Recursing keeps the contract of returning one group per call across entry
			// boundaries.
			return nextIncrementalGroup();
		}
	}

	private void incrementalGroupsPhase2(int hashEntry) throws LeSelectException {
		ArrayList currentRuns = hashEntriesRuns[hashEntry];
		// Repeatedly merges the oldest nbPages - 1 runs into one new run until at most nbPages
		// remain. For example, 25 runs with 10 pages become 17, then 9.
		int noRuns = currentRuns.size();

		// init treemap;
		treeMaps[hashEntry].clear();
		if (TraceLog.S.wouldTrace())
			TraceLog.S("entry " + hashEntry + ": merging " + noRuns + " runs in order to obtain less then " + nbPages);
		// Each pass uses nbPages - 1 input pages plus one output page.
		while (currentRuns.size() > nbPages) {
			RandomAccessBufferFile currentRun = (RandomAccessBufferFile) fileManager.createBufferFile(1);
			// Every run places at most one pending group in the tree map. A run's following tuples
			// whose group is already pending are folded into that group, and the run's cursor is
			// left on its pending tuple.
			for (int i = 0; i < nbPages - 1; i++) {
				RandomAccessBufferFile bufferFile = (RandomAccessBufferFile) currentRuns.get(i);
				fileManager.incrementAndLoad(bufferFile, 1);
				// read until the first group not yet in the tree map
				TupleAddress ta = null;
				// A reused address object never becomes a stored key, since TreeMap.put on an
				// equal key keeps the original key and only replaces the value.
				while ((ta = readNextTuple(bufferFile, ta)) != null) {
					ExecutableAggregate[] aggs = null;
					if (treeMaps[hashEntry].containsKey(ta)) {
						aggs = (ExecutableAggregate[]) treeMaps[hashEntry].get(ta);
						updateRunningInfo(aggs, ta);
						// replace aggregate information in teh tree maps
						treeMaps[hashEntry].put(ta, aggs);
					} else {
						// The first group not yet pending becomes this run's entry, and reading
						// stops so the cursor stays on it.
						aggs = createRunningInfo(ta);
						treeMaps[hashEntry].put(ta, aggs);
						break;
					}
				}
			}
			// Standard k-way merge: take the smallest pending group, write its merged running
			// values, then advance only the run it came from.
			while (treeMaps[hashEntry].size() > 0) {
				TupleAddress min = (TupleAddress) treeMaps[hashEntry].firstKey();
				RandomAccessBufferFile bufferFile = min.getBufferFile();
				ExecutableAggregate[] aggs = (ExecutableAggregate[]) treeMaps[hashEntry].get(min);
				treeMaps[hashEntry].remove(min);
				// The run's cursor is still on the pending tuple, so current yields its group
				// values.
				bufferFile.current(runningVariables, 0, runningVariables.length);
				int currentRunningIndex = groupByIndices.length;
				for (int i = 0; i < aggs.length; i++) {
					ValueHolder[] runningHolders = aggs[i].getRunningInfo();
					for (int j = 0; j < runningHolders.length; j++) {
						// The aggregate slots are replaced by references to the merged running
						// holders.
						runningVariables[currentRunningIndex + j] = runningHolders[j];
					}

					currentRunningIndex += runningHolders.length;
				}

				// Runs hold distinct groups in sorted order, so the output run does too.
				currentRun.write(runningVariables, 0, runningVariables.length);
				// write a new page to disk
				if (currentRun.overflow()) {
					currentRun.save();
					currentRun.clear();
				}
				// can create a new entry of not
				TupleAddress next = readNextTuple(bufferFile, null);
				// Following tuples whose group is already pending are folded in. The first new
				// group becomes the run's next pending entry; an exhausted run adds nothing.
				while (next != null && treeMaps[hashEntry].containsKey(next)) {
					aggs = (ExecutableAggregate[]) treeMaps[hashEntry].get(next);
					updateRunningInfo(aggs, next);
					treeMaps[hashEntry].put(next, aggs);
					next = readNextTuple(bufferFile, next);
				}
				if (next != null) {
					aggs = createRunningInfo(next);
					treeMaps[hashEntry].put(next, aggs);
				}
			}
			// free the files
			for (int i = 0; i < nbPages - 1; i++) {
				// The merged inputs are always the first nbPages - 1 in the list, and the output
				// run goes to the end.
				RandomAccessBufferFile raf = (RandomAccessBufferFile) currentRuns.remove(0);
				fileManager.free(raf);
				raf.close();
				raf = null;
			}
			// The output run is saved and its page freed; it is loaded again by a later pass or by
			// the final merge.
			hashEntriesRuns[hashEntry].add(currentRun);
			currentRun.save();
			fileManager.free(currentRun);
			currentRun.close();
		}

		if (TraceLog.S.wouldTrace())
			TraceLog.S("entry " + hashEntry + ": number of runs after phase2 is " + currentRuns.size());
		if (TraceLog.S.wouldTrace())
			fileManager.status();

	}

	private void prepareIncrementalGroupsFromRuns(int entry) throws LeSelectException {
		// Unlike phase 2, every run is read at once, which is only possible because earlier merges
		// keep the count at or below nbPages.
		ArrayList currentRuns = hashEntriesRuns[entry];
		int noRuns = currentRuns.size();
		TraceLog.S("prepare merge: merging from " + noRuns + " runs");

		// init treemap;
		treeMaps[entry].clear();
		ArrayList toRemove = null;
		// Same priming as in phase 2, giving each run one pending group at most.
		for (int i = 0; i < noRuns; i++) {
			RandomAccessBufferFile bufferFile = (RandomAccessBufferFile) currentRuns.get(i);
			// One page is loaded per run.
			fileManager.incrementAndLoad(bufferFile, 1);
			// read until the first group not yet in the tree map
			TupleAddress ta = null;
			while ((ta = readNextTuple(bufferFile, ta)) != null) {
				ExecutableAggregate[] aggs = null;
				if (treeMaps[entry].containsKey(ta)) {
					aggs = (ExecutableAggregate[]) treeMaps[entry].get(ta);
					updateRunningInfo(aggs, ta);
					// replace aggregate information in teh tree maps
					treeMaps[entry].put(ta, aggs);
				} else {
					aggs = createRunningInfo(ta);
					treeMaps[entry].put(ta, aggs);
					break;
				}
			}

			// A run with no group left after priming is closed and dropped now, so the emit phase
			// sees only live runs.
			if (ta == null) {
				// the run is exhausted
				bufferFile.close();
				if (toRemove == null)
					toRemove = new ArrayList();
				toRemove.add(bufferFile);
			}
		}
		// Removal waits until the loop ends so the index over currentRuns stays valid.
		if (toRemove != null) {
			while (toRemove.size() > 0) {
				BufferFile cRun = (BufferFile) toRemove.remove(0);
				currentRuns.remove(cRun);
				fileManager.free(cRun);
			}
			toRemove = null;
		}
	}

	private boolean nextIncrementalGroupFromDisk(int entry) throws LeSelectException {
		// An empty tree map means every run of this entry is exhausted.
		if (this.treeMaps[entry].size() > 0) {
			// The smallest pending group is emitted; every equal group from other runs has already
			// been folded into its aggregates.
			TupleAddress min = (TupleAddress) treeMaps[entry].firstKey();
			RandomAccessBufferFile bufferFile = min.getBufferFile();
			ExecutableAggregate[] aggs = (ExecutableAggregate[]) treeMaps[entry].get(min);
			treeMaps[entry].remove(min);
			// The run's cursor is on the emitted tuple, so its group values come from it.
			bufferFile.current(runningVariables, 0, runningVariables.length);
			for (int i = 0; i < groupByIndices.length; i++) {
				variables[i].setFrom(runningVariables[i]);
			}
			for (int i = 0; i < aggs.length; i++) {
				// Each merged aggregate computes its result, which is then copied into the output
				// holder.
				aggs[i].finalStep();
				variables[groupByIndices.length + i].setFrom(aggs[i].getValueHolder());
			}
			// can create a new entry of not
			TupleAddress next = readNextTuple(bufferFile, null);
			// As in the phase 2 merge, the run advances while it meets already-pending groups, and
			// the first new one becomes its pending entry.
			while (next != null && this.treeMaps[entry].containsKey(next)) {
				aggs = (ExecutableAggregate[]) treeMaps[entry].get(next);
				updateRunningInfo(aggs, next);
				treeMaps[entry].put(next, aggs);
				next = readNextTuple(bufferFile, next);
			}
			if (next != null) {
				aggs = createRunningInfo(next);
				treeMaps[entry].put(next, aggs);
			} else {
				// An exhausted run is closed, its page freed, and it is dropped from the entry's
				// list.
				bufferFile.close();
				fileManager.free(bufferFile);
				hashEntriesRuns[entry].remove(bufferFile);
			}
			return true;
		} else {
			TraceLog.S("[from disk] entry done: " + entry);
			// else go to the next entry
			onDiskEntries.remove(0);
			// When the entry is done it leaves the disk queue, the next entry is prepared, and one
			// group is emitted in this same call.
			if (!prepareNextIncrementalEntry())
				return false;
			return nextIncrementalGroup();
		}
	}

	private ExecutableAggregate[] createRunningInfo(TupleAddress ta) throws LeSelectException {
		ExecutableAggregate[] aggs;
		// Builds one aggregate set for a group first met in a run, seeded from that run tuple's
		// running info.
		aggs = new ExecutableAggregate[sAggregates.length];
		ta.getBufferFile().read(ta, runningTempVariables, 0, runningTempVariables.length);
		int currentRunningHolder = groupByIndices.length;
		for (int i = 0; i < sAggregates.length; i++) {
			// Each group needs its own aggregates, so the template aggregates are duplicated
			// rather than shared.
			aggs[i] = sAggregates[i].duplicate();
			aggs[i].setRunningInfo(runningTempVariables, currentRunningHolder);
			currentRunningHolder += aggregateRunningHolders[i].length;
		}
		return aggs;
	}

	private void updateRunningInfo(ExecutableAggregate[] aggs, TupleAddress ta) throws LeSelectException {
		ta.getBufferFile().read(ta, runningTempVariables, 0, runningTempVariables.length);
		int currentIndexHolder = groupByIndices.length;
		for (int i = 0; i < sAggregates.length; i++) {
			// Merges the running info of another partial result for the same group into the
			// existing aggregates.
			aggs[i].updateRunningInfo(runningTempVariables, currentIndexHolder);
			currentIndexHolder += aggregateRunningHolders[i].length;
		}
	}

	private TupleAddress readNextTuple(RandomAccessBufferFile bufferFile, TupleAddress ta) throws LeSelectException {
		// Moves to the next tuple in the loaded page and loads the next page only when the current
		// one is used up.
		if (!bufferFile.forward()) {
			if (queryContext.isCanceling()) {
				throw QueryEngineExceptionHelper.queryCanceled();
			}
			// A null return means the run has no more tuples; the caller then treats the run as
			// exhausted.
			if (!bufferFile.load()) {
				return null;
			} else {
				if (!bufferFile.forward())
					return null;
				// A freshly loaded page with no tuple also counts as end of run.
				if (bufferFile.underflow())
					return null;
			}
		}
		// The given address object may be reused; passing null asks for a fresh one.
		return bufferFile.getCurrentTupleAddress(ta);
	}

	protected void freeResources() {
		// The flag makes repeated calls, such as one at STATE_END and another on close, do
		// nothing.
		if (resourcesFreed)
			return;
		// Failures while freeing files are only logged, so all pages are still freed and the node
		// unregisters below.
		try {
			for (int i = 0; i < nbHashEntries; i++) {
				if (memBufferFiles != null && memBufferFiles[i] != null && memBufferFiles[i].isOpen()) {
					fileManager.free(memBufferFiles[i]);
					memBufferFiles[i].freeResources();
					memBufferFiles = null;
				}
				if (hashEntriesRuns != null && hashEntriesRuns[i] != null) {
					while (hashEntriesRuns[i].size() > 0) {
						RandomAccessBufferFile bf = (RandomAccessBufferFile) hashEntriesRuns[i].remove(0);
						// A closed run holding no page is given one before free is called on it.
						if (!bf.isOpen() && bf.getUsedPagesCount() == 0) {
							fileManager.incrementPages(bf);
						}
						fileManager.free(bf);
						bf.freeResources();
						bf = null;
					}
				}
			}
			if (TraceLog.S.wouldTrace())
				fileManager.status();
		} catch (LeSelectException e) {
			TraceLog.Warning(e.getMessage());
		}
		// Whatever the loop left is released, and the node gives up its memory registration.
		fileManager.freeAllPages();
		this.unregister();
		fileManager = null;
		hashEntriesRuns = null;
		inMemoryEntries = null;
		memBufferFiles = null;
		onDiskEntries = null;
		treeMaps = null;
		resourcesFreed = true;
	}

	/**
	 * Returns the node to its pre-open state so it can be opened and run again.
	 */
	private void reset() {
		fileManager = null;
		hashEntriesRuns = null;
		inMemoryEntries = null;
		memBufferFiles = null;
		onDiskEntries = null;
		treeMaps = null;
		resourcesFreed = true;
		runningTempVariables = null;
		state = STATE_INIT;
		currentEntry = 0;
		totalTuples = null;
		memIterator = null;
		toAskMorePages = true;

		// The template aggregates hold running state from the last run and are reinitialised.
		for (int i = 0; i < sAggregates.length; i++) {
			sAggregates[i].init();
		}

	}

	/**
	 * Closes the input first, then releases memory and resets state.
	 */
	public void closeInternal() {
		inputPlanNode.close();
		freeResources();
		reset();
	}

	/**
	 * Cancellation is only passed to the input; nextInternal then sees the canceled query context.
	 */
	public void cancelInternal() {
		inputPlanNode.cancel();
	}

	public int[] getOutputSizes() throws LeSelectException {
		// The result is computed once and cached in outputSizes.
		if (outputSizes != null)
			return outputSizes;

		if (inputPlanNode == null)
			throw new LeSelectInternalException("Internal error: input plans not set");

		int[] inputSizes = inputPlanNode.getOutputSizes();
		int[] inputScales = inputPlanNode.getOutputScales();

		// compute sizes of output columns
		outputSizes = new int[groupByIndices.length + columnsIndex.length];
		// Group columns keep their input size.
		for (int i = 0; i < groupByIndices.length; i++) {
			// the columns to group on have the same sizes and scales as in the input
			outputSizes[i] = inputSizes[groupByIndices[i]];
		}
		// Aggregate result sizes depend on the function and on the type, size and scale of the
		// input column.
		for (int i = 0; i < sAggregates.length; i++) {
			outputSizes[groupByIndices.length + i] =
				AggregateFunction.getResultSize(aggregateFunctions[i],
					inputPlanNode.getOutputType(columnsIndex[i]),
					inputSizes[columnsIndex[i]],
					inputScales[columnsIndex[i]]);
		}
		// Narrowed the same way as the output variables, so the positions match.
		outputSizes = retainColumns(outputSizes, getColumnsToRetain());
		if (TraceLog.S.wouldTrace())
			logSize(this.getClass().getName(), getOutputTypes(), outputSizes);
		return outputSizes;
	}

	/**
	 * Mirrors getOutputSizes, for scales.
	 */
	public int[] getOutputScales() throws LeSelectException {
		if (outputScales != null)
			return outputScales;

		if (inputPlanNode == null)
			throw new LeSelectInternalException("Internal error: input plans not set");

		int[] inputSizes = inputPlanNode.getOutputSizes();
		int[] inputScales = inputPlanNode.getOutputScales();

		// compute scales of output columns
		outputScales = new int[groupByIndices.length + columnsIndex.length];
		for (int i = 0; i < groupByIndices.length; i++) {
			// the columns to group on have the same sizes and scales as in the input
			outputScales[i] = inputScales[groupByIndices[i]];
		}
		for (int i = 0; i < sAggregates.length; i++) {
			outputScales[groupByIndices.length + i] =
				AggregateFunction.getResultScale(aggregateFunctions[i],
					inputPlanNode.getOutputType(columnsIndex[i]),
					inputSizes[columnsIndex[i]],
					inputScales[columnsIndex[i]]);
		}
		outputScales = retainColumns(outputScales, getColumnsToRetain());
		if (TraceLog.S.wouldTrace())
			logScale(this.getClass().getName(), getOutputTypes(), outputScales);
		return outputScales;
	}

	/**
	 * Called from the constructor to size the schema, so it must follow the runningVariables
	 * layout slot by slot.
	 */
	private int[] getRunningVariableSizes() throws LeSelectException {
		if (inputPlanNode == null)
			throw new LeSelectInternalException("Internal error: input plans not set");

		int[] runningVariableSizes = new int[runningVariables.length];
		int[] inputSizes = inputPlanNode.getOutputSizes();
		// The columns to group on have the same sizes as in the input
		for (int i = 0; i < groupByIndices.length; i++) {
			runningVariableSizes[i] = inputSizes[groupByIndices[i]];
		}

		// append running information for aggregates
		int runningVariablesCursor = groupByIndices.length;
		// Each aggregate adds as many sizes as it has running holders, in aggregate order.
		for (int i = 0; i < sAggregates.length; i++) {
			int[] aggregateRunningSizes =
				ExecutableAggregate.computeRunningSize(aggregateFunctions[i], inputPlanNode.getOutputType(columnsIndex[i]), inputSizes[columnsIndex[i]]);
			for (int j = 0; j < aggregateRunningSizes.length; j++) {
				runningVariableSizes[runningVariablesCursor++] = aggregateRunningSizes[j];
			}
		}
		return runningVariableSizes;
	}

	/**
	 * Writes the plan text, for example agg_groupby(<child>, {c0, c2}, {NAME(all c3)}), with each
	 * collation added after its column.
	 */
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

		// The input plan comes first, then the group columns, then the aggregates.
		outBuffer.append(getOptreeName("agg_groupby", displayId));
		outBuffer.append("(");
		outBuffer.append(indentStr);

		// The child is printed with deeper indentation when doIndent is set.
		inputPlanNode.toIndentedString(outBuffer, newIndentation, doIndent, displayId);
		outBuffer.append(commaStr);

		outBuffer.append("{");
		for (int i = 0; i < groupByIndices.length; i++) {
			if (i > 0)
				outBuffer.append(", ");
			outBuffer.append("c" + groupByIndices[i]);
			CollationFactory.printCollationParameter(outBuffer, groupByCollations[i]);
		}
		outBuffer.append("}, ");

		outBuffer.append("{");
		for (int i = 0; i < columnsIndex.length; i++) {
			if (i > 0)
				outBuffer.append(", ");
			outBuffer.append(AggregateFunction.getName(aggregateFunctions[i]));
			outBuffer.append("(");
			if (distinctClauses[i])
				outBuffer.append("distinct ");
			else
				outBuffer.append("all ");
			outBuffer.append("c" + columnsIndex[i]);
			outBuffer.append(")");
			CollationFactory.printCollationParameter(outBuffer, aggregateCollations[i]);
		}
		outBuffer.append("}");

		// append columns to retain
		appendColumnsToRetain(outBuffer, commaStr);

		outBuffer.append(")");
	}

	/**
	 * Writes a Graphviz node for this operator followed by its child's nodes, and returns the next
	 * free node number from the child.
	 */
	public int toDotString(StringBuffer sb, int nodeCount) {
		sb.append(nodeCount + " [label=\"AggGroupBy\\n");

		sb.append("{");
		for (int i = 0; i < groupByIndices.length; i++) {
			if (i > 0)
				sb.append(", ");
			sb.append("c" + groupByIndices[i]);
		}
		sb.append("}, ");

		sb.append("{");
		for (int i = 0; i < columnsIndex.length; i++) {
			if (i > 0)
				sb.append(", ");
			sb.append(AggregateFunction.getName(aggregateFunctions[i]));
			sb.append("(");
			if (distinctClauses[i])
				sb.append("distinct ");
			else
				sb.append("all ");
			sb.append("c" + columnsIndex[i]);
			sb.append(")");
		}
		sb.append("}");

		sb.append("\",  shape=box, style=filled,  peripheries=2,  " + "color=gray,  fontcolor=black, fontname=Arial];\n");

		// The child is numbered nodeCount + 1, and an edge is drawn from this node to it.
		int afterChild = inputPlanNode.toDotString(sb, nodeCount + 1);
		sb.append(nodeCount + " -> " + (nodeCount + 1) + ";\n");
		return afterChild;
	}

	protected boolean doesConsumeMemory() {
		return true;
	}

	/**
	 * Three pages of running tuples are required, which initialize checks after its memory
	 * requests.
	 */
	public long getMinMemory() throws LeSelectException {
		return this.schema.getMemorySize(3);
	}

	public int getNodeType() {
		return NodeType.MERGED_BASED_GROUPBY;
	}

}
