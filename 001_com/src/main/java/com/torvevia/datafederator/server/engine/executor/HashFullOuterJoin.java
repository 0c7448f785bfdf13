package com.torvevia.datafederator.server.engine.executor;

import com.torvevia.datafederator.server.engine.QueryEngineExceptionHelper;
import com.torvevia.datafederator.server.engine.QueryPlan;
import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.engine.common.Heap;
import com.torvevia.datafederator.server.engine.executor.buffer.BufferFileManagerImpl;
import com.torvevia.datafederator.server.engine.executor.buffer.MemoryUtil;
import com.torvevia.datafederator.server.engine.executor.buffer.TupleComparatorImpl;
import com.torvevia.datafederator.server.engine.executor.holders.ValueHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.util.collate.Collation;
import com.torvevia.datafederator.server.util.collate.CollationFactory;
import com.sap.tracelog.TraceLog;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The full outer hash join implementation.
 */
public class HashFullOuterJoin extends ExecutableMemoryConsumerNode {
    
    /**
     * Side constants
     */
    protected static final int LEFT=0;
    /**
     * Side values are 0 and 1 so they index the two-element per-side arrays (partitions,
     * fileManagers, schemas, offsets, lengths, keysIndex) and otherSide() can flip them with
     * (side+1)%2.
     */
    protected static final int RIGHT=1;

    /**
     * State of the join processing
     */
    protected int state=-1;
    protected static final int STATE_PARTITION1_DONE=1;
    protected static final int STATE_PARTITION2_DONE=2;
    protected static final int STATE_PARTITION_OUTER=3;
    protected static final int STATE_PRODUCE_OUTER=4;
    protected static final int STATE_PROBE_ON_THE_FLY=6;
    protected static final int STATE_ON_THE_FLY_OUTER=7;
    protected static final int STATE_PROBE_IN_MEMORY=8;
    protected static final int STATE_LOAD_AND_PROBE=9;
    protected static final int STATE_MERGE_JOIN =10;
    protected static final int STATE_END=11;
    protected static final int STATE_PROBE_FIRST_STORE_ON_THE_FLY=5;

    /**
     * States for the NL part
     */
    protected int nlState=-1;
    protected static final int NL_START=0;
    protected static final int NL_FIRST=1;
    protected static final int NL_NEXT=2;


    /**
     * The recommended number of partitions for the secondary hash tables
     */
    protected int recommendedNbPartitionsSecondary;
    protected int maxNbPartitions;

    /**
     * The key indexes on left and right
     */
    protected int[][]keysIndex;

    /** 
     * The lengths and offsets on which the tuple is split in two.
     */
    protected int[] offsets;
    protected int[] lengths;

    /**
     * The conversion types on the common keys between left and right side.
     */
    protected int[]      conversionTypes;

    /**
     * The collations on the common keys between left and right side.
     */
    protected Collation[] collations;

    /**
     * The child from which to read data.
     */
    protected ExecutableNode[] inputNodes;


    /**
     * The value retrieved
     */
    protected ValueHolder[] outputVariables;

    /**
     * The current partition we are processing
     */
    protected int currentPartition=-1;

    /**
     * The current side we are processing data for. Equal to LEFT or RIGHT.
     */
    protected int currentSide=RIGHT;

    /**
     * Whether we are producing the unmarked tuples of the current side
     */
    protected boolean afterPhase=false;

    /**
     * How many entries we have in the hash (to produce the outer types)
     */
    protected int rEntries=0;
    
    
    protected boolean moreMatch;
    
    /**
     * The schema for the left and the right side.
     */
    protected Schema[] schemas;

    /**
     * The managers
     */
    protected BufferFileManager[] fileManagers;

    /**
     * The partions on L and R.
     */
    protected BufferFile[][] partitions;

    /**
     * The current tuple of each side during the merge join.
     */
    protected TupleAddress[] mjTuples;

    /**
     * For merge join all runs
     */
    protected ArrayList[] runs=null;

    /**
     * for merge join the memory runs.
     */
    protected TupleAddress[][] memPointers=null;

    /**
     * The heaps
     */
    protected Heap[] heaps=null;

    /**
     * The comparators
     */
    protected TupleComparator[] comparators;

    /**
     * The buffers used to buffer separately some tuples in memory
     */
    protected RandomAccessBufferFile[] singles=null;

    /**
     * The buffers used to buffer tuples in case of cartesian product
     */
    protected RandomAccessBufferFile[] workingSpaces=null;

    
    /**
     * The on the fly hashes created. This saves time when processing
     * multiple tuples on the left which need the right created.
     */
    protected BufferHashTable[] secondaryHash;
    protected int nbPartitionsSecondaryHash;
    protected BufferHashTable currentHashEntry;

    /**
     * In case of cartesian product which one is the smaller side
     */
    protected int inner;
    
    /**
     * Whether the resources have been freed
     */
    protected boolean resourcesFreed=true;

    /**
     * The recommended number of partitions
     */
    protected int recommendedNbPartitions;

    /**
     * Which side to process first
     */
    protected int startSide = LEFT;
    
    /**
     * Should we mark or no?
     */
    protected boolean toMark=true;
    
    /**
     * Produce outer on right or not?
     */
    protected boolean produceOuter=true;
    
    /**
     * The marks for STATE_PROBE_IN_MEMORY
     */
    protected boolean[] marks;
    
    /**
     * The marks for STATE_PROBE_ON_THE_FLY
     */
    protected boolean[][] onFlyMarks;
    
    /** are there more tuple to come out of the store node 
     * since the firing order should be strictly respected
     * we call next until no more tuples are available
     * if this is true then the call to the next method of the hash node will not block
     */
    protected boolean storeNodeHasTuples = false;
    
    /** if true the input node is a StoreNode
     */
    boolean isStoreNode = false;
    /**
     * in the full outer join we cannot free the unused memory at the end of the process
     * since probably tuples are stored on disk and loaded while the process goes on
     */
    protected boolean canFreeMemory = true;
    
    /**
     * @see com.torvevia.datafederator.server.engine.executor.ExecutableNode#nextInternal()
     * 
     * The main loop.
     */
    public boolean nextInternal() throws LeSelectException {
        if (queryContext.isCanceling())
        {
            throw QueryEngineExceptionHelper.queryCanceled();
        }
        
        for (;;) {
            switch (state) {
            // The state -1 means nothing has been read yet; reset() returns the node to it, and
            // freeResources() treats it as having no partitions to release.
            case -1:
                // Initial state: partition the start side
                if (isStoreNode) {
                    // When the other input is a StoreNode, its first tuple is pulled before the
                    // start side is read, and the result is kept in storeNodeHasTuples; later code
                    // relies on that flag instead of calling next again.
                    storeNodeHasTuples = inputNext(otherSide(currentSide));
                }
                if (inputNext(currentSide)) {
                    // initialize() runs only once the start side has produced a tuple, so an empty
                    // start side never registers memory or allocates partitions.
                    initialize();
                    makePartitions(currentSide);
                    state = STATE_PARTITION1_DONE;
                    break;
                }
                // The start side is empty: only the other side is produced
                if (produceOuter
                        && (isStoreNode && storeNodeHasTuples || !isStoreNode && inputNext(otherSide(currentSide)))) {
                    // Partitions were never created on this path, so STATE_PRODUCE_OUTER returns
                    // directly instead of breaking into nextStep(), which would dereference the
                    // null partitions array.
                    state = STATE_PRODUCE_OUTER;
                    continue;
                }
                state = STATE_END;
                return false;
            // Entered with the StoreNode's first tuple already in inputVariables; that tuple is
            // probed before any further next() call on the other side.
            case STATE_PROBE_FIRST_STORE_ON_THE_FLY:
                if (checkFirstMatchOnLeft(otherSide(currentSide))) {
                    state = STATE_PROBE_ON_THE_FLY;
                    return true;
                }
                break;
            case STATE_PROBE_ON_THE_FLY:
                if (probeSecondPlan()) {
                    return true;
                }
                break;
            case STATE_ON_THE_FLY_OUTER:
                if (nextOuterOnTheFly()) {
                    return true;
                }
                break;
            case STATE_PROBE_IN_MEMORY:
                if (probeInMemory()) {
                    return true;
                }        
                break;
            case STATE_LOAD_AND_PROBE:
                if (loadAndProbe()) {
                    return true;
                }
                break;
            case STATE_MERGE_JOIN:
                if (mergeJoin()) {
                    return true;
                }
                break;
            case STATE_PARTITION_OUTER:
                if (nextOuterFromEntry()) {
                    return true;
                }
                break;
            case STATE_PRODUCE_OUTER:
                // Every tuple of the non-empty side is emitted with the start-side columns set to
                // null.
                buildOutputOnTheFly(true);
                
                // Keep the state
                // Check if we have tuples
                // if so we keep the state
                // we assume that the termination order is correct and
                // that nobody will add new tuples after the first termination is ok
                if (!inputNext(otherSide(currentSide))) {
                    state = STATE_END;
                }
                return true;
            default:
                // Any state without a case (STATE_END, STATE_PARTITION2_DONE) ends the iteration
                // and releases all buffers and pages.
                this.freeResources();
                return false;
            }
            // new state
            nextStep();
        }
    }

    /**
     * Called when done processing a partition.
     * 
     * @throws LeSelectException
     */
    protected void nextStep() throws LeSelectException {
        // Clean up the resources of the previous entry.
        cleanUp();  
        
        // Check if we have more partitions
        currentPartition=getNextEntry();
        // -1 means the current phase has no partitions left; any other value is an index into
        // partitions[currentSide].
        if (currentPartition!=-1) {
            // Processing more partitions
            initUp();      // Set up data for while processing the partition
            return;
        } 
        
        // No more partitions
        postProcessing();
        // This relies on the numeric order of the state constants: every state from
        // ON_THE_FLY_OUTER up can stop early when no partition is still counted in rEntries.
        if (state>=STATE_ON_THE_FLY_OUTER && 
            rEntries<=0) {
            if (TraceLog.S.wouldTrace()) {
                TraceLog.S("[master] no more entries, phase STATE_END");
            }
            state=STATE_END;
            return;  
        }
        // Phase order: PARTITION1_DONE, PROBE_(FIRST_STORE_)ON_THE_FLY, ON_THE_FLY_OUTER, then
        // PROBE_IN_MEMORY and LOAD_AND_PROBE, each run first on startSide and then on the other
        // side, then MERGE_JOIN and END.
        switch (state) {
        case STATE_ON_THE_FLY_OUTER:
            state=STATE_PROBE_IN_MEMORY;
            currentSide=otherSide(startSide); // We switch now to the other side
                                              // for outer join
            break;
        case STATE_PROBE_IN_MEMORY: 
            if (currentSide==startSide) {
                // Switch side to produce outer
                currentSide=otherSide(startSide);
            } else {
                currentSide=startSide;    // Setting back to startSide
                state=STATE_LOAD_AND_PROBE;
            }
            break;
        case STATE_LOAD_AND_PROBE:
            if (currentSide==startSide) {
                currentSide=otherSide(startSide);
            } else {
                state=STATE_MERGE_JOIN;
            }
            break;
        case STATE_MERGE_JOIN:
            state=STATE_END;
            return;
        case STATE_PROBE_ON_THE_FLY:
            state=STATE_ON_THE_FLY_OUTER;
            break;
        // The return skips preProcessing(), so the secondary hash arrays built for the FIRST_STORE
        // state are kept for PROBE_ON_THE_FLY.
        case STATE_PROBE_FIRST_STORE_ON_THE_FLY:
            

            // Not normally reached, because checkFirstMatchOnLeft() success switches the state
            // directly inside nextInternal().
            state=STATE_PROBE_ON_THE_FLY;
            return;
        case STATE_PARTITION1_DONE:
            // If the left hand side is a StoreNode 
            // then process the right hand side as stream
            if (this.isStoreNode && storeNodeHasTuples) {
                // The StoreNode already has a tuple buffered in inputVariables, so it has to be
                // probed before any next() call.
                state=STATE_PROBE_FIRST_STORE_ON_THE_FLY;
            } else {
                state=STATE_PROBE_ON_THE_FLY;
            }
            break;
        case STATE_PARTITION_OUTER:
            if (currentSide==startSide) {
                // Switch side to produce outer
                currentSide=otherSide(startSide);
            } else {
                currentSide = startSide;    // Setting back to startSide
                state=STATE_PROBE_IN_MEMORY;
            }
            break;
        }
        if (TraceLog.S.wouldTrace()) {
            TraceLog.S("[master] next phase is " +getPhaseString()+" total entries left: "+rEntries);
        }
        // preProcessing() sizes memory for the state chosen above, so it must run after the switch
        // and before that state's first partition is looked up.
        preProcessing();      // Pre process for the new state of this life cycle
        
        // If the "preProcessing" did not change the state, try to go next
        if (state!=STATE_PROBE_ON_THE_FLY && state != STATE_PROBE_FIRST_STORE_ON_THE_FLY) {
            nextStep();
        }
    }

    
    /**
     * Registers this node with the memory manager, sizes the page budgets of both sides, and
     * creates the start side's partition array and file manager. It throws if capacity is still
     * below getMinMemory() after asking for more.
     */
    protected void initialize() throws LeSelectException {
        long minMemory = this.getMinMemory();
        if (TraceLog.S.wouldTrace()) {
            TraceLog.S("schema left size: "+schemas[LEFT].getTupleSize());
            TraceLog.S("schema right size: "+schemas[RIGHT].getTupleSize());
        }
        //      get number of partitions
        int hashPartitionMin = queryContext.getExecutionParameters().getHashJoinNbPartitions();
        // The number of hash partitions is a prime at or above the configured minimum; a prime
        // modulus spreads hash codes more evenly across partitions.
        recommendedNbPartitions = PrimeNumberGenerator.getFirstPrimeAfter(hashPartitionMin);
        maxNbPartitions = queryContext.getExecutionParameters().getHashMaxPartitions();
        //      get secondary hash table size
        int bufferHashTableSizeMin = queryContext.getExecutionParameters().getBufferHashTableSizeMin();
        recommendedNbPartitionsSecondary = PrimeNumberGenerator.getFirstPrimeAfter(bufferHashTableSizeMin);
        this.register();
        TraceLog.S(
            "memory: "+MemoryUtil.memorySizeToString(opManager.getMemoryCapacity()));
        //* find real numbers of pages available 
        int[] maxPages = new int[2];


        // Page counts come from each side's own tuple size, so the same memory capacity yields
        // different page counts for left and right.
        maxPages[currentSide] = schemas[currentSide].getNumberOfRealPages(
                opManager.getMemoryCapacity());
        

        maxPages[otherSide(currentSide)] = schemas[otherSide(currentSide)]
                                                   .getNumberOfRealPages(opManager.getMemoryCapacity());
        // Find the minimum side size.
        int minSide = -1;
        int minRealPages=-1;
        // On a tie the current side is treated as the smaller one.
        if (maxPages[currentSide]<=maxPages[otherSide(currentSide)]) {
            minSide = currentSide;
            minRealPages = maxPages[currentSide];
        } else {
            minSide = otherSide(currentSide); 
            minRealPages = maxPages[otherSide(currentSide)];
        } 

        // If the smallest side has less pages than recommenced to partition
        // the biggest tuple : try to get more
        if (minRealPages<this.recommendedNbPartitions) {
            long memoryToGet = schemas[minSide]
                    .getMemorySize(this.recommendedNbPartitions-minRealPages);
            if (TraceLog.S.wouldTrace()) {
                TraceLog.S("Side "+this.getSideString(minSide)+" has a max of "+minRealPages
                        +", while the recommended number of partitions is "+
                        recommendedNbPartitions+", asking for more pages: "+
                        (this.recommendedNbPartitions-minRealPages)
                        +"("+MemoryUtil.memorySizeToString(memoryToGet)+")");
            }

            // The grant may be smaller than requested, so the page counts are recomputed from the
            // actual capacity rather than assumed.
            opManager.increaseMemoryCapacity(memoryToGet);

            maxPages[currentSide] = schemas[currentSide].getNumberOfRealPages(
                    opManager.getMemoryCapacity()
                   );
            
            maxPages[otherSide(currentSide)] = schemas[otherSide(currentSide)]
                                                       .getNumberOfRealPages(opManager.getMemoryCapacity());
        }
        
        TraceLog.S(this.getSideString() + " max pages: " + maxPages[this.currentSide]);
        TraceLog.S(this.getOSideString() + " max pages: " + 
            maxPages[otherSide(this.currentSide)]);
        // get minimum memory        
        if (opManager.getMemoryCapacity()<minMemory) {
            long maxMemCapacity=opManager.getMemoryCapacity();
            // Unregistering before the throw keeps the node from holding memory registration after
            // a failed initialisation.
            this.unregister();
            throw ExecutorExceptionHelper.insufficientMemory(
                    "Join",
                    maxMemCapacity,
                    minMemory);         
        }
        // The table size is capped by the smaller side's page count and by maxNbPartitions, then
        // rounded down to a prime. Both sides later index partitions with this same length.
        int hashSize = Math.min(maxPages[otherSide(this.currentSide)],
                                maxPages[currentSide]);
        hashSize = Math.min(hashSize,this.maxNbPartitions);
        hashSize = PrimeNumberGenerator.getFirstPrimeBefore(hashSize);
        // The secondary hash tables must not use the same prime as the primary partitioning.
        // Tuples in one partition all share hash % hashSize, so the same modulus would put them
        // all in one bucket.
        if (recommendedNbPartitionsSecondary == hashSize) {
            nbPartitionsSecondaryHash =                          
               PrimeNumberGenerator.getFirstPrimeAfter(recommendedNbPartitionsSecondary);
        } else {
            nbPartitionsSecondaryHash = recommendedNbPartitionsSecondary;
        }
        partitions = new BufferFile[2][];
        fileManagers = new BufferFileManager[2];
        // Only the start side is allocated now; the other side's array and manager are created
        // lazily in preProcessing().
        partitions[this.currentSide] = new BufferFile[hashSize];
        fileManagers[this.currentSide] = new BufferFileManagerImpl(
            opManager,
            maxPages[this.currentSide],
            schemas[this.currentSide]);
        TraceLog.S("[init] number of hash entries: "+partitions[this.currentSide].length);
        TraceLog.S("[init] number of pages available for "+getSideString()+" side: "+
                fileManagers[this.currentSide].getMaxPages());
        // From here on freeResources() must really release memory; before this point it had
        // nothing to free.
        resourcesFreed=false;
        
        
    }
    
    /**
     * Process the tuples of the given side to produce the hash partitions
     * 
     * @throws LeSelectException
     */
    protected void makePartitions(int side) throws LeSelectException {
        // The first tuple was already fetched by the caller, so a do-while is used to install it
        // before reading the next one.
        do {
            int hashEntry = (HashFunction.getHashCode(inputVariables,offsets[side],
                                keysIndex[side],conversionTypes,collations)
                                &Integer.MAX_VALUE)
                            % partitions[side].length;
            installTuple(hashEntry,side);
        } while (inputNext(side));
    }

    /**
     * @param entry
     * @param side
     * @throws LeSelectException
     */
    protected void installTuple(int entry, int side)
            throws LeSelectException {
        // If the page is full
        BufferFile bufFile = partitions[side][entry];
        if (bufFile==null) {
            // try to get memory back if we have pages unused...
            if (!(fileManagers[side].hasMorePages() ||
                    fileManagers[side].adjustTupleSizeAndNumberOfPages())) {

                // Only the start side may grow its memory budget; the other side has to live
                // within its pages by evicting.
                if (!(side==startSide && acquireNewPages(fileManagers[side]))) {
                    // if we cannot expand, evict the biggest one from side
                    int sacrified=getLongestEntry(side,1);           // We save and evict something to the disk
                    BufferFile lBuffer=partitions[side][sacrified];
                    // One page is kept on the evicted partition so it can keep receiving tuples in
                    // memory after being saved.
                    fileManagers[side].freeAndSave(lBuffer,
                            lBuffer.getUsedPagesCount()-1);     // Save data but keep pages alive for processing
                
                }
            }
            // get a new page
            bufFile=fileManagers[side].createSharedBufferFile(1);       
            partitions[side][entry] = bufFile;
        } else if (bufFile.overflow()) {
            // we must add a new page or save to disk or evict
            if (bufFile.savedSize()>0) {
                // Get a page
                bufFile.save();
                bufFile.clear();
            } else {
                if (!fileManagers[side].incrementPages(bufFile)) {
                    // try to get memory back if we have pages unused...
                    if (!fileManagers[side].adjustTupleSizeAndNumberOfPages() &&
                        // if we cannot expand, 
                        // in left side try to acquire more new pages
                        !(side==startSide && acquireNewPages(fileManagers[side]))    
                    ) {
                        // evict the biggest one from left side
                        int sacrified = 
                            getLongestEntry(side,1);
                        // -1 means no partition holds more than one page, so the only way out is
                        // to spill the page being written.
                        if (sacrified==-1) {
                            // Forced to save current file
                            bufFile.save();
                            bufFile.clear();
                        } else {
                            // evict sacrified entry
                            BufferFile lBuffer=partitions[side][sacrified];
                            // When the longest partition is this one, all of its pages are
                            // released, since keeping them would leave nothing free for the page
                            // added next.
                            if (lBuffer!=bufFile) {
                                // Save data but keep pages alive for processing
                                fileManagers[side].freeAndSave(
                                        lBuffer,lBuffer.getUsedPagesCount()-1);
                                //      add a page
                                fileManagers[side].incrementPages(bufFile);
                            } else {
                                // Do not keep pages alive, because we don't
                                // have enough pages
                                fileManagers[side].freeAndSave(
                                    lBuffer,
                                    lBuffer.getUsedPagesCount());
                                // add a page for this buffer
                                fileManagers[side].incrementPages(bufFile);
                                
                            }
                        }
                    } else {
                         // we got a page.  
                         fileManagers[side].incrementPages(bufFile);
                    }       
                } else {
                    // We got a page
                }
            }
            
        }
        // Copy left columns into hash
        bufFile.write(inputVariables, offsets[side], lengths[side]);
    }
    
    /**
    *
    * Prepare for processing the phase
    * @throws LeSelectException
    */
    protected void preProcessing() throws LeSelectException {
        // Partition arrays on both sides have the same length as the start side's array, so its
        // length is used as the entry count everywhere.
        int noEntries = partitions[startSide].length;

        // cSide represents the side we are processing
        int cSide=currentSide;
        // in the probe phase we process the the other side
        if (state==STATE_PROBE_ON_THE_FLY ||
            state==STATE_PROBE_FIRST_STORE_ON_THE_FLY) {
            cSide=otherSide(currentSide);
        }
        int oSide=otherSide(cSide);
        if (fileManagers[cSide]!=null){
            // Pages this side's manager holds but does not use are reclaimed first, so the
            // transfer below sees the real free count.
            fileManagers[cSide].getBackNotUsedPages(
                fileManagers[cSide].getMaxPages());
        }

        switch (state) {
        case STATE_PROBE_ON_THE_FLY: 
        case STATE_PROBE_FIRST_STORE_ON_THE_FLY:
            // the process always execute the node on the startSide
            // first and then the other side.
            if (fileManagers[oSide].getUsedPagesCount()>0) {
                    secondaryHash = new BufferHashTable[noEntries];
                    if (toMark) {
                        onFlyMarks=new boolean[noEntries][];
                    }
            }
            // fall through: prepare the partitions of the processed side
        case STATE_PARTITION2_DONE:
            // Recover unused pages from oSide; need to move some pages to cSide
            if (fileManagers[oSide].getAllocatedPagesCount()<=fileManagers[oSide].getUsedPagesCount()) {
                return;      // we don't have any extra space on the other side 
            }
            // Pages are converted by the ratio of tuple sizes. For example, 10 free pages of
            // 200-byte tuples give ceil(10*200/100) = 20 pages of 100-byte tuples.
            double pond = 
                ((double) schemas[oSide].getTupleSize())/ schemas[cSide].getTupleSize(); 
            double dNoRightPages = (fileManagers[oSide].getMaxPages()-
                    fileManagers[oSide].getUsedPagesCount())*pond;
            int noRightPages = (int) Math.ceil(dNoRightPages);
            // transfer noRightPages from oSide to cSide
            // free the same number of pages in oSide.
            
            int osNeeded=0; 
            for (int i = 0;i < partitions[oSide].length;i++) {
                if (partitions[oSide][i]!=null && partitions[oSide][i].isOnDisk()) {
                    osNeeded++;
                }
            }
            
            // Each on-disk partition of oSide has to be matched by at least one page on cSide.
            // Evicting one more oSide partition both frees pages and raises the count needed, so
            // the loop repeats until enough pages are free.
            while (noRightPages<osNeeded) {
                int sacrified = 0;
                sacrified = getLongestEntry(oSide,1);           // We save and evict something to the disk
                osNeeded++;
                BufferFile lBuffer = partitions[oSide][sacrified];
                if (TraceLog.S.wouldTrace()) {
                    TraceLog.S(
                        "forced to flush #"+sacrified
                                +", free pages "+lBuffer.getUsedPagesCount()+
                                " we need: "+osNeeded+" available: "+
                                noRightPages);
                }

                fileManagers[oSide].freeAndSave(lBuffer,lBuffer.getUsedPagesCount());  // Save data 
                lBuffer.close();
                dNoRightPages =(fileManagers[oSide].getMaxPages()-      
                    fileManagers[oSide].getUsedPagesCount())*pond;
                noRightPages =(int) Math.ceil(dNoRightPages);
            }
            
            if (partitions[cSide]==null) {
               // Create new file managers, partitions and streams for right partitions 
               partitions[cSide] = new BufferFile[noEntries];
               fileManagers[cSide] = new BufferFileManagerImpl(
                       opManager,
                       noRightPages,
                       schemas[cSide]);
            }
            if (TraceLog.S.wouldTrace()) {
                TraceLog.S("pages for the other side: "+noRightPages);
            }
            break;
        case STATE_PROBE_IN_MEMORY:
            break;
        case STATE_LOAD_AND_PROBE: 
            // Find how many more page we ask on the currentSide. 
            int nbPagesMaxEntry=0;
            for (int i =0;i< partitions[currentSide].length;i++) {
                if (partitions[currentSide][i]!=null && partitions[currentSide][i].savedPagesCount()>nbPagesMaxEntry)  {
                    nbPagesMaxEntry=partitions[currentSide][i].savedPagesCount(); 
                }
            }
            // Enough pages are requested to load the largest spilled partition whole; any
            // partition still too big after this goes to merge join.
            int toAsk=nbPagesMaxEntry-fileManagers[currentSide].getMaxPages();
            if (toAsk>0) {
                // We try to ask for these pages
                // get memory back 
                long memoryToGet=schemas[currentSide].getMemorySize(toAsk);
                long memoryGot=opManager.increaseMemoryCapacity(memoryToGet);
                if (TraceLog.S.wouldTrace()) {
                    TraceLog.S(
                        getPhaseString()+" preprocessing: " 
                        + " got memory: "+MemoryUtil.memorySizeToString(memoryGot)
                        +" (asked for "+MemoryUtil.memorySizeToString(memoryToGet)+")"
                       );
                }

                if (memoryGot>0) {
                    // On a partial grant, only as many pages as the granted memory really allows
                    // are added.
                    if (memoryGot==memoryToGet) {
                        fileManagers[currentSide].setMaxPages(fileManagers[currentSide].getMaxPages()+toAsk);
                        // All the pages we wanted we got them
                    
                    } else {
                        // we got only a part of the pages
                        fileManagers[currentSide].setMaxPages(fileManagers[currentSide].getMaxPages()+
                                schemas[currentSide].getNumberOfRealPages(memoryGot));
                    }

                }
            
            } else {
                // no additional pages required
                if (TraceLog.S.wouldTrace()) {
                    TraceLog.S(getPhaseString()+" preprocessing: " +
                    " no additional pages required");
                }
            }
            break;
        case STATE_MERGE_JOIN:      //Prepare for the merging phase
            this.prepareMergeJoin();
            break;
        }
        if (TraceLog.S.wouldTrace()) {
            TraceLog.S(
                    "[preprocessing] end,    phase "+getPhaseString());
        }
      }
    

    /**
     * Post processing when we are done doing all entries
     * 
     * @throws LeSelectException
     */
    protected void postProcessing() throws LeSelectException { 
        int noEntries = partitions[startSide].length; // How many entries should we have
        int oSide=otherSide(currentSide);
        boolean allInMemory=false;
        if (TraceLog.S.wouldTrace()) {
            TraceLog.S("[postprocessing] start, phase "+getPhaseString());
        }
        switch (state) {
        case STATE_PARTITION1_DONE:
            // allInMemory stays true only if no start-side partition overflowed; only then is
            // unused memory given back, since spilled partitions would need it later.
            allInMemory=true;
            // Evict all pages on disk on smaller side
            for (int i =0;i< noEntries;i++) {
                if (partitions[currentSide]!=null && partitions[currentSide][i]!=null) {
                    BufferFile bFile = partitions[currentSide][i];
                    if (bFile.savedSize()>0) {
                        allInMemory=false;
                        // All pages of a partially spilled partition are flushed and closed; it
                        // will be reloaded from disk in a later phase.
                        fileManagers[currentSide].freeAndSave(bFile,bFile.getUsedPagesCount());
                        bFile.close();
                        if (TraceLog.S.wouldTrace()) {
                            TraceLog.S("entry #"+i+" goes on disk, size: "+bFile.savedSize());
                        }
                    } else {
                        if (TraceLog.S.wouldTrace()) {
                            TraceLog.S("entry #"+i+" rest in memory, size: "+bFile.size());
                        }
                    }
                }
            }

            break;
        case STATE_PARTITION2_DONE:

            for (int i =0;i< noEntries;i++) {
                if (partitions[currentSide][i] == null) {
                    // Check if we have data in the other side
                    if (partitions[oSide][i] != null) {
                        // When marking is off, unmatched rows of the other side will never be
                        // emitted, so the partition is discarded.
                        if (!toMark) {
                            this.cleanUpPartition(oSide,i);
                 
                        } else {
                            rEntries++;
                        }
                    }
                    continue;
                }
                

                BufferFile bufferFile = partitions[currentSide][i];
                // With no matching partition on the other side and no outer output wanted, this
                // partition produces nothing.
                if (partitions[oSide][i] == null && !produceOuter) {
                        bufferFile.close();
                        cleanUpPartition(currentSide,i);
                        continue;
                } else {
                    rEntries++;
                }
                if (bufferFile.savedSize()>0) {
                    fileManagers[currentSide].freeAndSave(bufferFile,bufferFile.getUsedPagesCount());
                    bufferFile.close();
                    if (TraceLog.S.wouldTrace()) {
                        TraceLog.S(
                            "entry #"+i+" goes on disk, " +
                            "its size: "+bufferFile.savedSize());
                    } 
                } else {
                    if (TraceLog.S.wouldTrace()) {
                        TraceLog.S(
                        "entry #"+i+" rest in memory, " +
                        "its size: "+bufferFile.size());
                    }
                }
            }    
            break;
        case STATE_PROBE_ON_THE_FLY:
            // An absent streamed side means the whole probe stream was empty or never spilled.
            // Every built partition then either stays for outer output, counted in rEntries, or is
            // dropped.
            if (partitions[oSide]==null) {
                for (int i=0;i<noEntries;i++){
                    if (partitions[currentSide][i]!=null) {
                        if (toMark) {
                            rEntries++;
                        } else {
                            cleanUpPartition(currentSide,i);                 
                        }
                    }
                }
                break;
            
            }
            
            for (int i=0;i< noEntries;i++) {
                // An in-memory partition was fully probed on the fly; without marks no outer rows
                // can come from it.
                if (partitions[currentSide][i] != null
                    && !partitions[currentSide][i].isOnDisk() 
                    && !toMark) { 
                    cleanUpPartition(currentSide,i);  // We don't need the right part
                                                          // in memory and we don't need to process
                                                          // the right partition after
                } else if (partitions[oSide][i] == null) {
                    // oSide not present for this partition
                    if (!toMark) {
                        cleanUpPartition(currentSide,i);
                    } else {
                       if (partitions[currentSide][i]!=null) {
                           rEntries++;
                       }
                    }
                } else {
                    rEntries++;
                    // Streamed tuples that spilled to disk are flushed, to be joined in a later
                    // phase against the matching built partition.
                    if (partitions[oSide][i].isOnDisk()) {
                        //  Flush the part-on-disk and close
                        //  No need to load right partition when doing outer 
                        fileManagers[oSide].freeAndSave(partitions[oSide][i],partitions[oSide][i].getUsedPagesCount());
                        partitions[oSide][i].close();
                        if (TraceLog.S.wouldTrace()) {
                            TraceLog.S("close part-on-disk: #"+i+", size:"+" "+(partitions[currentSide][i].savedSize()));
                        }
                    } else if (TraceLog.S.wouldTrace()) {
                            TraceLog.S("partition "+getOSideString()+" #"+i+" is in memory");
                    }
                }
            }            
            break;
        case STATE_PROBE_IN_MEMORY:
        case STATE_LOAD_AND_PROBE:
            break;

        }
        // Both sides drop empty page assignments. Memory goes back to the manager only when
        // nothing was spilled and canFreeMemory allows it.
        for (int side=0;side<=1;side++) {
            if (fileManagers[side]!=null) {
                 // Clean up not used files
                 fileManagers[side].freeNotUsedPages();

                 if (allInMemory && this.canFreeMemory) {
                     releaseUnusedPages(fileManagers[side]);
                
                     releaseUnusedMemoryFromUnfilledPages(fileManagers[side]);
                 }
                 if (TraceLog.S.wouldTrace()) {
                     fileManagers[side].status();
                 }
            }
        }

    }
    
    /**
     * Returns the entry on side that uses the most pages (more than
     * minLength), or -1 if there is none.
     */
    protected int getLongestEntry(
            int side,
            int minLength) {
        int entry = -1;
        // Starting from minLength means a partition must use strictly more pages than minLength to
        // be picked, so one-page partitions are never chosen when minLength is 1.
        int maxCapacity = minLength;
        for (int i=0;i<partitions[side].length;i++) {
            if (partitions[side][i]!=null) {
                // What is the index of the buffer with max capacity?
                int capacity = partitions[side][i].getUsedPagesCount();
                if (capacity>maxCapacity){
                    entry = i;
                    maxCapacity = capacity;
                }
            }
        }
        return entry;
    } 
    
    
    /**
     * Probe the second plan
     * For S then R
     * For R then S
     * @return True if we have a tuple for processing
     * @throws LeSelectException
     */
    protected boolean probeSecondPlan() throws LeSelectException {
        // check if we hold on-the-fly hash
        int otherSide = otherSide(currentSide);
        BufferFile bufferFile=null;
        
        if (currentHashEntry!=null)  {

            if (currentHashEntry.goNext(inputVariables,
                                        offsets[otherSide],
                                        keysIndex[otherSide],
                                        conversionTypes,
                                        collations)) {
                bufferFile = partitions[this.currentSide][currentPartition];
                if (toMark) {
                  // tell() indexes the row within the built partition, so this array gets one slot
                  // per row (sized by bufferFile.size()).
                  onFlyMarks[currentPartition][bufferFile.tell()]=true; // keep track of on the fly
                                                                  // matches we marked on right side
                }
                buildOutputOnTheFly(false);
                return true;
            } else {
                // The hash entry is cleared so the next call does not keep walking an exhausted
                // match chain.
                currentHashEntry=null; // Nothing more
            }
        }
        
        // produce matches for the first tuple on the other side
        if (this.isStoreNode && !this.storeNodeHasTuples) {
            this.currentPartition = -1;
            return false;
        }
        // Each streamed tuple either produces output, is parked on disk with installTuple, or is
        // dropped because it has no match and produceOuter is off.
        while (inputNext(otherSide)) {
            // One more tuple on the right side : 
            // go through the left side, of there is a match, yep !
            if (checkFirstMatchOnLeft(otherSide)) {
                return true;
            }
        }
        // We have processed all tuples from the other side
        currentPartition=-1;    // No current entry for the moment
        return false;
        
    }
    
    /**
     * Probe the side currentSide to check 
     * if there is a tuple that matches
     * @return
     * @throws LeSelectException
     */
    protected boolean checkFirstMatchOnLeft(int otherSide) throws LeSelectException {
        BufferFile bufferFile=null;
        // go to the same partition on the other side as the one we
        // have a tuple for
        int hashEntry = (HashFunction.getHashCode(inputVariables,offsets[otherSide],
                            keysIndex[otherSide],conversionTypes,collations)
                            &Integer.MAX_VALUE) % partitions[this.currentSide].length;
        if (partitions[this.currentSide][hashEntry]!=null) {
            bufferFile=partitions[this.currentSide][hashEntry];
            if (bufferFile.isOnDisk()) {
                // We can't create the hash in memory, 
                // we install the tuple on the other side
                // to process it later
                installTuple(hashEntry,otherSide);
                
            } else {
                // The secondary hash for a partition is built once, on the first probe that
                // reaches it, and reused for all later probes.
                if (secondaryHash[hashEntry]==null) {
                    if (toMark) {
                            onFlyMarks[hashEntry]=new boolean[bufferFile.size()];
                    }
                    secondaryHash[hashEntry] = 
                        opManager.createBufferHashTable(nbPartitionsSecondaryHash);
                    secondaryHash[hashEntry].create(
                            bufferFile,
                            keysIndex[this.currentSide],
                            conversionTypes,
                            collations,
                            false);
                    if (TraceLog.S.wouldTrace()) {
                        TraceLog.S(
                            "creating secondary "+getSideString()+" hash table "+
                            " for entry #"+hashEntry
                        );
                    }
                }
                currentHashEntry=secondaryHash[hashEntry];
                currentPartition=hashEntry;
                if (currentHashEntry.goFirst(
                                    inputVariables,
                                    offsets[otherSide],
                                    keysIndex[otherSide],
                                    conversionTypes,
                                    collations)) {
                    //There IS a new tuple 
                    if (toMark) {
                        onFlyMarks[hashEntry][bufferFile.tell()]=true; // keep track of on the fly
                                                                               // matches we marked on right side
                        }
                    // Generate output
                    buildOutputOnTheFly(false);
                    return true;
                }                    
                // no value : 
                if (produceOuter) {
                    // produce an output with the lhs side
                    // followed by the rhs side that is null
                    currentHashEntry = null;
                    buildOutputOnTheFly(true);
                    return true;
                }
            }
        } else {
            // no tuples hashing to the same place on the left 
            // side produce outer
            if (produceOuter) {
                buildOutputOnTheFly(true);
                return true;
            }
            
        }
        return false;
    }

    
    /**
     * Process on the fly outer entries. Called
     * by the main loop {link #nextInternal()} when state is ON_THE_FLY_OUTER.
     * 
     * @return True if we have a tuple for processing
     * @throws LeSelectException
     */
    protected boolean nextOuterOnTheFly() throws LeSelectException {

        BufferFile bufferFile = partitions[currentSide][currentPartition];
        for (;;) {
            // When the page is exhausted, on-disk partitions load their next page; an in-memory
            // partition is finished.
            if (!bufferFile.forward()) {
                if (queryContext.isCanceling())
                {
                    throw QueryEngineExceptionHelper.queryCanceled();
                }
                if (bufferFile.isOnDisk()) {
                    if (bufferFile.load()) {                
                        continue;   // We have a page with data
                    } else {
                        return false;         // We have processed all data
                    }
                } else {
                    // All data in memory
                    return false;
                }
            } 
            // Produce the tuple unless it was marked as matched
            if (bufferFile.isOnDisk()
                    || onFlyMarks[currentPartition]==null
                    || !onFlyMarks[currentPartition][bufferFile.tell()]) {
                break;
            } 
            
            
        }
        buildOutputOuter();
        return true;
    }

    /**
     * Process entries from the store node
     * @return True if we have a tuple for processing
     * @throws LeSelectException
     */
    protected boolean nextOuterFromEntry() throws LeSelectException {
        BufferFile bufferFile = partitions[currentSide][currentPartition];
        while (!bufferFile.forward()) {
            if (queryContext.isCanceling())
            {
                throw QueryEngineExceptionHelper.queryCanceled();
            }
            if (bufferFile.isOnDisk()) {
                if (bufferFile.load()) {                    // Get new page
                    continue;                               // We have a page with data
                } else {
                    return false;                           // We have processed all data
                }
            } else {                                        
                // All data in memory
                return false;          
            }
        } 
        bufferFile.current(
                outputVariables,offsets[this.currentSide],
                lengths[this.currentSide]);
        this.setNullSide(otherSide(currentSide));
        return true;
    }
    
    /**
     * Build the result for on the fly values
     * 
     * @throws LeSelectException
     */
    protected void buildOutputOnTheFly(boolean nullSide) throws LeSelectException {
        int oSide = otherSide(currentSide);
        if (nullSide) {
            // setUp null for side
            setNullSide(currentSide);
        } else {
            currentHashEntry.readCurrent(
                outputVariables,
                offsets[currentSide],
                lengths[currentSide]);
        }
        // The streamed side's values are copied from inputVariables because they exist only there,
        // not in any buffer file.
        for (int i = offsets[oSide]; i < offsets[oSide]+lengths[oSide]; i++) {
            outputVariables[i].setFrom(inputVariables[i]);
        }        
    }
    
    /**
     * Build the result for outer
     * 
     * @throws LeSelectException
     */
    protected void buildOutputOuter() throws LeSelectException {
        BufferFile bufferFile = partitions[currentSide][currentPartition];
        // Set up outputVariables
        bufferFile.current(
                outputVariables,offsets[this.currentSide],
                lengths[this.currentSide]);
        this.setNullSide(otherSide(currentSide));
    }
    
    protected void setNullSide(int side) {
        // Set up null for side
        for (int i = offsets[side];i < offsets[side]+lengths[side]; i++) {
            // Only isNull is set; the stale values of the holder are left in place and must not be
            // read.
            outputVariables[i].isNull = true;
        }
    }
    
    /**
     * Build the result for the high level
     * 
     * @throws LeSelectException
     */
    protected void buildOutputFromMemory(boolean nulls) throws LeSelectException {
        int oSide = otherSide(currentSide);
        BufferFile bufferFile = partitions[oSide][currentPartition];
        if (nulls) {
            setNullSide(currentSide);
        } else {
            currentHashEntry.readCurrent(
                      outputVariables,
                      offsets[currentSide],
                      lengths[currentSide]);
                    }
        // Copy current into result
        bufferFile.current(
                outputVariables,offsets[oSide],
                lengths[oSide]);     
    }
    
    /**
     * Process a tuple while doing the partition in memory
     * (used for outer)
     * 
     * @return True if there is a match (afterPostProcessing?)
     * @throws LeSelectException
     */
    protected boolean probeInMemory() throws LeSelectException {
        BufferFile bufferFile = null; 
        BufferFile obFile = partitions[currentSide][currentPartition];
        if (afterPhase) {
            // check the marks array for unmarked tuples on the other side
            if (toMark) {
                while (obFile.forward()) {
                    if (!marks[obFile.tell()]) {
                        buildOutputOuter();
                        return true;            // There is a mark on the other side
                    }
                }
           }
            // Everything processed
            afterPhase = false;
            return false;               // Nothing to process anymore
        }
        do {
            bufferFile = partitions[otherSide(currentSide)][currentPartition];
            obFile = partitions[currentSide][currentPartition];
            // moreMatch means the previous call returned a row and its hash chain may hold more
            // matches for the same probe tuple.
            if (moreMatch) {
                if (currentHashEntry.goNext(bufferFile,
                    keysIndex[otherSide(currentSide)],
                    conversionTypes,
                    collations)) {                
                    buildOutputFromMemory(false);
                    if (toMark) {
                        marks[obFile.tell()]=true;
                    }
                    return true;
                } else {
                    moreMatch = false;
                }
            }
            if (!bufferFile.forward()) {
                if (queryContext.isCanceling())
                {
                    throw QueryEngineExceptionHelper.queryCanceled();
                }
                // Only an on-disk partition can load another page; an in-memory partition ends
                // once forward() fails.
                if (!bufferFile.isOnDisk() || bufferFile.isOnDisk() && !bufferFile.load()) { 
                    // No more tuples on this side : checks for the second side:
                    afterPhase = true;
                    // The build side is rewound so the afterPhase scan visits every row for its
                    // mark.
                    partitions[currentSide][currentPartition].rewind();  
                    return probeInMemory();
                }
            }
            if (currentHashEntry.goFirst(bufferFile,
                keysIndex[otherSide(currentSide)],
                conversionTypes,
                collations)) {                    
                moreMatch = true;
                buildOutputFromMemory(false);
                if (toMark) {
                    marks[obFile.tell()]=true;
                }
                return true;
            }
        } while (!produceOuter);
        buildOutputFromMemory(true);
        return true;
    }

    /**
     * Process a tuple while doing in a loop memory and then disk
     * 
     * @return True if there is a match (afterPostProcessing?)
     * @throws LeSelectException
     */
    protected boolean loadAndProbe() throws LeSelectException {
        
        BufferFile bufferFile = null; 
        BufferFile obFile = partitions[currentSide][currentPartition];
        
        if (afterPhase) {
            // check the marks array for unmarked tuples on the other side
            if (toMark) {
               while (obFile.forward()) {
                    if (!marks[obFile.tell()]) {
                        buildOutputOuter();
                        return true;            // There is a mark on the other side
                    }
               }
            }
            // Everything processed
            afterPhase = false;
            return false;               // Nothing to process anymore
        }
        do {
            bufferFile = partitions[otherSide(currentSide)][currentPartition];
            obFile = partitions[currentSide][currentPartition];
            if (moreMatch) {
                if (currentHashEntry.goNext(bufferFile,
                    keysIndex[otherSide(currentSide)],
                    conversionTypes,
                    collations)) {                
                    buildOutputFromMemory(false);
                    if (toMark) {
                        marks[obFile.tell()]=true;
                    }
                    return true;
                } else {
                    moreMatch = false;
                }
            }
            if (!bufferFile.forward()){
                if (queryContext.isCanceling())
                {
                    throw QueryEngineExceptionHelper.queryCanceled();
                }
                // The probe side here is always on disk, so load() alone tells whether more data
                // exists.
                if (!bufferFile.load()) { 
                    // No more tuples on this side : checks for the second side:
                    afterPhase = true;
                    partitions[currentSide][currentPartition].rewind();  
                    // probeInMemory() runs the shared afterPhase scan of unmarked build rows.
                    return probeInMemory();
                }
            }
            if (currentHashEntry.goFirst(bufferFile,
                keysIndex[otherSide(currentSide)],
                conversionTypes,
                collations)) {                    
                moreMatch = true;
                buildOutputFromMemory(false);
                if (toMark) {
                    marks[obFile.tell()]=true;
                }
                return true;
            }
        } while (!produceOuter);
        buildOutputFromMemory(true);
        return true;
    }
    
    
    /** 
     * Clean up the previous partition.
     * 
     * @throws LeSelectException
     */
    protected void cleanUp() throws LeSelectException {
        // The -1 case covers the first step of a phase and any phase that ended without selecting
        // a partition.
        if (currentPartition==-1) {
            // Nothing to clean up
            return;
        }
        // Each finished partition leaves the rEntries count; nextStep() may stop early when that
        // count reaches zero.
        rEntries--;
        int side;
        switch (state) {
        case STATE_ON_THE_FLY_OUTER:
        case STATE_PARTITION_OUTER:
            cleanUpPartition(currentSide,currentPartition);
            break;
        case STATE_LOAD_AND_PROBE:
            // Intentional fall-through so LOAD_AND_PROBE also frees both sides and the marks. The
            // hash table is also dropped so the next partition creates a new one.
            currentHashEntry = null;
        case STATE_PROBE_IN_MEMORY:
            // Free partitions, streams, hashes, and marks on ALL sides
            for (side=0;side<=1;side++)
            {
                  cleanUpPartition(side,currentPartition);
            }
            marks = null;    // Forget this
            break;
        case STATE_MERGE_JOIN:
            // Free heaps, comparators, and runs
            for (side=0;side<=1;side++) {
                fileManagers[side].free(singles[side]);
                fileManagers[side].free(workingSpaces[side]);
                workingSpaces[side].freeResources();
                
                while (runs[side].size()>0) {
                    BufferFile bf = (BufferFile) runs[side].remove(0);
                    fileManagers[side].free(bf);
                    bf.freeResources();
                }
                fileManagers[side].freeNotUsedPages();
            }
            break;
        default:
            break;
        }
        if (TraceLog.S.wouldTrace()) {
            TraceLog.S(
                getPhaseString()+" done processing "+
                "partition #"+currentPartition
               +" remaining: "+rEntries
               );
        }
    }

    /** 
     * Set up the current partition for processing.
     * 
     * @throws LeSelectException
     */
    protected void initUp() throws LeSelectException {
        if (TraceLog.S.wouldTrace()) {
            TraceLog.S(
            getPhaseString()+" begin processing partition #"+currentPartition);
        }
        int side;
        int otherSide = otherSide(currentSide);
        
        BufferFile csBFile=partitions[currentSide][currentPartition];   // This is the smallest side of the partition 
        
        if (queryContext.isCanceling())
        {
            throw QueryEngineExceptionHelper.queryCanceled();
        }
         
        switch (state) {

        case STATE_ON_THE_FLY_OUTER:
        case STATE_PARTITION_OUTER:
            // A spilled partition gets one page and loads its first page; an in-memory one is just
            // rewound.
            if (csBFile.isOnDisk()){
                // Need a page.
                fileManagers[currentSide].incrementPages(csBFile);
                csBFile.openRead();
                csBFile.load();
            } else {
                csBFile.rewind();
            }
            break;
        case STATE_PROBE_IN_MEMORY:
            
            if (currentHashEntry==null) {
                currentHashEntry = opManager.createBufferHashTable(
                                                    nbPartitionsSecondaryHash);
            } else {
                currentHashEntry.clear();
            }
            
            currentHashEntry.create(
                     csBFile,
                     keysIndex[currentSide],
                     conversionTypes,
                     collations,
                     false);
             if (!partitions[otherSide][currentPartition].isOnDisk()) {
                 partitions[otherSide][currentPartition].rewind();
             } else {
                 // Need a page for the outer side
                 fileManagers[otherSide].incrementPages(partitions[otherSide][currentPartition]);
                 partitions[otherSide][currentPartition].openRead();
                 partitions[otherSide][currentPartition].load();
             }
             
             // The marks are sized to pages times tuples per page, which is an upper bound on the
             // rows this partition can hold.
             if (toMark) {
                 marks = new boolean[csBFile.getUsedPagesCount()*
                                        opManager.getBufferCapacity()];
             }
             break;

        case STATE_LOAD_AND_PROBE:
            
            // we need all the pages that this partition has
            fileManagers[currentSide].incrementPages(csBFile,
                                                         csBFile.savedPagesCount());

             csBFile.openRead();
             csBFile.load();       
             if (currentHashEntry==null) {
                 currentHashEntry = opManager.createBufferHashTable(
                                                nbPartitionsSecondaryHash
                                            );
             } else {
                 currentHashEntry.clear();
             }
             currentHashEntry.create(
                     csBFile,
                     keysIndex[currentSide],
                     conversionTypes,
                     collations,
                     false);
             
             // Need a page.
             fileManagers[otherSide].incrementPages(partitions[otherSide][currentPartition]);
             partitions[otherSide][currentPartition].openRead();
             partitions[otherSide][currentPartition].load();
             if (toMark) {
                 marks = new boolean[csBFile.getUsedPagesCount()*
                                        opManager.getBufferCapacity()];
             }
             break;
             
        case STATE_MERGE_JOIN:
            // Order both the left and the right parts
            for (side=0;side<=1;side++) {
                // Create runs from the M buffers
                this.orderPartition(currentPartition,side);
            }
            
            if (TraceLog.S.wouldTrace()) {
                TraceLog.S(
                        "[Merge Join] ordered partitions #"+currentPartition);
            }
            BufferFile bufferFile;
            for (side=0;side<=1;side++) {
                // Reset all runs (make sure they can be forwarded
                bufferFile = (BufferFile) runs[side].get(0);
                // Need a page for each run
                fileManagers[side].incrementPages(bufferFile);
                bufferFile.openRead();
                bufferFile.load();
                // Need a page for single and workingSpace
                fileManagers[side].incrementPages(singles[side]);
                fileManagers[side].incrementPages(workingSpaces[side]);
                // Forward all runs 
                mjTuples[side] = nextTuple(side,mjTuples[side]);
            }
            // NL_START means no cartesian product is in progress yet.
            nlState = NL_START;
            break;
        }
    }

    /**
     * Returns the next entry in the partition number array.
     * @return Returns the next entry in the partition number
     * array or -1 if no more entries are present.
     * @throws LeSelectException
     */
    protected int getNextEntry() throws LeSelectException {
        int noPartitions = partitions[startSide].length;
        switch (state) {
        case STATE_PARTITION_OUTER:
            // Check if we have partitions on the current side. 
            // For each partition if the other side is not materialiazd
            // then we can process the partition
            for (int i=currentPartition+1;i<noPartitions;i++) {
                if (partitions[currentSide][i]!=null && partitions[otherSide(currentSide)][i]==null) {
                   return i;
                }
            }
            break;

        case STATE_ON_THE_FLY_OUTER:
            // Check for more partitions on LEFT, 
            // either we have nothing to do for RIGHT or the 
            // RIGHT corresponding part is on disk
            for (int i=currentPartition+1;i<noPartitions;i++) {
                // A build partition in memory had all its matches found on the fly. An on-disk one
                // qualifies here only when no streamed tuple was parked for it.
                if (
                    // we have something on the first side 
                    partitions[currentSide][i]!=null &&
                    (
                         !partitions[currentSide][i].isOnDisk() ||     // we don't need the other side
                         (partitions[currentSide][i].isOnDisk() &&     // we need the other side
                             partitions[otherSide(currentSide)][i]==null))    // no disk part on other side
                    ) 
                    {return i;
                }           
            }
           
        // The missing break makes ON_THE_FLY_OUTER fall into this scan when its own finds nothing;
        // this scan tests a different condition.
        case STATE_PROBE_IN_MEMORY:
            // Check for more partitions on left with pages in main memory
            for (int i=currentPartition+1;i<noPartitions;i++) {
                if (partitions[currentSide][i]!=null && !partitions[currentSide][i].isOnDisk()) {
                    return i;
                }           
            }
            break;
        case STATE_LOAD_AND_PROBE:
            // Check for more partitions with pages in memory
            for (int i=currentPartition+1;i<noPartitions;i++) {
                // Only partitions whose saved pages fit within the page budget are loaded; larger
                // ones are left for the merge join.
                if (partitions[currentSide][i]!=null && partitions[currentSide][i].savedPagesCount()<=fileManagers[currentSide].getMaxPages()) {
                    return i;
                }           
            }
            break;
        case STATE_MERGE_JOIN:
            // We go through the partitions and look for runs we can now merge
            for (int i=currentPartition+1;i<noPartitions;i++) {
                // Side 0 (LEFT) is the only one checked.
                if (partitions[0][i]!=null) {
                    return i;
                }
            }
            break;
        }
        if (TraceLog.S.wouldTrace()) {
            TraceLog.S(
             getPhaseString()+" has no more entries to process.");
        }
        return -1;       // er... no more entries
    }
    
    /**
     * Prepares the resources we are about to use for this phase:
     * <UL> 
     * <LI> Create two RandomAccesBufferFile, one for each side: single and the working space buffer.
     * <LI> Allocates the tuple address arrays used for the run creation phase
     * <LI> Creates the runs, heaps, comparators, mjTuples.
     * </UL> 
     * One page of each side is left in the file manager for merge sort output.
     * @throws LeSelectException
     */    
    protected void prepareMergeJoin() throws LeSelectException {
        runs = new ArrayList[2];
        memPointers = new TupleAddress[2][];
        mjTuples = new TupleAddress[2];
        comparators = new TupleComparator[2];
        heaps = new Heap[2];

        this.singles =
            new RandomAccessBufferFile[2];

        this.workingSpaces =
            new RandomAccessBufferFile[2];

        for (int side=0;side<=1;side++)  
        {

            runs[side]=new ArrayList();

            // Allocate M buffers in the file manager for
            // the run creation phase
            memPointers[side] = new TupleAddress[opManager
                    .getBufferCapacity()
                    * (fileManagers[side].getMaxPages()-
                       1
                      //we reserve one buffer for the merge sort output
                      )];
            comparators[side] = new TupleComparatorImpl(keysIndex[side], collations);
            heaps[side] = new Heap(fileManagers[side].getMaxPages(),
                                   comparators[side]);

            singles[side] = 
            (RandomAccessBufferFile) fileManagers[side].createEmptyBufferFile();         
            workingSpaces[side] = 
            (RandomAccessBufferFile) fileManagers[side].createEmptyBufferFile();
            
        }
        if (TraceLog.S.wouldTrace()) {
            TraceLog.S(
                "[Merge Join] capacity L: "
                + memPointers[0].length
                + " capacity R: "
                + memPointers[1].length);
        }
    }

    /** go through the runs and create a final run
     * 
     * @throws LeSelectException
     */
    protected void orderPartition(int entry,int side)
            throws LeSelectException {
        // Create small runs out of each memory bufferfile
        
        //          ask for one less page because we need an output page as well
        int maxPages = fileManagers[side].getMaxPages()-1;
        fileManagers[side].getBackNotUsedPages(fileManagers[side].getMaxPages() );
        
        fileManagers[side].incrementPages(
                partitions[side][entry],
                maxPages);
        int totalTuplesFromMemory=0;

        RandomAccessBufferFile memBuffer = 
           (RandomAccessBufferFile) partitions[side][entry];
        RandomAccessBufferFile currentRun;
        // open the partition for reading;
        memBuffer.openRead();
        // go through the entire partition and create 
        // in memory runs
        memBuffer.load();
        int j;
        int totalSize = 0;
        // Each pass sorts what is loaded into memory and writes it as one run. It repeats until
        // the total size of all runs written equals the partition's saved size.
        do {


            partitions[side][entry].rewind();

            totalTuplesFromMemory=0;
            
            // Read as much as possible from the buffered file into memory
            while (memBuffer.forward())  {
                memPointers[side][totalTuplesFromMemory] = memBuffer.getCurrentTupleAddress(memPointers[side][totalTuplesFromMemory]);
                totalTuplesFromMemory ++;
            }
            // Sort the memory tuple addresses based on the keys
            Arrays.sort(memPointers[side],
                    0,
                    totalTuplesFromMemory,
                    comparators[side]);
            // Create a run (write in the run all tuples)
            // possibly in more than one run buffer if it's too
            // big to fit in one
            currentRun = createRun(side);
            for (j=0;j<totalTuplesFromMemory;j++) {
                currentRun.write(memPointers[side][j]);
                if (currentRun.overflow()) {
                    // Save it to disk
                    currentRun.save();
                    currentRun.clear();
                }   
            }
            if (currentRun.size()>0) {
                currentRun.save();
            }
            
            currentRun.close(); 
            totalSize+=currentRun.savedSize();

            // Release the pages of that run
            fileManagers[side].free(currentRun);
            if (queryContext.isCanceling())
            {
                throw QueryEngineExceptionHelper.queryCanceled();
            }
            
            // Read next
            memBuffer.clear();
            memBuffer.load();
        } while (totalSize<memBuffer.savedSize());


        fileManagers[side].free(memBuffer);
        memBuffer.close();
        partitions[side][entry]=null;

        // Merge runs until there is only one run left
        heaps[side].makeEmpty();
        // Up to maxPages runs are merged at a time, with one page per input run, until a single
        // run is left.
        while (runs[side].size()>1) {
            // run the heap until empty
            int toProcess=maxPages;
            if (runs[side].size()<maxPages) {
                // process as much as is left on the array list
                toProcess=runs[side].size();
            } else {
                // toProcess remains unchanged
            }
            // Create new run 
            currentRun = createRun(side);
            TupleAddress min,next;
            RandomAccessBufferFile bufferFile;
            heaps[side].makeEmpty();
            
            // Load the reruired number of runs in memory
            for (int i =0;i<toProcess;i++) {
                bufferFile = (RandomAccessBufferFile)runs[side].get(i);
                // Have a page for each buffer file
                fileManagers[side].incrementPages(bufferFile);
                // Reopen every buffered file in read mode
                bufferFile.openRead();
                bufferFile.load();
                // insert the first element of that buffered file 
                heaps[side].insertElement(
                        this.readNextTuple(bufferFile,memPointers[side][i])
                );
            }
            while (!heaps[side].isEmpty()) {
                // remove min from the heap and insert in the current run
                min = (TupleAddress) heaps[side].removeMin();

                bufferFile = min.getBufferFile();
                // put the minimum in the current run
                currentRun.write(min);      // write in run the min
                if (currentRun.overflow()) {
                    // Save it to disk
                    currentRun.save();
                    currentRun.clear();
                }   
                
                // read a next tuple
                next=this.readNextTuple(bufferFile,min);
                if ( next!=null) {
                    heaps[side].insertElement(next);
                }
            }
            if (currentRun.size()>0) {
                currentRun.save();
            }
            currentRun.close();
            fileManagers[side].free(currentRun);

            // Clean up, remove the first toProcess entries from runs.
            for (int i=0;i<toProcess;i++) {
                BufferFile bf=(BufferFile)runs[side].remove(0);
                fileManagers[side].free(bf);
                bf.close();
                bf=null;
            }
        }
        fileManagers[side].freeNotUsedPages();
    }
    

    
    /** return current tuple from run[0] and
     * foward the run
     * return null if nothing else can be found
     * @param side the side of the tuple
     * @param ta a reusable place holder
     * @return the next tuple from side
     * @throws LeSelectException
     */
    protected TupleAddress nextTuple(int side, TupleAddress ta) throws LeSelectException {
        // read the tuple pointed to by run
        RandomAccessBufferFile bufferFile = (RandomAccessBufferFile)runs[side].get(0);
        return readNextTuple(bufferFile,ta);
    }
        
    
    protected boolean mergeJoin() throws LeSelectException {
        // check if we have a nested loop for cartesian product
        if (nlState!=NL_START) {
            if (this.nextCartesianProduct()) {
                return true;
            }
        }
        if (mjTuples[0]==null) {
            if (mjTuples[1]==null) {
                // nothing to return
                // everything is found.
                return false;
            }
            // Right side leftover
            ((BufferFile) runs[1].get(0)).current(outputVariables,this.offsets[1],this.lengths[1]);
            // fill in the null side on the left
            this.setNullSide(0);
            mjTuples[1]=nextTuple(1,mjTuples[1]);
            this.nlState=NL_START;
            return true;
        }
        if (mjTuples[1]==null) {
            // i am here becuase MJTuples[0] is not null
            ((BufferFile) runs[0].get(0)).current(outputVariables,this.offsets[0],this.lengths[0]);
            // fill in the null side on the right
            this.setNullSide(1);
            this.mjTuples[0]=nextTuple(0,mjTuples[0]);
            this.nlState=NL_START;
            return true;
        }
        
        // now we know that both mjtuples are not null
        // compare Left with right
        ComparisonResult comparison = newCompare(mjTuples[0],mjTuples[1]);
        
        //if left < right advance left and return it
        if (comparison.isLess() || comparison.leftKeyContainsNull()) {
            ((BufferFile) runs[0].get(0)).current(outputVariables,this.offsets[0],this.lengths[0]);
            // fill in the null side on the right
            this.setNullSide(1);
            this.mjTuples[0]=nextTuple(0,mjTuples[0]);
            this.nlState=NL_START;
            return true;
        }
        
        //if left > right advance right and return it
        if (comparison.isGreat()) {
            ((BufferFile) runs[1].get(0)).current(outputVariables,this.offsets[1],this.lengths[1]); 
            // fill in the null side on the left
            this.setNullSide(0);
            this.mjTuples[1]=nextTuple(1,mjTuples[1]);
            this.nlState=NL_START;
            return true;
        }

        
        // this means that left is equal to right; this also means that
        // some preparation for a nested loop than has to take place:
        // first find out which one is smaller and store it in inner
        // outer is the belong to the other table.  
        // the NL  will return the join.
        
        // For that, go advance each run while the tuple is
        // equal and store those tuples in WS
        
        for (int side = 0; side <= 1; side++) {
            // Get all the tuples on this side for cartesian 
            workingSpaces[side].openCreate();
            // Copy the current tuple on the side to single in order to not lose it
            // We can't directly loose it 
            // because it is still the current tuple on the side side
            memPointers[side][0].setFrom(mjTuples[side]);
            singles[side].clear();
            memPointers[side][0] =
                singles[side].write(memPointers[side][0]);
            
            do {
                // Check the workingspace overflow: might need to be saved.
                if (workingSpaces[side].overflow()) {
                    // save if on disk        
                    workingSpaces[side].save();
                    workingSpaces[side].clear();
                }
                workingSpaces[side].write(mjTuples[side]);
                mjTuples[side] = nextTuple(side,mjTuples[side]);
            } while (mjTuples[side] != null
                    && comparators[side].compare(mjTuples[side],memPointers[side][0])==0);
            if (workingSpaces[side].size()>0 && workingSpaces[side].savedPagesCount()>0) {
                workingSpaces[side].save();
                workingSpaces[side].clear();
            }
            
            workingSpaces[side].close();
        }
        
        // compare the sizes of workingspaces[0] and workingspaces[1]
        int leftSize = workingSpaces[0].size()+workingSpaces[0].savedSize();
        int rightSize = workingSpaces[1].size()+workingSpaces[1].savedSize();
        
        // The smaller group becomes the inner loop, which is re-read once for every outer tuple;
        // on a tie LEFT is inner.
        if (rightSize<leftSize) {
            inner=RIGHT;
        } else {
            inner=LEFT;
        }
        
        int outer = otherSide(inner);
        
        // inner can always be read from disk
        if (workingSpaces[inner].isOnDisk()) {
            // With no room to load the inner group whole (two pages kept aside), it is reopened
            // from disk for each outer tuple; otherwise all its pages are loaded.
            if (fileManagers[inner].getAllocatedPagesCount()-2 <
                    workingSpaces[inner].savedPagesCount() 
                  ) {
                workingSpaces[inner].openRead();
            } else {
                fileManagers[inner].incrementPages(workingSpaces[inner],
                        workingSpaces[inner].savedPagesCount()-1);
                workingSpaces[inner].openRead();
                workingSpaces[inner].load();
            }
        } else {
            workingSpaces[inner].openRead();
        }
        
        workingSpaces[outer].openRead();
        // Load workingSpaces[outer] only if the state is on disk
        if (workingSpaces[outer].isOnDisk()) {
           workingSpaces[outer].load();
        }
        
        nlState = NL_FIRST;        
        
        // Produces the first row of the product.
        return nextCartesianProduct(); 
    }
    
    
    /**
     * @param left
     * @param right
     * @return
     */
    protected int compare(TupleAddress left,TupleAddress right) {
        return left.getBufferFile().compare(left,right,keysIndex[0],keysIndex[1],conversionTypes,collations);
    }
    
    protected ComparisonResult newCompare(TupleAddress left,TupleAddress right) {
        return left.getBufferFile().newCompare(left,right,keysIndex[0],keysIndex[1],conversionTypes,collations);
    }
    
    protected boolean nextCartesianProduct() throws LeSelectException {
        int outer = otherSide(inner);
        if (nlState == NL_FIRST) {
            // read next element from outer into right of output variables
            if (this.readNextTuple(workingSpaces[outer],memPointers[outer][0])==null) {
                // we peeked at the outer stream, found no first, so there is no
                // 1st from inner.  close left
                fileManagers[inner].free(workingSpaces[inner]);
                fileManagers[inner].incrementPages(workingSpaces[inner]);
                fileManagers[outer].free(workingSpaces[outer]);
                // keep a page for the outer so that closing does not throw an exception
                fileManagers[outer].incrementPages(workingSpaces[outer]);
                
                nlState = NL_START;
                return false;
            }
            workingSpaces[outer].current(outputVariables,offsets[outer],lengths[outer]);
            workingSpaces[inner].reopen();
            // reload the WS[inner] if needed;
            if (workingSpaces[inner].isOnDisk() &&
                workingSpaces[inner].savedPagesCount()>
                workingSpaces[inner].getUsedPagesCount()
               ) {
                workingSpaces[inner].load();
                workingSpaces[inner].rewind();
            }
        }

        if (this.readNextTuple(workingSpaces[inner],memPointers[inner][0])==null) {
            // go to first state again
            nlState=NL_FIRST;
            // This recursion goes only one level deep, since NL_FIRST either returns a row or ends
            // the product.
            return nextCartesianProduct(); 
        }
        workingSpaces[inner].current(outputVariables,offsets[inner],lengths[inner]);
        nlState = NL_NEXT;
        return true;
    
    }
    
    /**
     * @param side
     * @return
     */
    protected RandomAccessBufferFile createRun(int side)
            throws LeSelectException {
        RandomAccessBufferFile currentRun = 
            (RandomAccessBufferFile) fileManagers[side].createBufferFile(1);
        runs[side].add(currentRun);
        return currentRun;
    }

    /** read a tuple from this file handling disk paging if need be
     * 
     * @param bufferFile the buffer file
     * @param ta a tuple address used to read
     * @return the tuple, null if no more.
     * @throws LeSelectException
     */
    protected TupleAddress readNextTuple(
            RandomAccessBufferFile bufferFile,
            TupleAddress ta)
            throws LeSelectException {
        if (!bufferFile.forward()) { 
            if (queryContext.isCanceling())
            {
                throw QueryEngineExceptionHelper.queryCanceled();
            }
            if (bufferFile.savedSize() <= 0) {
                return null;
            } else if (!bufferFile.load()) {
                return null;
            }
             //  new page should be here
            if (!bufferFile.forward()) {
                return null;
            }
            if (bufferFile.underflow()) {
                return null;
            }
        }
        return bufferFile.getCurrentTupleAddress(ta);
    }
    /**
     * Get rid of the partition referenced by id on side.
     * @throws LeSelectException
     * 
     */
    protected void cleanUpPartition(int side,int id) throws LeSelectException {
        BufferFile bufferFile = partitions[side][id];
        if (bufferFile==null) {
            return; // this was already cleaned up
        }
        if (TraceLog.S.wouldTrace()) {
            TraceLog.S("clean up partition #"+id+" on side "+side);
        }
        
        // A closed buffer is reopened, with one page if it has none, before free() and close() are
        // called, since they expect an open file.
        if (!bufferFile.isOpen()) {
            if (bufferFile.getUsedPagesCount()==0) {
                fileManagers[side].incrementPages(bufferFile);
            }
            bufferFile.openRead();
            if (bufferFile.isOnDisk()) {
                bufferFile.load();
            }
        }
        fileManagers[side].free(bufferFile);
        bufferFile.close();
        partitions[side][id]=null;
    }


    /**
     * Returns the other side that corresponds to side.
     * 
     * @param side
     *        The side to do the mapping on
     * @return Returns LEFT (0) is side is RIGHT (1), returns RIGHT (1) if side
     *         is LEFT (0)
     */
    protected final static int otherSide(int side) {
        // Only valid for 0 and 1; any other value gives an unrelated result.
        return (side + 1) % 2;
    }


    /**
     * Full outer hash join. 
     * 
     * @param leftPlan
     *            The left child
     * @param rightPlan
     *            The right child
     * @param keysIndex1
     *            The index of the common key columns on left side.
     * @param keysIndex2
     *            The index of the common key columns on right side.
     * @param conversionTypes
     *            The conversions to perform on each of the key columns.
     * @param columnsToRetain
     *            The columns to retain.
     * @param startLeftSide
     *            customer's force hints
     * @param queryContext
     *            The query engine's query context
     */
    HashFullOuterJoin(int id,
            QueryPlan leftPlan,
            QueryPlan rightPlan,
            int[] keysIndex1,
            int[] keysIndex2,
            int[] conversionTypes,
            Collation[] collations,
            int[] columnsToRetain,
            boolean startLeftSide,
            ServerQueryContext queryContext)
            throws LeSelectException {
        super(id,queryContext);
           

        inputNodes = new ExecutableNode[2];
        keysIndex = new int[2][];
        offsets = new int[2];
        lengths = new int[2];

 
        inputNodes[0] = (ExecutableNode) leftPlan;
        inputNodes[1] = (ExecutableNode) rightPlan;
 
        keysIndex[0]=keysIndex1;
        keysIndex[1]=keysIndex2;
        
        this.conversionTypes = conversionTypes;
        this.collations = collations;
        offsets[0] = 0;
        lengths[0] = inputNodes[0].getOutputColumns();
        // Output rows put the left columns first and the right columns right after them;
        // offsets[1] equals the left column count.
        offsets[1] = lengths[0];
        lengths[1] = inputNodes[1].getOutputColumns();

        this.setInputVariables(new ExecutableNode[] { inputNodes[0],
                                                      inputNodes[1] });
        // Create the input arrays
        outputVariables = new ValueHolder[inputVariables.length];
        for (int i = 0; i < inputVariables.length; i++) {
            outputVariables[i] = inputVariables[i].createHolder();
        }
        this.setOutputVariables(outputVariables, columnsToRetain);

        // Determine side to start producing tuples
        if (startLeftSide) {
            startSide = LEFT;
        } else {
            startSide = RIGHT;
        }
        this.currentSide = this.startSide;
        // Only the side that is streamed (not startSide) is checked for a StoreNode.
        this.isStoreNode = inputNodes[otherSide(this.currentSide)] instanceof StoreNode;
        schemas = new Schema[2];
        schemas[0] =
            new Schema(
                inputVariables,
                offsets[0],
                lengths[0],
                inputNodes[0].getOutputSizes(),
                queryContext );
        schemas[1] =
            new Schema(
                inputVariables,
                offsets[1],
                lengths[1],
                inputNodes[1].getOutputSizes(), queryContext);
    }


    /*
     * (non-Javadoc)
     * 
     * @see com.torvevia.datafederator.server.engine.executor.ExecutableNode#freeResources()
     */
    protected void freeResources() {
        //      Free all partitions
        if (resourcesFreed) {
            return;      // We already free our resources.
        }
        try {
            
            if (TraceLog.S.wouldTrace()) {
                TraceLog.S("free resources, performing last housekeeping");
            }
            if (state==-1) {
                unregister();
                resourcesFreed=true;
                
                return;
            }
            // cleanUp and postProcessing release the current partition and spill state before
            // every remaining buffer is freed; any exception is only logged, so unregister below
            // still runs.
            cleanUp();  // The last changes: free unused pages
            postProcessing();
            for (int side=0;side<=1;side++) {
                if (partitions[side]!=null) {
                    // Clean up all buffers
                    for (int i=0;i<partitions[side].length;i++) {
                       cleanUpPartition(side,i);
                    }
                    fileManagers[side].freeAllPages();
                    fileManagers[side]=null;
                }
            }
        } catch (Exception e) {
            TraceLog.Warning("Freeing resources: "+e.getMessage());
        }
        
        // Reset all variables and free resources. 
        unregister();
        currentHashEntry=null;
        fileManagers = null;
        memPointers = null;
        partitions = null;
        runs=null;
        secondaryHash=null;
        singles=null;
        workingSpaces=null;
        
        resourcesFreed=true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.torvevia.datafederator.server.engine.executor.ExecutableNode#reset()
     */
    protected void reset() { 
        currentHashEntry=null;
        fileManagers = null;
        memPointers = null;
        partitions = null;
        runs=null;
        secondaryHash=null;
        singles=null;
        workingSpaces=null;
        resourcesFreed=true;
        state=-1;
        nlState=-1;
        currentPartition=-1;
        currentSide=this.startSide;
        afterPhase=false;
        rEntries=0;
        moreMatch=false;
        mjTuples=null;
        heaps=null;
        comparators=null;
        inner=0;
        // tryToAcquireNewPages is reset here.
        this.tryToAcquireNewPages=true;
        toMark=true;
        marks=null;
        onFlyMarks=null;
        storeNodeHasTuples=false;
        // isStoreNode is recomputed from the streamed input, as in the constructor.
        isStoreNode=inputNodes[otherSide(this.currentSide)] instanceof StoreNode;
    }

    /**
     * @see com.torvevia.datafederator.server.engine.executor.ExecutableNode#closeInternal()
     */
    public void closeInternal() {
        inputNodes[LEFT].close();
        inputNodes[RIGHT].close();
        if (TraceLog.S.wouldTrace()) {
            TraceLog.S("Left estimated tuple size: "+schemas[0].getTupleSize());
            TraceLog.S("Left measured tuple size: "+schemas[0].getMeasuredAverageTupleSize());
            TraceLog.S("Left number of tuples measured: "+schemas[0].getNumberOfMeasuredTuples());
            TraceLog.S("Left total tuple size measured: "+schemas[0].getMeasuredMemorySize());
            TraceLog.S("Right estimated tuple size: "+schemas[1].getTupleSize());
            TraceLog.S("Right measured tuple size: "+schemas[1].getMeasuredAverageTupleSize());
            TraceLog.S("Right number of tuples measured: "+schemas[1].getNumberOfMeasuredTuples());
            TraceLog.S("Right total tuple size measured: "+schemas[1].getMeasuredMemorySize());
        }
        
        freeResources();
        reset();
    }
    /**
     * @see com.torvevia.datafederator.server.engine.executor.ExecutableNode#cancelInternal()
     */
    public void cancelInternal() {
        inputNodes[LEFT].cancel();
        inputNodes[RIGHT].cancel();
    }
   
    protected void toIndentedString(StringBuffer outBuffer,
                                    int indentation, 
                                    boolean doIndent,
                                    boolean displayId) {
        int newIndentation = indentation + 2;
        StringBuffer indentStr = new StringBuffer();
        if (doIndent) {
            indentStr.append("\n");
            for (int iSpaces = newIndentation; iSpaces > 0; iSpaces--) {
                indentStr.append(" ");
            }
        }
        String commaStr;
        if (doIndent) {
            commaStr = "," + indentStr.toString();
        } else {
            commaStr = ", ";
        }
        
        outBuffer.append(this.getOptreeName("hashfullouterjoin",displayId));
        outBuffer.append("(");
        outBuffer.append(indentStr);
        // output child 0
        inputNodes[0].toIndentedString(outBuffer,
                newIndentation,
                doIndent,
                displayId);
        outBuffer.append(commaStr);
        // output child 1
        inputNodes[1].toIndentedString(outBuffer,
                newIndentation,
                doIndent,
                displayId);
        outBuffer.append(commaStr);
        // output the join condition
        for (int i = 0; i < keysIndex[0].length; i++) {
            if (i > 0) {
                outBuffer.append(" AND ");
            }
            outBuffer.append("r0.c" + keysIndex[0][i]);
            outBuffer.append(" = ");
            outBuffer.append("r1.c" + keysIndex[1][i]);
            CollationFactory.printCollationParameter(outBuffer,collations[i]);
        }
        outBuffer.append(commaStr);
        outBuffer.append(startSide==LEFT);
        this.appendColumnsToRetain(outBuffer,commaStr);
        outBuffer.append(")");
    }

    /**
     * @see com.torvevia.datafederator.server.engine.executor.ExecutableNode#toDotString(StringBuffer, int)
     */ 
    public int toDotString(StringBuffer sb,int nodeCount) {
        String myID = (new Integer(nodeCount)).toString();
        String leftID = (new Integer(nodeCount + 1)).toString();
        sb.append(myID + "  [label=\"HashFullOuterJoin\\n");
        for (int i = 0; i < keysIndex[0].length; i++) {
            if (i > 0) {
                sb.append(" AND ");
            }
            sb.append("r0.c" + keysIndex[0][i]);
            sb.append(" = ");
            sb.append("r1.c" + keysIndex[1][i]);
        }
        sb.append("\", shape=diamond, color=orchid, style=filled, peripheries=2, distortion=0.4, fontcolor=white, fontname=Arial];\n");
        int afterLeft = inputNodes[0].toDotString(sb,nodeCount + 1);
        sb.append(myID + " -> " + leftID + ";\n");
        String rightID = (new Integer(afterLeft)).toString();
        int afterRight = inputNodes[1].toDotString(sb,afterLeft);
        sb.append(myID + " -> " + rightID + ";\n");

        return afterRight;
    }
    
    /**
     * Returns the string of the current phase
     * 
     * @return the string representation of the phase.
     */
    protected String getPhaseString() {
        
        switch (state) {
            case STATE_PARTITION1_DONE:
            case STATE_PARTITION2_DONE:
                return "[Make Partitions " + this.getSideString() + "]";
            case STATE_PARTITION_OUTER: return "[Partitions Outer " + this.getSideString() + "]";
            case STATE_PROBE_ON_THE_FLY: return "[Probe On the Fly " + this.getSideString() + "]";
            case STATE_PROBE_FIRST_STORE_ON_THE_FLY: return "[Probe FirstStore On the Fly " + this.getSideString() + "]";
            case STATE_ON_THE_FLY_OUTER: return "[On the Fly Outer " + this.getSideString() + "]";
            case STATE_PROBE_IN_MEMORY: return "[Probe In Memory " + this.getSideString() + "]";
            case STATE_LOAD_AND_PROBE: return "[Load and Probe " + this.getSideString() + "]";
            case STATE_MERGE_JOIN: return "[Merge Join]";   
            }
        return "[End]";
    }

    /** 
     * @return the side string representation of the current side.
     */
    protected String getSideString() {
      return getSideString(currentSide);            
    }

    /** 
     * @return the side string representation of the other side.
     */
    protected String getOSideString() {
      return getSideString(otherSide(currentSide));
    }

    protected String getSideString(int side) {
        switch (side) {
        case RIGHT: return "Right";
        default: return "Left";
        }
    }

    /*
     *  (non-Javadoc)
     * @see com.torvevia.datafederator.server.engine.executor.ExecutableNode#doesConsumeMemory()
     */
    protected boolean doesConsumeMemory() {
        return true;
    }

    /**
     * @see com.torvevia.datafederator.server.engine.executor.ExecutableNode#getMinMemory()
     */ 
    public long getMinMemory() throws LeSelectException {
        // get min memory for LEFT
        long minLeftMemory =
            (schemas[LEFT].getMemorySize(3));
        long minMemory = minLeftMemory;
        long minRightMemory =
            (schemas[RIGHT].getMemorySize(3));
        if (minMemory<minRightMemory) {
            minMemory=minRightMemory;
        }
        return minMemory;
    }
    
    /**
     * return this nodes nodeType
     * @see com.torvevia.datafederator.server.engine.executor.ExecutableNode#getNodeType()
     */
    public int getNodeType() {
        return NodeType.HASH_FOJ;
    }
    
    protected boolean inputNext(int side)
    throws LeSelectException {
        boolean hasNext = this.inputNodes[side].next();
        if (hasNext) {
            // Tuple sizes are measured on every row read, for the trace output in closeInternal.
            this.schemas[side].mesureTupleSize(
                this.inputVariables,
                offsets[side],
                lengths[side]);
        }
        return hasNext;
    }
    
}
