/*
 * Computes grouped aggregates by hashing input rows into a prime number of entries, sorting each
 * entry on the group-by columns, and walking runs of equal keys. nextInternal drives a small state
 * machine. The first call reads the first input row and runs initialize, which sizes pages and
 * entries and then calls phase1 to read the whole input. Each later call yields one group through
 * nextGroup: first from entries kept in memory, then from on-disk entries, whose runs phase2
 * merges on first use. Aggregates write into value holders that also serve as output variables.
 * freeResources and reset give back pages and restore the initial fields.
 */
package com.torvevia.datafederator.server.engine.executor;

import com.torvevia.datafederator.server.engine.AggregateFunction;
import com.torvevia.datafederator.server.engine.QueryEngineExceptionHelper;
import com.torvevia.datafederator.server.engine.QueryPlan;
import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.engine.common.Heap;
import com.torvevia.datafederator.server.engine.executor.aggregates.AggregateFunctionFactory;
import com.torvevia.datafederator.server.engine.executor.buffer.BufferFileManagerImpl;
import com.torvevia.datafederator.server.engine.executor.buffer.BuffersOnShareFileImpl;
import com.torvevia.datafederator.server.engine.executor.buffer.MemoryUtil;
import com.torvevia.datafederator.server.engine.executor.buffer.TupleComparatorImpl;
import com.torvevia.datafederator.server.engine.executor.holders.ValueHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectInternalException;
import com.torvevia.datafederator.server.util.collate.Collation;
import com.torvevia.datafederator.server.util.collate.CollationFactory;
import com.sap.tracelog.TraceLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Executes a aggregation query (Group by) with an order based algorithm.
 * <p>
 * This class performs a group by and eventually aggregates of some of the colums. If the number of groups do not fit in
 * memory, a divide and conquer algorithm is executed.
 * </p>
 * <p>
 * It supports DISTINCT aggregates; the distinct aggregates ignore duplicates inside each group.
 * </p>
 * <p>
 * The algorithm is decomposed into 3 phases:
 * <ul>
 * <li>phase 1: read input and partition into smaller pieces called "entries". Entries are numbered from 0 to
 * {@code nbHashEntries-1}, and the partitioning consists in grouping tuples that hash on the same entry number. Entries
 * that do not fit into memory are written as sorted runs onto the disk.</li>
 * <li>phase 2: the runs of each entry on the disk are merged into a single sorted run.</li>
 * <li>phase 3: retrieve groups, first from the entries in memory, then from the entries on the disk, and do the
 * aggregation.</li>
 * </ul>
 * </p>
 */
public class
	OrderBasedGroupByAggregate
	extends ExecutableMemoryConsumerNode
{
	/**
	 * Initial state
	 */
	private static final int STATE_INIT = 0;

	/**
	 * Phase 1 done, groups can be retrieved
	 */
	private static final int STATE_ORDER_DONE = 2;

	/**
	 * End state
	 */
	private static final int STATE_END = 4;

	/**
	 * Arrays containing info about group by identifiers, distinct identifiers, aggregate identifiers, collations etc.
	 */
	private int[] columnsIndex = null;

	/**
	 * One collation per aggregate, parallel to columnsIndex; it is passed to the aggregate factory
	 * and printed in plan strings.
	 */
	private Collation[] aggregateCollations = null;

	/**
	 * Input column of each non-distinct aggregate, in the same order as sAggregates, so
	 * simpleIndexes[i] is the column fed to sAggregates[i] on the memory path.
	 */
	private int[] simpleIndexes = null;

	/**
	 * Each input column used by at least one DISTINCT aggregate, listed once in first-seen order;
	 * DISTINCT aggregates at positions 1 and 2 both on column 3 give the single entry {3}.
	 */
	private int[] distinctIndexes = null;

	/**
	 * Collation of the first DISTINCT aggregate seen on each distinct column; later aggregates on
	 * the same column do not change it.
	 */
	private Collation[] distinctCollations = null;

	/**
	 * Input columns forming the group key; phase 1 hashes them and groupComparator orders on them.
	 */
	private int[] groupByIndices = null;

	private Collation[] groupByCollations = null;

	/**
	 * Output holders: the group-by input holders first, then one result holder per aggregate in
	 * columnsIndex order.
	 */
	private ValueHolder[] variables = null;

	/**
	 * Non-distinct aggregates; each receives every row of a group.
	 */
	private ExecutableAggregate[] sAggregates = null;

	/**
	 * dAggregates[i] holds every DISTINCT aggregate over column distinctIndexes[i]; all of them
	 * receive each distinct value of the group once.
	 */
	private ExecutableAggregate[][] dAggregates = null;

	private ExecutableNode inputPlanNode = null;

	/**
	 * Moves from INIT to ORDER_DONE after phase 1, and to END when the input is empty or no group
	 * is left; openInternal and reset set it back to INIT.
	 */
	private int state = STATE_INIT;

	/**
	 * All general attributes assocciated with memories, files etc.
	 */
	private BufferFileManager fileManager, dFileManagers[];

	/**
	 * Per entry buffer holding that entry's rows in memory; the slot becomes null once the entry
	 * is spilled, found empty, or fully returned.
	 */
	private BuffersOnShareFileImpl[] memBufferFiles = null;

	/**
	 * Per entry list of sorted runs written to disk in phase 1; phase2ForEntry merges the list to
	 * one run and then sets the slot to null.
	 */
	private ArrayList[] hashEntriesRuns = null;

	/**
	 * Per distinct column scratch buffer holding single-column values of the current disk group.
	 */
	private RandomAccessBufferFile[] distinctMemBufferFiles = null;

	/**
	 * Per distinct column list of sorted runs of distinct values spilled while one disk group is
	 * processed; stays null when the group's values fit in memory.
	 */
	private ArrayList[] dAggRuns = null;

	/**
	 * hashEntryMem holds for each entry the references to its tuples, to be sorted.
	 */
	private TupleAddress[][] hashEntryMem = null;

	/**
	 * Per distinct column addresses of the distinct values kept in distinctMemBufferFiles, in the
	 * order they were first seen.
	 */
	private TupleAddress[][] dMemTuples = null;

	/**
	 * Treemap to store for each groups the distinct tuples
	 */
	private TreeMap[] treeMaps = null;

	/**
	 * Orders full input tuples by the group-by columns and collations; used to sort entries, to
	 * order the merge heap and to find group boundaries.
	 */
	private TupleComparator groupComparator = null;

	/**
	 * Compare one-column tuples of the distinct schemas on their column 0.
	 */
	private TupleComparator[] dSingleValueComparators = null;

	/**
	 * Compare full input tuples on one distinct column; built only when at least one entry stays
	 * in memory.
	 */
	private TupleComparator[] distinctComparators = null;

	private TupleAddress firstGroupTupleMemory = null;

	/**
	 * Address of the first row of the next group on the current disk entry; null means the next
	 * call must open and load that entry's run first.
	 */
	private TupleAddress firstGroupTupleDisk = null;

	/**
	 * Index in hashEntryMem of the first row of the next memory group; -1 means start at 0 of a
	 * new entry.
	 */
	private int firstGroupTupleIndex = -1;

	/**
	 * Holds a copy of the current disk group's first row, so the key stays comparable while the
	 * run advances and its pages are reloaded.
	 */
	private RandomAccessBufferFile tempBufferFile = null;

	/**
	 * Ordered set used to merge distinct runs; add returning false means the value is already
	 * present, so that tuple is skipped as a duplicate.
	 */
	private TreeSet distinctSet = null;

	/**
	 * Pages this node's file manager may use; grows when initialize or askMoreMemoryPages obtains
	 * memory.
	 */
	private int nbPages = 0;

	/**
	 * Tuples per page, used to size the arrays of tuple addresses.
	 */
	private int pageCapacity = 0;

	/**
	 * First prime after the configured partition count; used as the entry count when enough pages
	 * are available.
	 */
	private int recommendedNbPartitions;

	/**
	 * Rows currently held in memory per entry; a spill resets the entry's count to 0.
	 */
	private int[] totalTuples = null;

	private int[] aggregateFunctions = null;

	private boolean[] distinctClauses = null;

	/**
	 * Integer entry numbers kept wholly in memory, returned from the head of the list; null when
	 * there were none or all have been returned.
	 */
	private ArrayList inMemoryEntries = null;

	/**
	 * Holds Integer entry numbers after phase 1; phase2 replaces each one with the entry's single
	 * merged run.
	 */
	private ArrayList onDiskEntries = null;

	private boolean phase2Done = false;

	/**
	 * Prime number of entries; each row goes to its hash value modulo this count.
	 */
	private int nbHashEntries = 0;

	/**
	 * Created on first merge with nbPages - 1 slots and reused for every entry.
	 */
	private Heap mergeHeap = null;

	/**
	 * Describes the full input tuple; used for page counts and memory sizes.
	 */
	private Schema schema;

	/**
	 * Single-column schema for each distinct column.
	 */
	private Schema[] dSchemas;

	/**
	 * True while no pages are held; initialize sets it false and freeResources sets it back, so
	 * freeResources does its work once per run.
	 */
	private boolean resourceFreed = true;

	/**
	 * Cleared after the first failed memory request or the first spill; after that, a full entry
	 * is spilled without asking for memory.
	 */
	private boolean toAskMorePages = true;

	/**
	 * Builds one aggregate per entry of columnsIndex and sorts them into simple and distinct
	 * groups. Example: columnsIndex {2,3,3} with distinct {false,true,true} gives sAggregates
	 * [a0], simpleIndexes {2}, distinctIndexes {3} and dAggregates [[a1,a2]], while variables
	 * keeps the group-by holders followed by the results of a0, a1 and a2.
	 */
	public
		OrderBasedGroupByAggregate( final int id,
									final QueryPlan inputPlan,
									final int[] columnsIndex,
									final int[] aggregateFunctions,
									final boolean[] distinctClauses,
									final Collation[] aggregateCollations,
									final int[] groupByIndices,
									final Collation[] groupByCollations,
									final int[] conversionTypes,
									final int[] columnsToRetain,
									final ServerQueryContext queryContext )
		throws LeSelectException
	{
		super( id, queryContext );

		this.columnsIndex = columnsIndex;
		this.aggregateCollations = aggregateCollations;
		this.aggregateFunctions = aggregateFunctions;
		this.distinctClauses = distinctClauses;
		this.groupByIndices = groupByIndices;
		this.groupByCollations = groupByCollations;
		inputPlanNode = (ExecutableNode) inputPlan;
		setInputVariables( inputPlanNode );

		variables = new ValueHolder[groupByIndices.length + columnsIndex.length];
		for ( int i = 0; i < groupByIndices.length; i++ ) {
			// The group-by output holders are the same objects as the input holders, so the output
			// shows whatever row of the group was last loaded into the input variables.
			variables[i] = inputVariables[groupByIndices[i]];
		}

		ArrayList simpleAggregates = new ArrayList();
		ArrayList dIndexesArray = new ArrayList();
		ArrayList<Collation> dCollationsArray = new ArrayList<Collation>();
		ArrayList distinctAggregates = new ArrayList();
		ExecutableAggregate agg = null;

		for ( int i = 0; i < columnsIndex.length; i++ ) {

			agg = AggregateFunctionFactory.createAggregateFunction( aggregateFunctions[i],
																	inputVariables[columnsIndex[i]],
																	aggregateCollations[i] );
			// The result holder is placed by aggregate position whether or not it is DISTINCT, so
			// the output order always follows columnsIndex.
			variables[i + groupByIndices.length] = agg.getValueHolder();

			if ( distinctClauses[i] ) {
				Integer inputIndex = new Integer( columnsIndex[i] );
				Collation inputCollation = aggregateCollations[i];
				ArrayList aggIndexes = null;

				// indexOf compares Integer values, so a second DISTINCT aggregate on the same
				// column joins the existing list instead of adding a column.
				int indexOfIndex = dIndexesArray.indexOf( inputIndex );
				if ( indexOfIndex < 0 ) {
					dIndexesArray.add( inputIndex );
					dCollationsArray.add( inputCollation );
					aggIndexes = new ArrayList();
					distinctAggregates.add( aggIndexes );
				}

				else {
					aggIndexes = (ArrayList) distinctAggregates.get( indexOfIndex );
				}
				aggIndexes.add( agg );
			}

			else {
				simpleAggregates.add( agg );
			}
		}

		this.sAggregates = (ExecutableAggregate[]) simpleAggregates.toArray( new ExecutableAggregate[simpleAggregates
			.size()] );

		this.simpleIndexes = new int[simpleAggregates.size()];
		int simpleCount = 0;
		// A second pass over distinctClauses keeps simpleIndexes aligned with the order in which
		// simple aggregates were added.
		for ( int i = 0; i < columnsIndex.length; i++ ) {
			if ( !this.distinctClauses[i] ) {
				simpleIndexes[simpleCount++] = columnsIndex[i];
			}
		}

		this.distinctIndexes = new int[dIndexesArray.size()];
		this.distinctCollations = new Collation[distinctIndexes.length];
		this.dAggregates = new ExecutableAggregate[distinctIndexes.length][];
		for ( int i = 0; i < distinctIndexes.length; i++ ) {
			this.distinctIndexes[i] = ( (Integer) dIndexesArray.get( i ) ).intValue();
			this.distinctCollations[i] = dCollationsArray.get( i );
			ArrayList aggIndexes = (ArrayList) distinctAggregates.get( i );
			this.dAggregates[i] = (ExecutableAggregate[]) aggIndexes.toArray( new ExecutableAggregate[aggIndexes.size()] );
		}

		simpleAggregates = null;
		dIndexesArray = null;
		dCollationsArray = null;
		distinctAggregates = null;

		setOutputVariables( variables, columnsToRetain );

		// The schema covers all input columns because whole input rows are buffered and spilled.
		schema =
			new Schema( inputVariables, 0, inputVariables.length, inputPlanNode.getOutputSizes(), queryContext );
	}

	@Override
	public void
		openInternal()
		throws LeSelectException
	{
		super.openInternal();
		// Resetting the state makes a reopened node start again from phase 1.
		state = STATE_INIT;
	}

	@Override
	public boolean
		nextInternal()
		throws LeSelectException
	{

		// An empty input goes straight to END without allocating anything; otherwise the row just
		// read is the first one phase1 consumes, since phase1 loops with do/while.
		if ( state == STATE_INIT ) {
			if ( !inputPlanNode.next() ) {
				state = STATE_END;
				return false;
			}
			initialize();
		}

		if ( state == STATE_ORDER_DONE ) {
			// Each successful call leaves one finished group in the output holders.
			if ( nextGroup() ) {
				return true;
			}
			state = STATE_END;
		}

		// After the first call freeResources returns at once because resourceFreed is set, so
		// later calls at END only return false.
		if ( state == STATE_END ) {
			// release the temporary files as soon as the last group has been returned
			freeResources();
			return false;
		}
		return false;
	}

	/**
	 * This method is called with the first input. It computes the number of pages and of hash entries, allocates the
	 * buffer files of each entry and the group comparator, then runs phase 1.
	 * 
	 * @throws LeSelectException
	 */
	private void
		initialize()
		throws LeSelectException
	{

		final long minMemory = getMinMemory();

		if ( TraceLog.S.wouldTrace() ) {
			TraceLog.S( "schema size: " + schema.getTupleSize() );
		}

		final int partitionMin =
			queryContext.getExecutionParameters().getOrderAggregateNbPartitions();
		// Example: a configured count of 10 gives the first prime after 10 as the recommended
		// entry count.
		recommendedNbPartitions = PrimeNumberGenerator.getFirstPrimeAfter( partitionMin );

		// Registration with the memory manager comes before its capacity is read and before any
		// memory is requested.
		register();

		nbPages = schema.getNumberOfRealPages( opManager.getMemoryCapacity() );
		pageCapacity = opManager.getBufferCapacity();

		TraceLog
			.S( "start with number of pages: " + nbPages + ", recommended number of partitions: " + recommendedNbPartitions );

		// Each entry needs two pages and one page is kept apart. Example: 11 recommended entries
		// need 23 pages; with 15 pages it asks for 8 more. If only 4 pages are granted, nbPages
		// becomes 19, (19 - 1) / 2 gives 9, and the prime below 9 gives 7 entries.
		if ( nbPages < 1 + 2 * recommendedNbPartitions ) {
			final long memoryToGet =
				schema.getMemorySize( 1 + 2 * recommendedNbPartitions - nbPages );
			final long memoryGot = opManager.increaseMemoryCapacity( memoryToGet );
			if ( memoryToGet == memoryGot ) {
				nbPages = 1 + 2 * recommendedNbPartitions;
			}

			else {
				final int gotPages = schema.getNumberOfRealPages( memoryGot );
				if ( gotPages > 0 ) {
					nbPages += gotPages;
				}
			}
			// split the pages between the hash entries (1 page kept apart)
			nbHashEntries = ( nbPages - 1 ) / 2;
			nbHashEntries = PrimeNumberGenerator.getFirstPrimeBefore( nbHashEntries );
		}

		else {
			nbHashEntries = recommendedNbPartitions;
		}

		// If the capacity is still below getMinMemory after the request, the node unregisters
		// before throwing, so it holds no memory.
		if ( opManager.getMemoryCapacity() < minMemory ) {
			final long maxMemCapacity = opManager.getMemoryCapacity();
			unregister();
			throw ExecutorExceptionHelper.insufficientMemory( "GroupByAggregate",
															  maxMemCapacity,
															  minMemory );
		}

		fileManager = new BufferFileManagerImpl( opManager, nbPages, schema );

		// Pages per entry with one page kept apart; e.g. 19 pages and 7 entries give 18 / 7 = 2
		// pages, so each address array holds 2 * pageCapacity addresses.
		final int eMemPages = ( nbPages - 1 ) / nbHashEntries;

		if ( TraceLog.S.wouldTrace() ) {
			TraceLog.S( "number of entries in hash: " + nbHashEntries + ", pages per hash entry: " +
						eMemPages + ", capacity of each entry: " + ( eMemPages * pageCapacity ) );
		}

		hashEntriesRuns = new ArrayList[nbHashEntries];
		memBufferFiles = new BuffersOnShareFileImpl[nbHashEntries];
		hashEntryMem = new TupleAddress[nbHashEntries][];
		groupComparator = new TupleComparatorImpl( groupByIndices, groupByCollations );

		for ( int j = 0; j < nbHashEntries; j++ ) {
			hashEntryMem[j] = new TupleAddress[eMemPages * pageCapacity];
			// Every entry starts with a one-page shared buffer file that grows through
			// incrementPages.
			memBufferFiles[j] = (BuffersOnShareFileImpl) fileManager.createSharedBufferFile( 1 );
			hashEntriesRuns[j] = new ArrayList();
		}

		if ( TraceLog.S.wouldTrace() ) {
			TraceLog.S( "init done, begin hash-order algorithm" );
		}

		// From here on pages are held, so freeResources must run.
		resourceFreed = false;

		phase1();
	}

	/**
	 * Reads all the input tuples and puts each of them into the hash entry of its group by columns. When an entry is
	 * full and no more memory can be obtained, its tuples are sorted and written as a run onto the disk. At the end,
	 * each entry is either kept in memory or written to the disk.
	 */
	private void
		phase1()
		throws LeSelectException
	{

		totalTuples = new int[nbHashEntries];

		int hashEntry = -1;

		do {
			// Masking the sign bit keeps the modulo non-negative, so a negative hash still maps
			// into 0..nbHashEntries-1.
			hashEntry =
				( HashFunction.getHashCode( inputVariables, groupByIndices, groupByCollations ) & 0x7FFFFFFF ) %
				nbHashEntries;
			memBufferFiles[hashEntry].write( inputVariables, 0, inputVariables.length );
			// The left side's index is evaluated first, so the count is already incremented and
			// totalTuples - 1 on the right names the same slot; any address object left there by
			// an earlier spill is passed to getCurrentTupleAddress.
			hashEntryMem[hashEntry][totalTuples[hashEntry]++] =
				memBufferFiles[hashEntry].getCurrentTupleAddress( hashEntryMem[hashEntry][totalTuples[hashEntry] - 1] );
			// the entry is full: grow it, or sort it and write it as a run
			if ( totalTuples[hashEntry] == hashEntryMem[hashEntry].length ) {
				// askMoreMemoryPages grows every entry's address array, but only this entry's
				// buffer file gets another page here.
				if ( askMoreMemoryPages() ) {
					fileManager.incrementPages( memBufferFiles[hashEntry] );
				}

				else {
					// Spill: the addresses are sorted by group key, the rows are written in that
					// order to a new run page by page, and the memory buffer and count are cleared
					// so the entry refills from zero.
					RandomAccessBufferFile bf =
						(RandomAccessBufferFile) fileManager.createSharedBufferFile( 1 );
					hashEntriesRuns[hashEntry].add( bf );
					Arrays.sort( hashEntryMem[hashEntry], 0, totalTuples[hashEntry], groupComparator );
					for ( int j = 0; j < totalTuples[hashEntry]; j++ ) {
						bf.write( hashEntryMem[hashEntry][j] );
						if ( bf.overflow() ) {
							bf.save();
							bf.clear();
						}
					}
					bf.save();
					bf.close();
					fileManager.free( bf );
					memBufferFiles[hashEntry].clear();
					totalTuples[hashEntry] = 0;
					// After one spill no more memory is requested, so later full entries spill at
					// once.
					toAskMorePages = false;
				}
			}

			else

				if ( memBufferFiles[hashEntry].overflow() ) {
					fileManager.incrementPages( memBufferFiles[hashEntry] );
				}
		} while ( inputPlanNode.next() );

		if ( TraceLog.S.wouldTrace() ) {
			fileManager.status();
		}

		// Each entry ends in one of three ways: rows and no runs stay in memory, sorted and
		// reopened for reading; rows and runs have their last rows spilled as one more run and
		// their memory freed; no rows frees the buffer and keeps the entry on disk only if it
		// already had runs.
		for ( int i = 0; i < nbHashEntries; i++ ) {

			if ( totalTuples[i] > 0 ) {

				if ( hashEntriesRuns[i].size() == 0 ) {

					if ( TraceLog.S.wouldTrace() ) {
						TraceLog.S( "entry in memory: " + i + ". no tuples: " + totalTuples[i] );
					}
					Arrays.sort( hashEntryMem[i], 0, totalTuples[i], groupComparator );
					memBufferFiles[i].close();
					memBufferFiles[i].openRead();
					if ( inMemoryEntries == null ) {
						inMemoryEntries = new ArrayList();
					}
					inMemoryEntries.add( new Integer( i ) );

				}

				else {
					Arrays.sort( hashEntryMem[i], 0, totalTuples[i], groupComparator );
					RandomAccessBufferFile bf =
						(RandomAccessBufferFile) fileManager.createSharedBufferFile( 1 );
					hashEntriesRuns[i].add( bf );
					for ( int j = 0; j < totalTuples[i]; j++ ) {
						bf.write( hashEntryMem[i][j] );
						if ( bf.overflow() ) {
							bf.save();
							bf.clear();
						}
					}
					bf.save();
					bf.close();
					fileManager.free( bf );
					memBufferFiles[i].close();
					fileManager.free( memBufferFiles[i] );
					memBufferFiles[i] = null;

					if ( TraceLog.S.wouldTrace() ) {
						TraceLog.S( "entry on disk: " + i + ". no of runs: " + hashEntriesRuns[i].size() );
					}

					if ( onDiskEntries == null ) {
						onDiskEntries = new ArrayList();
					}
					onDiskEntries.add( new Integer( i ) );
				}

			}

			else {
				memBufferFiles[i].close();
				fileManager.free( memBufferFiles[i] );
				memBufferFiles[i] = null;

				if ( hashEntriesRuns[i].size() > 0 ) {
					if ( onDiskEntries == null ) {
						onDiskEntries = new ArrayList();
					}
					onDiskEntries.add( new Integer( i ) );
				}
			}

		}

		if ( TraceLog.S.wouldTrace() ) {
			fileManager.status();
		}

		if ( inMemoryEntries != null ) {
			if ( TraceLog.S.wouldTrace() ) {
				TraceLog.S( "number of entries that rest into memory: " + inMemoryEntries.size() );
			}
			// Distinct comparators are needed only by the memory path, which sorts rows of a group
			// by one distinct column.
			distinctComparators = new TupleComparator[this.distinctIndexes.length];
			for ( int i = 0; i < distinctComparators.length; i++ ) {
				distinctComparators[i] =
					new TupleComparatorImpl( new int[] {distinctIndexes[i]},
											 new Collation[] {distinctCollations[i]} );
			}
		}

		if ( TraceLog.S.wouldTrace() && onDiskEntries != null ) {
			TraceLog.S( "number of entries that rest on disk: " + onDiskEntries.size() );
		}

		if ( TraceLog.S.wouldTrace() ) {
			TraceLog.S( "phase 1 done, groups can be detected" );
		}

		state = STATE_ORDER_DONE;
	}

	/**
	 * Asks for more memory and spreads the pages obtained over the hash entries.
	 * 
	 * @return true if every entry could be enlarged
	 */
	private boolean
		askMoreMemoryPages()
		throws LeSelectException
	{
		if ( !toAskMorePages ) {
			return false;
		}

		// Asks for 15 percent of the current pages; e.g. 19 pages gives (int) 2.85 = 2 pages.
		final int toGet = (int) ( nbPages * 0.15 ); // [TODO] Find good value of nb pages
		// to increase
		final long memoryToGet = schema.getMemorySize( toGet );
		final long defaultGot = opManager.increaseMemoryCapacity( memoryToGet );

		if ( TraceLog.S.wouldTrace() ) {
			TraceLog.S( "[phase 1] got more memory:" + MemoryUtil.memorySizeToString( defaultGot ) );
		}

		// add a certain number of pages for each entry
		if ( defaultGot > 0 ) {
			final int gotPages = schema.getNumberOfRealPages( defaultGot );
			// Pages are split evenly among entries; 2 pages over 7 entries gives 0, so the memory
			// is given back and later calls return false at once.
			final int nbExtraEntry = gotPages / hashEntryMem.length;
			if ( nbExtraEntry == 0 ) {
				if ( TraceLog.S.wouldTrace() ) {
					TraceLog.S( "[phase 1] could not increase the number of real pages for each entry, abording request." );
				}
				opManager.decreaseMemoryCapacity( defaultGot );
				toAskMorePages = false;
				return false;
			}
			if ( TraceLog.S.wouldTrace() ) {
				TraceLog.S( "[phase 1] increase each entry with " + nbExtraEntry + " pages" );
			}
			nbPages += gotPages;
			// Raising the page limit lets the file manager hand out the newly obtained pages.
			fileManager.setMaxPages( nbPages );
			// Every entry's address array grows by the same number of pages, and copying keeps the
			// addresses already stored.
			for ( int i = 0; i < hashEntryMem.length; i++ ) {
				TupleAddress[] newMemTuples =
					new TupleAddress[pageCapacity * nbExtraEntry + hashEntryMem[i].length];
				System.arraycopy( hashEntryMem[i], 0, newMemTuples, 0, hashEntryMem[i].length );
				hashEntryMem[i] = newMemTuples;
			}
			if ( TraceLog.S.wouldTrace() ) {
				TraceLog.S( "[phase 1] length of each entry is from now on " + hashEntryMem[0].length );
			}
			return true;
		}

		// No memory was granted, so later calls do not ask again.
		toAskMorePages = false;
		return false;
	}

	/**
	 * Find out if another group of tuples exists. First we exract the groups one by one from inMemoryEntries; then the
	 * remaining groups are extracted from onDiskEntries.
	 */
	private boolean
		nextGroup()
		throws LeSelectException
	{

		// Memory entries are drained first; when the list is empty it becomes null and the same
		// method is called again to move to the disk entries.
		if ( inMemoryEntries == null ) {

			if ( onDiskEntries == null ) {
				if ( TraceLog.S.wouldTrace() ) {
					TraceLog.S( "hash-order algorithm is done" );
				}
				return false;
			}

			else {

				// Phase 2 runs only once, on the first request for a disk group.
				if ( !phase2Done ) {
					phase2();
					if ( TraceLog.S.wouldTrace() ) {
						TraceLog.S( "phase2 done, retrieving from runs" );
					}
					phase2Done = true;
				}

				// Each finished disk entry is removed from the list, so an empty list means no
				// groups are left.
				if ( onDiskEntries.size() == 0 ) {
					onDiskEntries = null;
					if ( TraceLog.S.wouldTrace() ) {
						TraceLog.S( "finished to retrieve from the disk" );
					}
					return false;
				}

				nextHashOrderGroupFromDisk();
			}

		}

		else {

			if ( inMemoryEntries.size() == 0 ) {
				inMemoryEntries = null;
				if ( TraceLog.S.wouldTrace() ) {
					TraceLog.S( "finished to retrieve from memory" );
				}
				return nextGroup();
			}

			nextHashOrderGroupFromMemory();
		}
		return true;
	}

	/**
	 * Read one group of tuples at a time from the first hash entry in memory.<br>
	 * Then apply all the aggregate functions(both distinct and simple) on the rows of that group.<br>
	 * When the entry is exhausted, its buffer file is freed; otherwise the index is set to the first tuple of the next
	 * group.
	 */
	private void
		nextHashOrderGroupFromMemory()
		throws LeSelectException
	{

		// Always works on the head of the list; the entry is removed only when its last group has
		// been returned.
		final int hashEntry = ( (Integer) inMemoryEntries.get( 0 ) ).intValue();

		// if this is the first tuple that is processed, start reading from the beginning
		if ( firstGroupTupleIndex == -1 ) {
			firstGroupTupleIndex = 0;
		}
		firstGroupTupleMemory = hashEntryMem[hashEntry][firstGroupTupleIndex];
		int lastGroupTupleIndex = -1;
		int firstNextGroupTupleIndex = firstGroupTupleIndex;
		// Loading the group's first row into the input holders sets the group-by output values,
		// which are shared with those holders.
		memBufferFiles[hashEntry].read( firstGroupTupleMemory,
										inputVariables,
										0,
										inputVariables.length );

		for ( int i = 0; i < this.sAggregates.length; i++ ) {
			sAggregates[i].init();
		}

		// Rows are walked forward while their key equals the first row's. Example: sorted keys A,
		// A, B at 0..2 give a first group of rows 0 and 1, with index 2 saved for the next call;
		// the next call reaches 3, which equals the size, so the entry is finished.
		do {
			for ( int i = 0; i < sAggregates.length; i++ ) {
				sAggregates[i].increment( hashEntryMem[hashEntry][firstNextGroupTupleIndex],
										  simpleIndexes[i] );
			}
			firstNextGroupTupleIndex++;

			// was this the last tuple in the table?
			if ( firstNextGroupTupleIndex == memBufferFiles[hashEntry].size() ) {
				lastGroupTupleIndex = memBufferFiles[hashEntry].size() - 1;
				firstNextGroupTupleIndex = -1;
				break;
			}
		} while ( groupComparator.compare( firstGroupTupleMemory,
										   hashEntryMem[hashEntry][firstNextGroupTupleIndex] ) == 0 );

		for ( int i = 0; i < sAggregates.length; i++ ) {
			sAggregates[i].finalStep();
		}

		if ( firstNextGroupTupleIndex != -1 ) {
			lastGroupTupleIndex = firstNextGroupTupleIndex - 1;
		}

		// For each distinct column only the group's range is re-sorted on that column; rows
		// outside the range do not move, so the next group's index stays valid.
		for ( int i = 0; i < distinctIndexes.length; i++ ) {

			int firstDistinctValue = firstGroupTupleIndex;
			int lastSameValue = -1;

			Arrays.sort( hashEntryMem[hashEntry],
						 firstGroupTupleIndex,
						 lastGroupTupleIndex + 1,
						 distinctComparators[i] );

			for ( int k = 0; k < this.dAggregates[i].length; k++ ) {
				dAggregates[i][k].init();
			}

			// The inner loop skips every row equal to the current value, so each value reaches the
			// aggregates once; values 5, 5, 7 give increments with 5 and then 7.
			do {
				firstGroupTupleMemory = hashEntryMem[hashEntry][firstDistinctValue];
				lastSameValue = firstDistinctValue;
				do {
					lastSameValue++;
				} while ( lastSameValue != ( lastGroupTupleIndex + 1 ) &&
						  distinctComparators[i].compare( firstGroupTupleMemory,
														  hashEntryMem[hashEntry][lastSameValue] ) == 0 );

				for ( int k = 0; k < dAggregates[i].length; k++ ) {
					this.dAggregates[i][k].increment( firstGroupTupleMemory, distinctIndexes[i] );
				}
				firstDistinctValue = lastSameValue;
			} while ( firstDistinctValue <= lastGroupTupleIndex );
			for ( int k = 0; k < dAggregates[i].length; k++ ) {
				dAggregates[i][k].finalStep();
			}
		}

		// have we reached the end of the current hash index table ?
		if ( firstNextGroupTupleIndex == -1 ) {
			// this table needs no more processing so free its buffer file
			memBufferFiles[hashEntry].close();
			fileManager.free( memBufferFiles[hashEntry] );
			memBufferFiles[hashEntry] = null;
			inMemoryEntries.remove( 0 );
			firstGroupTupleIndex = -1;
			firstGroupTupleMemory = null;
			if ( TraceLog.S.wouldTrace() ) {
				TraceLog.S( "[memory entry] is done: " + hashEntry );
			}
		}

		else {

			// there are still more tuples left in the current hash entry
			firstGroupTupleIndex = firstNextGroupTupleIndex;
		}

		return;
	}

	/**
	 * Called from nextGroup to find the next group from the entries on the disk.<br>
	 */
	private void
		nextHashOrderGroupFromDisk()
		throws LeSelectException
	{

		// After phase2 the list holds merged runs, not entry numbers.
		RandomAccessBufferFile bufferFile =
			(RandomAccessBufferFile) onDiskEntries.get( 0 );

		TupleAddress currentTuple;

		// On the first group of an entry, the run gets one page, is opened and loaded, and its
		// first row becomes the group's first row.
		if ( firstGroupTupleDisk == null ) {
			fileManager.incrementPages( bufferFile );
			bufferFile.openRead();
			bufferFile.load();
			firstGroupTupleDisk = readNextTuple( bufferFile, null );
		}

		// A separate copy advances through the run while firstGroupTupleDisk stays on the group's
		// first row.
		currentTuple = firstGroupTupleDisk.duplicate();

		tempBufferFile.clear();
		// The first row is copied into the temporary buffer so the key can still be compared after
		// the run's pages are reloaded.
		firstGroupTupleDisk = tempBufferFile.write( firstGroupTupleDisk );

		// Per distinct column, the slot of a value that turned out to be a duplicate; the next
		// value is written over it so duplicates do not use space.
		TupleAddress emptySpace[] = new TupleAddress[distinctIndexes.length];
		final int[] totalTuplesFromMemory = new int[distinctIndexes.length];

		for ( int i = 0; i < distinctIndexes.length; i++ ) {

			// A previous group freed the scratch buffer's pages, so it gets a page again before
			// use.
			if ( distinctMemBufferFiles[i].getUsedPagesCount() == 0 ) {
				dFileManagers[i].incrementPages( distinctMemBufferFiles[i] );
			}

			distinctMemBufferFiles[i].clear();
			treeMaps[i].clear();

			for ( int j = 0; j < dAggregates[i].length; j++ ) {
				dAggregates[i][j].init();
			}
		}

		if ( sAggregates != null ) {
			for ( int i = 0; i < sAggregates.length; i++ ) {
				sAggregates[i].init();
			}
		}

		do {
			// put one tuple in memory
			bufferFile.read( currentTuple, inputVariables, 0, inputVariables.length );

			if ( sAggregates != null ) {
				for ( int i = 0; i < sAggregates.length; i++ ) {
					sAggregates[i].increment();
				}
			}

			for ( int i = 0; i < dAggregates.length; i++ ) {

				if ( emptySpace[i] == null ) {
					// Only the distinct column's value is written, as a one-column tuple in that
					// column's schema.
					distinctMemBufferFiles[i].write( inputVariables, distinctIndexes[i], 1 );

				}

				else {
					distinctMemBufferFiles[i].write( emptySpace[i],
													 inputVariables,
													 distinctIndexes[i],
													 1 );
				}

				emptySpace[i] =
					distinctMemBufferFiles[i].getCurrentTupleAddress( dMemTuples[i][totalTuplesFromMemory[i]] );

				// The tree map is keyed by value, so a value already seen leaves its slot in
				// emptySpace to be reused.
				if ( !treeMaps[i].containsKey( emptySpace[i] ) ) {
					treeMaps[i].put( emptySpace[i], emptySpace[i] );
					dMemTuples[i][totalTuplesFromMemory[i]++] = emptySpace[i];
					emptySpace[i] = null;
				}

				// With the address array one slot short of full, the distinct values seen so far
				// are written in tree map order as a sorted run and the memory is cleared, so a
				// later run may hold a value again.
				if ( ( totalTuplesFromMemory[i] + 1 ) == dMemTuples[i].length ) {
					Arrays.sort( dMemTuples[i], 0, totalTuplesFromMemory[i], dSingleValueComparators[i] );
					// write it to the disk
					if ( dAggRuns[i] == null ) {
						dAggRuns[i] = new ArrayList();
					}
					RandomAccessBufferFile bf =
						(RandomAccessBufferFile) dFileManagers[i].createBufferFile( 1 );
					dAggRuns[i].add( bf );
					Iterator iterator = treeMaps[i].keySet().iterator();
					while ( iterator.hasNext() ) {
						TupleAddress ta = (TupleAddress) iterator.next();
						bf.write( ta );
						if ( bf.overflow() ) {
							bf.save();
							bf.clear();
						}
					}
					bf.save();
					bf.close();
					dFileManagers[i].free( bf );
					TraceLog.S( "clearing..." );

					distinctMemBufferFiles[i].clear();
					totalTuplesFromMemory[i] = 0;
					treeMaps[i].clear();

				}

				else if ( distinctMemBufferFiles[i].overflow() ) {
					dFileManagers[i].incrementPages( distinctMemBufferFiles[i] );
				}
			}

			// Returns null at the end of the run; otherwise the loop stops at the first row with a
			// different key.
			currentTuple = readNextTuple( bufferFile, currentTuple );

		} while ( currentTuple != null && groupComparator
			.compare( currentTuple, firstGroupTupleDisk ) == 0 );

		// A column that spilled also spills its remaining values, so all its values are in runs
		// before merging.
		for ( int i = 0; i < dAggregates.length; i++ ) {
			if ( dAggRuns[i] != null && totalTuplesFromMemory[i] > 0 ) {
				Arrays.sort( dMemTuples[i], 0, totalTuplesFromMemory[i], dSingleValueComparators[i] );

				// write it to the disk
				RandomAccessBufferFile bf =
					(RandomAccessBufferFile) dFileManagers[i].createBufferFile( 1 );
				dAggRuns[i].add( bf );
				Iterator iterator = treeMaps[i].keySet().iterator();
				while ( iterator.hasNext() ) {
					TupleAddress ta = (TupleAddress) iterator.next();
					bf.write( ta );
					if ( bf.overflow() ) {
						bf.save();
						bf.clear();
					}
				}
				bf.save();
				bf.close();
				dFileManagers[i].free( bf );

			}

			if ( dAggRuns[i] != null ) {
				dFileManagers[i].free( distinctMemBufferFiles[i] );
			}
		}

		for ( int i = 0; i < sAggregates.length; i++ ) {
			sAggregates[i].finalStep();
		}

		// A column that never spilled already has each value once in dMemTuples, so the values go
		// straight to its aggregates.
		for ( int i = 0; i < dAggregates.length; i++ ) {
			if ( dAggRuns[i] == null ) {

				for ( int j = 0; j < totalTuplesFromMemory[i]; j++ ) {
					for ( int k = 0; k < dAggregates[i].length; k++ ) {
						dAggregates[i][k].increment( dMemTuples[i][j] );
					}
				}
				dFileManagers[i].free( distinctMemBufferFiles[i] );
			}
		}

		// Spilled columns are merged through a set ordered on column 0; distinctPhase2 runs only
		// when there are more runs than the column's page limit, and distinctPhase3 then feeds
		// each value once.
		for ( int i = 0; i < dAggregates.length; i++ ) {
			if ( dAggRuns[i] != null ) {
				distinctSet =
					new TreeSet( new TupleComparatorImpl( new int[] {0},
														  new Collation[] {distinctCollations[i]} ) );

				if ( dAggRuns[i].size() > dFileManagers[i].getMaxPages() ) {
					distinctPhase2( i );
				}
				distinctPhase3( i );
			}
			for ( int k = 0; k < this.dAggregates[i].length; k++ ) {
				dAggregates[i][k].finalStep();
			}
		}

		// A non-null tuple is the first row of the next group; otherwise the entry is finished,
		// freed and removed from the list.
		if ( currentTuple != null ) {
			firstGroupTupleDisk = currentTuple;
		}

		else {
			bufferFile.close();
			fileManager.free( bufferFile );
			bufferFile = null;

			onDiskEntries.remove( 0 );
			firstGroupTupleDisk = null;
			if ( TraceLog.S.wouldTrace() ) {
				TraceLog.S( "[disk entry] is done, remaining: " + onDiskEntries.size() );
			}

		}
		return;
	}

	/**
	 * Merges the runs of every entry on the disk into a single run, then allocates for each distinct column the buffer
	 * file manager, the buffer file, the comparator and the tree map used to detect distinct values.
	 */
	private void
		phase2()
		throws LeSelectException
	{
		// The list is rotated: each Integer is taken from the head and its merged run appended at
		// the tail, so [3, 8] becomes [run of 3, run of 8].
		final int noEntriesOnDisk = onDiskEntries.size();
		for ( int i = 0; i < noEntriesOnDisk; i++ ) {
			int currentEntry = ( (Integer) onDiskEntries.remove( 0 ) ).intValue();
			onDiskEntries.add( phase2ForEntry( currentEntry ) );
		}

		final int noDistincts = distinctIndexes.length;
		treeMaps = new TreeMap[noDistincts];
		dSingleValueComparators = new TupleComparator[noDistincts];
		distinctMemBufferFiles = new RandomAccessBufferFile[noDistincts];
		dMemTuples = new TupleAddress[noDistincts][];
		dAggRuns = new ArrayList[noDistincts];

		// Memory left after two pages is split evenly among the distinct columns; with no distinct
		// column the whole rest is used.
		final long restMemory = opManager.getMemoryCapacity() - schema.getMemorySize( 2 );
		final long dMem = noDistincts > 0 ? restMemory / noDistincts : restMemory;
		if ( TraceLog.S.wouldTrace() ) {
			TraceLog.S( "memory for each distinct: " + MemoryUtil.memorySizeToString( dMem ) );
		}

		tempBufferFile =
			(RandomAccessBufferFile) fileManager.createBufferFile( 1 );

		this.dSchemas = new Schema[noDistincts];
		this.dFileManagers = new BufferFileManager[noDistincts];

		final int[] inpuSizes = inputPlanNode.getOutputSizes();
		for ( int i = 0; i < noDistincts; i++ ) {
			int[] indexSizes = new int[1];
			indexSizes[0] = inpuSizes[distinctIndexes[i]];
			dSchemas[i] =
				new Schema( inputVariables, distinctIndexes[i], 1, indexSizes, queryContext );
			// One page per column is kept out of the count given to its file manager.
			int realPages = dSchemas[i].getNumberOfRealPages( dMem ) - 1;
			dFileManagers[i] = new BufferFileManagerImpl( opManager, realPages, dSchemas[i] );
			distinctMemBufferFiles[i] =
				(RandomAccessBufferFile) dFileManagers[i].createBufferFile( 1 );
			TraceLog.S( "creating buffer file manager " );
			TraceLog.S( "increment " + distinctMemBufferFiles[i].hashCode() + " -> " +
						dFileManagers[i].hashCode() );
			// The address array leaves one page of the column's limit unused; e.g. a limit of 5
			// pages gives 4 * pageCapacity addresses.
			dMemTuples[i] = new TupleAddress[( dFileManagers[i].getMaxPages() - 1 ) * pageCapacity];
			dSingleValueComparators[i] =
				new TupleComparatorImpl( new int[] {0}, new Collation[] {distinctCollations[i]} );
			treeMaps[i] = new TreeMap( dSingleValueComparators[i] );
		}
	}

	/**
	 * Merges the sorted runs of one entry on the disk, at most nbPages - 1 at a time, until a single run is left.
	 * 
	 * @return the single sorted run of the entry
	 */
	private BufferFile
		phase2ForEntry( final int entry )
		throws LeSelectException
	{

		if ( TraceLog.S.wouldTrace() ) {
			TraceLog.S( "hash-order phase2 for entry: " + entry + ". no of runs: " +
						hashEntriesRuns[entry].size() );
			TraceLog.S( "noPages available: " + nbPages );
			fileManager.status();
		}

		// Up to nbPages - 1 runs are merged per pass, with one page kept for the output. Example:
		// 19 pages and 40 runs give 40 - 18 + 1 = 23 runs, then 6, then 1.
		while ( hashEntriesRuns[entry].size() > 1 ) {

			if ( mergeHeap == null ) {
				mergeHeap = new Heap( nbPages - 1, groupComparator );
			}

			int noProcessed;
			RandomAccessBufferFile bufferFile, currentRun;
			TupleAddress min, next;

			noProcessed =
				( nbPages - 1 ) < hashEntriesRuns[entry].size() ? ( nbPages - 1 )
																: hashEntriesRuns[entry].size();

			currentRun =
				(RandomAccessBufferFile) fileManager.createBufferFile( 1 );
			// The new run is appended at the tail, so it is merged only after the older runs ahead
			// of it.
			hashEntriesRuns[entry].add( currentRun );

			mergeHeap.makeEmpty();
			for ( int i = 0; i < noProcessed; i++ ) {
				bufferFile =
					(RandomAccessBufferFile) hashEntriesRuns[entry].get( i );
				fileManager.incrementPages( bufferFile );
				bufferFile.openRead();
				bufferFile.load();
				// Each run adds its first tuple; the heap yields the smallest, which is replaced
				// by the next tuple of the same run, so the output stays sorted.
				mergeHeap.insertElement( readNextTuple( bufferFile, null ) );
			}

			while ( !mergeHeap.isEmpty() ) {
				min = (TupleAddress) mergeHeap.removeMin();
				bufferFile = min.getBufferFile();
				currentRun.write( min );

				if ( currentRun.overflow() ) {
					currentRun.save();
					currentRun.clear();
				}

				next = readNextTuple( bufferFile, min );
				if ( next != null ) {
					mergeHeap.insertElement( next );
				}
			}

			currentRun.save();
			currentRun.close();
			fileManager.free( currentRun );

			// The merged runs are the first noProcessed entries of the list, so they are removed
			// from the head.
			for ( int i = 0; i < noProcessed; i++ ) {

				BufferFile bf = (BufferFile) hashEntriesRuns[entry].remove( 0 );
				fileManager.free( bf );
				bf.close();
				bf = null;
			}
		}

		// The single remaining run is returned with its pages freed; nextHashOrderGroupFromDisk
		// gives it a page again when it opens it.
		BufferFile bf = (BufferFile) hashEntriesRuns[entry].remove( 0 );
		fileManager.free( bf );
		hashEntriesRuns[entry] = null;
		return bf;
	}

	/**
	 * Merges the distinct runs of one column, one less than the column's page limit at a time,
	 * dropping duplicate values, until no more runs than that page limit are left.
	 */
	private void
		distinctPhase2( int index )
		throws LeSelectException
	{

		TupleAddress ta, min;
		RandomAccessBufferFile currentRun, bufferFile;
		ArrayList runs = dAggRuns[index];

		TraceLog.S( "distinct phase 2: merging from " + runs.size() + " runs" );

		final int dMaxPages = dFileManagers[index].getMaxPages();

		// Each pass merges dMaxPages - 1 runs; a tuple whose value the set already holds is
		// skipped and its run advances, so the new run is sorted with no repeated values.
		while ( runs.size() > dMaxPages ) {

			currentRun =
				(RandomAccessBufferFile) dFileManagers[index].createBufferFile( 1 );
			runs.add( currentRun );

			for ( int i = 0; i < dMaxPages - 1; i++ ) {
				bufferFile = (RandomAccessBufferFile) runs.get( i );
				dFileManagers[index].incrementAndLoad( bufferFile, 1 );
				ta = null;
				do {
					ta = readNextTuple( bufferFile, ta );
				} while ( ta != null && !distinctSet.add( ta ) );
			}

			min = null;
			// first() is the smallest value; after it is written, its run advances until it offers
			// a value the set does not hold yet.
			while ( !distinctSet.isEmpty() ) {
				min = (TupleAddress) distinctSet.first();
				distinctSet.remove( min );
				bufferFile = min.getBufferFile();
				currentRun.write( min );

				if ( currentRun.overflow() ) {
					currentRun.save();
					currentRun.clear();
				}

				do {
					min = readNextTuple( bufferFile, min );
				} while ( min != null && !distinctSet.add( min ) );
			}

			currentRun.save();
			currentRun.close();

			dFileManagers[index].free( currentRun );

			for ( int i = 0; i < dMaxPages - 1; i++ ) {
				BufferFile bf = (BufferFile) runs.remove( 0 );
				dFileManagers[index].free( bf );
				bf.close();
				bf = null;
			}
		}
	}

	/**
	 * Merges all remaining distinct runs of one column through distinctSet, passes each distinct
	 * value once to every aggregate of that column, then frees and removes the runs.
	 */
	private void
		distinctPhase3( int index )
		throws LeSelectException
	{

		TupleAddress ta, min;
		RandomAccessBufferFile bufferFile;
		ArrayList runs = dAggRuns[index];

		int noRuns = runs.size();

		if ( TraceLog.S.wouldTrace() ) {
			TraceLog.S( "distinct phase 3: merging from " + noRuns + " runs" );
		}
		this.distinctSet.clear();

		// Each run gets one page and adds its first value that is not already in the set.
		for ( int i = 0; i < noRuns; i++ ) {
			bufferFile = (RandomAccessBufferFile) runs.get( i );
			dFileManagers[index].incrementAndLoad( bufferFile, 1 );
			ta = null;
			do {
				ta = readNextTuple( bufferFile, ta );
			} while ( ta != null && !distinctSet.add( ta ) );
		}

		min = null;
		while ( !distinctSet.isEmpty() ) {
			min = (TupleAddress) distinctSet.first();
			distinctSet.remove( min );
			bufferFile = min.getBufferFile();

			for ( int k = 0; k < dAggregates[index].length; k++ ) {
				dAggregates[index][k].increment( min );
			}

			do {
				min = readNextTuple( bufferFile, min );
			} while ( min != null && !distinctSet.add( min ) );
		}

		for ( int i = 0; i < noRuns; i++ ) {
			BufferFile bf = (BufferFile) runs.remove( 0 );
			dFileManagers[index].free( bf );
			bf.close();
			bf = null;
		}
	}

	/**
	 * readNextTuple is used to move the cursor to the next tuple.<br>
	 * If the current tuple is the last one on the page, move to next page,read and move to the first tuple.
	 * 
	 * @param bufferFile
	 * @return address of the next tuple in the same buffer file
	 */
	private TupleAddress
		readNextTuple( RandomAccessBufferFile bufferFile, TupleAddress ta )
		throws LeSelectException
	{
		// At the end of a page the query is checked for cancellation, the next page is loaded and
		// the cursor positioned; null means no page is left or the loaded page holds no tuple.
		if ( !bufferFile.forward() ) {
			if ( queryContext.isCanceling() ) {
				throw QueryEngineExceptionHelper.queryCanceled();
			}
			if ( !bufferFile.load() ) {
				return null;
			}
			if ( !bufferFile.forward() ) {
				return null;
			}

			if ( bufferFile.underflow() ) {
				return null;
			}
		}

		// The passed address object is handed on for reuse; null asks for a new one.
		ta = bufferFile.getCurrentTupleAddress( ta );

		return ta;
	}

	/**
	 * Frees the buffer files and the pages still held, and unregisters from the memory manager.
	 */
	private void
		freeResources()
	{

		if ( resourceFreed ) {
			return;
		}

		// Errors are only logged, so freeAllPages and unregister still run.
		try {

			if ( tempBufferFile != null ) {
				fileManager.free( tempBufferFile );
			}

			for ( int i = 0; i < nbHashEntries; i++ ) {

				if ( memBufferFiles != null && memBufferFiles[i] != null ) {
					if ( memBufferFiles[i].isOpen() ) {

						fileManager.free( memBufferFiles[i] );
						memBufferFiles[i].freeResources();
						memBufferFiles[i] = null;
					}
				}

				if ( hashEntriesRuns != null && hashEntriesRuns[i] != null ) {

					while ( hashEntriesRuns[i].size() > 0 ) {
						RandomAccessBufferFile bf =
							(RandomAccessBufferFile) hashEntriesRuns[i].remove( 0 );

						if ( !bf.isOpen() && bf.getUsedPagesCount() == 0 ) {
							fileManager.incrementPages( bf );
						}
						fileManager.free( bf );
						bf.freeResources();
						bf = null;
					}
				}
			}

			for ( int i = 0; i < this.distinctIndexes.length; i++ ) {
				if ( dAggRuns != null && dAggRuns[i] != null ) {
					while ( dAggRuns[i].size() > 0 ) {
						RandomAccessBufferFile bf =
							(RandomAccessBufferFile) this.hashEntriesRuns[i].remove( 0 );
						fileManager.free( bf );
						bf.freeResources();
					}
				}
			}

			if ( TraceLog.S.wouldTrace() ) {
				fileManager.status();
			}

		} catch ( Exception e ) {
			TraceLog.Warning( e, "Freeing resources" );
		}
		// Any pages still counted by the main file manager are released before unregistering from
		// the memory manager.
		fileManager.freeAllPages();
		unregister();

		dAggRuns = null;

		dFileManagers = null;

		distinctMemBufferFiles = null;

		distinctSet = null;

		dMemTuples = null;

		dFileManagers = null;

		fileManager = null;

		hashEntriesRuns = null;

		hashEntryMem = null;

		inMemoryEntries = null;

		memBufferFiles = null;

		mergeHeap = null;

		onDiskEntries = null;

		tempBufferFile = null;

		this.treeMaps = null;

		dSingleValueComparators = null;

		resourceFreed = true;
	}

	/**
	 * Puts every field set during execution back to its starting value and resets all aggregates;
	 * closeInternal calls it after freeResources so that the node can be opened again.
	 */
	private void
		reset()
	{

		dAggRuns = null;

		dFileManagers = null;

		distinctMemBufferFiles = null;

		distinctSet = null;

		dMemTuples = null;

		dFileManagers = null;

		fileManager = null;

		hashEntriesRuns = null;

		hashEntryMem = null;

		inMemoryEntries = null;

		memBufferFiles = null;

		mergeHeap = null;

		onDiskEntries = null;

		tempBufferFile = null;

		treeMaps = null;

		dSingleValueComparators = null;

		resourceFreed = true;

		state = STATE_INIT;

		fileManager = null;

		groupComparator = null;

		distinctComparators = null;

		firstGroupTupleMemory = null;

		firstGroupTupleDisk = null;

		firstGroupTupleIndex = -1;

		totalTuples = null;

		phase2Done = false;

		toAskMorePages = true;

		for ( int i = 0; i < sAggregates.length; i++ ) {
			sAggregates[i].init();
		}
		for ( int i = 0; i < dAggregates.length; i++ ) {
			for ( int j = 0; j < dAggregates[i].length; j++ ) {
				dAggregates[i][j].init();
			}
		}
	}

	@Override
	public void
		closeInternal()
	{
		// The input is closed first, then this node's pages and files are released.
		inputPlanNode.close();
		freeResources();
		reset();
	}

	@Override
	public void
		cancelInternal()
	{
		// Only the input is cancelled; this node sees the cancellation in readNextTuple, which
		// throws.
		inputPlanNode.cancel();
	}

	/**
	 * Computed once and cached: group-by columns keep their input sizes, each aggregate's size
	 * comes from AggregateFunction for its input type, size and scale, then only the retained
	 * columns are kept.
	 */
	@Override
	public int[]
		getOutputSizes()
		throws LeSelectException
	{
		if ( outputSizes != null ) {
			return outputSizes;
		}

		if ( inputPlanNode == null ) {
			throw new LeSelectInternalException( "Internal error: input plans not set" );
		}

		outputSizes = new int[groupByIndices.length + columnsIndex.length];
		final int[] inputSizes = inputPlanNode.getOutputSizes();
		final int[] inputScales = inputPlanNode.getOutputScales();

		for ( int i = 0; i < groupByIndices.length; i++ ) {
			outputSizes[i] = inputSizes[groupByIndices[i]];
		}
		for ( int i = 0; i < columnsIndex.length; i++ ) {
			outputSizes[i + groupByIndices.length] =
				AggregateFunction.getResultSize( aggregateFunctions[i],
												 inputPlanNode.getOutputType( columnsIndex[i] ),
												 inputSizes[columnsIndex[i]],
												 inputScales[columnsIndex[i]] );
		}
		outputSizes = Node.retainColumns( outputSizes, getColumnsToRetain() );

		if ( TraceLog.S.wouldTrace() ) {
			logSize( getClass().getName(), getOutputTypes(), outputSizes );
		}

		return outputSizes;
	}

	/**
	 * Same layout and caching as getOutputSizes, applied to scales.
	 */
	@Override
	public int[]
		getOutputScales()
		throws LeSelectException
	{
		if ( outputScales != null ) {
			return outputScales;
		}

		if ( inputPlanNode == null ) {
			throw new LeSelectInternalException( "Internal error: input plans not set" );
		}

		outputScales = new int[groupByIndices.length + columnsIndex.length];
		final int[] inputSizes = inputPlanNode.getOutputSizes();
		final int[] inputScales = inputPlanNode.getOutputScales();

		for ( int i = 0; i < groupByIndices.length; i++ ) {
			outputScales[i] = inputScales[groupByIndices[i]];
		}
		for ( int i = 0; i < columnsIndex.length; i++ ) {
			outputScales[i + groupByIndices.length] =
				AggregateFunction.getResultScale( aggregateFunctions[i],
												  inputPlanNode.getOutputType( columnsIndex[i] ),
												  inputSizes[columnsIndex[i]],
												  inputScales[columnsIndex[i]] );
		}
		outputScales = Node.retainColumns( outputScales, getColumnsToRetain() );

		if ( TraceLog.S.wouldTrace() ) {
			logScale( getClass().getName(), getOutputTypes(), outputScales );
		}

		return outputScales;
	}

	/**
	 * Writes the node as agg_groupby(input, {group columns}, {aggregates}); a SUM over column 2
	 * without DISTINCT prints as its function name followed by (all c2).
	 */
	@Override
	protected void
		toIndentedString( final StringBuffer outBuffer,
						  final int indentation,
						  final boolean doIndent,
						  final boolean displayId )
	{
		final int newIndentation = indentation + 2;
		final StringBuffer indentStr = new StringBuffer();
		if ( doIndent ) {
			indentStr.append( "\n" );
			for ( int indexSpaces = newIndentation; indexSpaces > 0; indexSpaces-- ) {
				indentStr.append( " " );
			}
		}
		final String commaStr;
		if ( doIndent ) {
			commaStr = "," + indentStr.toString();
		}

		else {
			commaStr = ", ";
		}

		outBuffer.append( getOptreeName( "agg_groupby", displayId ) );
		outBuffer.append( "(" );
		outBuffer.append( indentStr );
		inputPlanNode.toIndentedString( outBuffer, newIndentation, doIndent, displayId );
		outBuffer.append( commaStr );
		outBuffer.append( "{" );
		for ( int i = 0; i < groupByIndices.length; i++ ) {
			if ( i > 0 ) {
				outBuffer.append( ", " );
			}
			outBuffer.append( "c" + groupByIndices[i] );
			CollationFactory.printCollationParameter( outBuffer, groupByCollations[i] );
		}
		outBuffer.append( "}, " );
		outBuffer.append( "{" );
		// print aggregation functions
		for ( int i = 0; i < columnsIndex.length; i++ ) {
			if ( i > 0 ) {
				outBuffer.append( ", " );
			}
			outBuffer.append( AggregateFunction.getName( aggregateFunctions[i] ) );
			outBuffer.append( "(" );
			if ( distinctClauses[i] ) {
				outBuffer.append( "distinct " );
			}
			else {
				outBuffer.append( "all " );
			}
			outBuffer.append( "c" + columnsIndex[i] );
			outBuffer.append( ")" );
			CollationFactory.printCollationParameter( outBuffer, aggregateCollations[i] );
		}

		outBuffer.append( "}" );
		appendColumnsToRetain( outBuffer, commaStr );
		outBuffer.append( ")" );
	}

	/**
	 * Writes a labelled box for this node, then the input's subtree numbered from nodeCount + 1,
	 * and an edge to it; returns the count reported by the input.
	 */
	@Override
	public int
		toDotString( final StringBuffer sb,
					 final int nodeCount )
	{
		sb.append( nodeCount + " [label=\"AggGroupBy\\n" );
		sb.append( "{" );
		for ( int i = 0; i < groupByIndices.length; i++ ) {
			if ( i > 0 ) {
				sb.append( ", " );
			}
			sb.append( "c" + groupByIndices[i] );
		}
		sb.append( "}, " );
		sb.append( "{" );
		// print aggregation functions
		for ( int i = 0; i < columnsIndex.length; i++ ) {
			if ( i > 0 ) {
				sb.append( ", " );
			}
			sb.append( AggregateFunction.getName( aggregateFunctions[i] ) );
			sb.append( "(" );
			if ( distinctClauses[i] ) {
				sb.append( "distinct " );
			}
			else {
				sb.append( "all " );
			}
			sb.append( "c" + columnsIndex[i] );
			sb.append( ")" );
		}

		sb.append( "}" );
		sb
			.append( "\",  shape=box, style=filled,  peripheries=2,  color=gray,  fontcolor=black, fontname=Arial];\n" );

		final int afterChild = inputPlanNode.toDotString( sb, nodeCount + 1 );

		sb.append( nodeCount + " -> " + ( nodeCount + 1 ) + ";\n" );

		return afterChild;
	}

	@Override
	protected boolean
		doesConsumeMemory()
	{
		return true;
	}

	@Override
	public long
		getMinMemory()
		throws LeSelectException
	{
		// Five pages of the full input schema are the least this node accepts; initialize throws
		// below it.
		return schema.getMemorySize( 5 ); // [TODO] Find a real min value
	}

	@Override
	public int
		getNodeType()
	{
		return NodeType.ORDER_BASED_GROUPBY;
	}
}
