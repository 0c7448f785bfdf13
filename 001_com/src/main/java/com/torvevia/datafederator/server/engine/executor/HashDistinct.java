package com.torvevia.datafederator.server.engine.executor;

import com.torvevia.datafederator.server.engine.QueryEngineExceptionHelper;
import com.torvevia.datafederator.server.engine.QueryPlan;
import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.engine.common.Heap;
import com.torvevia.datafederator.server.engine.executor.buffer.BufferFileManagerImpl;
import com.torvevia.datafederator.server.engine.executor.buffer.BufferHashTableImpl;
import com.torvevia.datafederator.server.engine.executor.buffer.MemoryUtil;
import com.torvevia.datafederator.server.engine.executor.buffer.TupleComparatorImpl;
import com.torvevia.datafederator.server.engine.executor.holders.ValueHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectInternalException;
import com.torvevia.datafederator.server.util.collate.Collation;
import com.torvevia.datafederator.server.util.collate.CollationFactory;
import com.sap.tracelog.TraceLog;

import java.util.Arrays;
import java.util.Comparator;

public class HashDistinct
  extends ExecutableMemoryConsumerNode
 {
// [ s t a t e ]
  private static final int STATE_MAKE_PARTITION  = -1;
  public static final int STATE_PARTITIONS_DONE =  1;
  public static final int STATE_IN_MEMORY       =  2;
  public static final int STATE_LOAD_IN_MEMORY  =  3;
  public static final int STATE_ORDER           =  4;
  public static final int STATE_END             =  5;

  private int state = STATE_MAKE_PARTITION;

// [ i n i t i a l i z a t i o n ]
  private int length;
  private int[]     columnsIndex;
  private ExecutableNode en;
  private ValueHolder[] outputVariables;
  private int[]     conversionTypes;
  private Collation[] collations;
  private Schema    schema;

// [ p a r t i t i o n i n g ]
  private BufferFileManager fileManager;
  private int currentPartition = -1;
  private BufferFile[] partitions;

// [ h a s h t a b l e ]
  private BufferHashTable hashTable;
  private int nbPartitionsSecondaryHash;

// [ s t o r i n g   r u n s ]
  private boolean first = true;

// [ h e a p   a n d   p o i n t e r s ]
  private int recommendedNbPartitions;
  private int recommendedNbPartitionsSecondary;
  private int maxNbPartitions;
  private boolean resourceFreed = true;
  private int nbPages = 0;

  private java.util.ArrayList runs;
  private RandomAccessBufferFile single;
  private Heap        heap;
  private Comparator  comparator;
  private TupleAddress[] memPointers;
  private TupleAddress currentTuple;

  @Override
  public boolean nextInternal()
    throws LeSelectException
   {
    boolean ok;
    while(true)
     {
      switch(state)
       {
        case STATE_IN_MEMORY     :
        case STATE_LOAD_IN_MEMORY:
          if(nextTuple())
           {
            return true;
          }
          break;

        case STATE_ORDER         :
          // return the next ordered tuple
          ok = nextOrderedTuple();
          if(ok)
           {
            // else continue in the next step
            return true;
          }
          break;

        case STATE_MAKE_PARTITION:
          // The first input row is fetched before any memory is reserved, so an empty input
          // returns false without registering or allocating anything.
          ok = en.next();
          if(ok)
           {
            initialize();
            makePartitions();
            state = STATE_PARTITIONS_DONE;
            resourceFreed = false;
           }
          else
           {
            return false;
          }
          break;

        case STATE_END           :
          // if state is end; leave this method
          freeResources();
          return false;

        default                  :
      }

      nextStep();
    }
  }

  /**
   * Advances to the next partition of the current phase; when none is left it runs the phase's
   * post-processing, moves to the next phase and recurses, so phases with no matching partition
   * are skipped in one call.
   */
  private void nextStep()
    throws LeSelectException
   {
    cleanUp();
    currentPartition = getNextEntry();
    // -1 means the current phase has no more partitions to process.
    if (currentPartition == -1) {
      postProcessing();
      switch (state) {
        case STATE_PARTITIONS_DONE:
          state = STATE_IN_MEMORY;
          break;
        case STATE_IN_MEMORY:
          state = STATE_LOAD_IN_MEMORY;
          break;
        case STATE_LOAD_IN_MEMORY:
          state = STATE_ORDER;
          break;
        case STATE_ORDER:
          // Returning here leaves STATE_END for nextInternal, which frees resources on its next
          // iteration.
          state = STATE_END;
          return;
        default:
          return;
      }
      if (TraceLog.S.wouldTrace()) {
        TraceLog.S(getPhaseString() + " is next phase");
      }
      preProcessing();
      // The recursion depth is bounded by the number of phases, since every branch that recurses
      // advances the state.
      nextStep();
    } else {
      initUp();
    }
  }

  /**
   * Runs once when a phase begins, before its first partition is selected.
   */
  private void preProcessing()
    throws LeSelectException
   {
    switch(state)
     {
      case STATE_LOAD_IN_MEMORY :
        // determine the partition, which needs the largest number of pages for storing
        int nbPagesMaxEntry = 0;
        for(int i = 0; i < partitions.length; i++)
         {
          if((partitions[i] != null) && (partitions[i].savedPagesCount() > nbPagesMaxEntry))
           {
            nbPagesMaxEntry = partitions[i].savedPagesCount();
          }
        }

        // try to get memory and convert it in pages
        int toAsk = nbPagesMaxEntry - fileManager.getMaxPages();
        if(toAsk > 0)
         {
          long memToAsk = schema.getMemorySize(toAsk);
          long memGot = opManager.increaseMemoryCapacity(memToAsk);
          if(TraceLog.S.wouldTrace())
           {
            TraceLog.S(getPhaseString()+" preprocessing: "+" got memory: "+MemoryUtil.memorySizeToString(memGot)
                +" (asked for "+MemoryUtil.memorySizeToString(memToAsk));
          }
          if(memGot > 0)
           {
            fileManager.setMaxPages(fileManager.getMaxPages()+schema.getNumberOfRealPages(memGot));
          }
         }
        else
         {
          if (TraceLog.S.wouldTrace()) {
            TraceLog.S(getPhaseString() + " preprocessing: " + " no additional pages required");
          }
        }
        break;

      case STATE_ORDER          :
        // Prepare datastructures for heap
        hashTable = null;
        // One page stays reserved for the output run, so the remaining pages times tuples per page
        // bound how many tuple pointers a single in-memory sort can hold.
        memPointers = new TupleAddress[(fileManager.getMaxPages()-1) * opManager.getBufferCapacity()];
        comparator = new TupleComparatorImpl(columnsIndex, collations);
        // The heap holds one element per run being merged, and at most getMaxPages()-1 runs are
        // merged at once.
        heap = new Heap(fileManager.getMaxPages(), comparator);
        single = (RandomAccessBufferFile)fileManager.createEmptyBufferFile();
        runs = new java.util.ArrayList();
        break;
     }
  }

  private void postProcessing()
    throws LeSelectException
   {
    switch(state)
     {
      // Partitions that spilled are flushed and their memory released; those that stayed in memory
      // keep their pages for the IN_MEMORY phase.
      case STATE_PARTITIONS_DONE :
        for(int i = 0; i < partitions.length; i++)
         {
          if(partitions[i] == null) continue;
          if(partitions[i].isOnDisk())
           {
            partitions[i].save();
            fileManager.free(partitions[i]);
            if (TraceLog.S.wouldTrace())
             {
              TraceLog.S("entry #"+i+" goes on disk, "
                +"size: "+partitions[i].savedSize());
            }
          }
          else
           {
            if (TraceLog.S.wouldTrace())
             {
              TraceLog.S("entry #"+i+" rest in memory");
            }
          }
          partitions[i].close();
        }
        break;

      // Open partitions are released here; unopened ones are released later by cleanUpPartition or
      // freeResources.
      case STATE_IN_MEMORY :
      case STATE_LOAD_IN_MEMORY :
        for(int i = 0; i < partitions.length; i++) {
          if((partitions[i] != null) && (partitions[i].isOpen())) {
            fileManager.free(partitions[i]);
            partitions[i].close();
          }
        }
      // The fall-through from the in-memory cases reaches an empty default, so nothing else runs.
      default :
    }
  }


  private void initUp()
    throws LeSelectException
   {
    TraceLog.S(getPhaseString() + " begin partition #" + currentPartition);
    if(queryContext.isCanceling())
     {
      throw QueryEngineExceptionHelper.queryCanceled();
    }

    switch(state)
     {
      // The partition's pages are released and then requested again for its full saved size, so
      // the whole partition is loaded before hashing.
      case STATE_LOAD_IN_MEMORY :
       fileManager.free(partitions[currentPartition]);
       fileManager.incrementPages(partitions[currentPartition], partitions[currentPartition].savedPagesCount());
       partitions[currentPartition].openRead();
       partitions[currentPartition].load();
       // fall through, no break here

      case STATE_IN_MEMORY :
       hashTable.clear();
       // Building the hash table over the partition removes duplicates; nextTuple then walks its
       // entries from the start because first is reset.
       hashTable.create(partitions[currentPartition], columnsIndex, conversionTypes, collations, true);
       first = true;
       break;

      // Partitions too large for memory are sorted into a single run, and duplicates are skipped
      // while that run is read in order.
      case STATE_ORDER :
       // Get Runs
       orderPartition();

       // Prepare for reading
       RandomAccessBufferFile cBufferFile = (RandomAccessBufferFile)runs.get(0);
       fileManager.incrementPages(cBufferFile);
       fileManager.incrementPages(single);
       cBufferFile.openRead();
       currentTuple = readNextTuple(cBufferFile, currentTuple);
       break;

      default :
    }
  }

  private void cleanUp()
    throws LeSelectException
   {
    if(currentPartition==-1)
     {
      return;
    }
    if (TraceLog.S.wouldTrace())
     {
      TraceLog.S(getPhaseString() + " done processing partition #" + currentPartition);
    }

    // Each case releases exactly what initUp acquired for the same state.
    switch(state)
     {
      case STATE_IN_MEMORY :
      case STATE_LOAD_IN_MEMORY :
        fileManager.free(partitions[currentPartition]);
        cleanUpPartition(currentPartition);
        break;

      case STATE_ORDER :
        // The merged run at index 0 and the comparison buffer are released, then the partition
        // file's resources are released and its reference dropped.
        fileManager.free((BufferFile)runs.get(0));
        fileManager.free(single);
        ((BufferFile)runs.remove(0)).freeResources();
        cleanUpPartition(currentPartition);
        break;

      default :
    }
  }

  private int getNextEntry()
    throws LeSelectException
   {
    int i;
    int noPartitions = partitions.length;
    switch(state) {
      case STATE_IN_MEMORY :
        for(i = currentPartition + 1; i < noPartitions; i++) {
          // IN_MEMORY takes only partitions that never spilled.
          if((partitions[i] != null) && !partitions[i].isOnDisk()) {
            return i;
          }
        }
        break;

      case STATE_LOAD_IN_MEMORY :
        for(i = currentPartition + 1; i < noPartitions; i++) {
          // LOAD_IN_MEMORY takes spilled partitions whose saved pages fit in memory; the IN_MEMORY
          // partitions were already set to null by cleanUp.
          if((partitions[i] != null) && (partitions[i].savedPagesCount() < fileManager.getMaxPages())) {
            return i;
          }
        }
        break;

      case STATE_ORDER :
        for(i = currentPartition + 1; i < noPartitions; i++) {
          // ORDER takes whatever partitions remain, which are the ones too big for memory.
          if(partitions[i] != null) {
            return i;
          }
        }
        break;

      default :
    }
    return -1;
  }


  /*** make partitions ***/
  private void  initialize()
    throws LeSelectException
   {
    long minMemory = getMinMemory();

    // determine number of partitions and get memory
    if (TraceLog.S.wouldTrace())
     {
      TraceLog.S("schema size: " + schema.getTupleSize());
    }

    int distinctPartitionMin = queryContext.getExecutionParameters().getDistinctNbPartitions();
    recommendedNbPartitions = PrimeNumberGenerator.getFirstPrimeAfter(distinctPartitionMin);

    int bufferHashTableSizeMin = queryContext.getExecutionParameters().getBufferHashTableSizeMin();
    recommendedNbPartitionsSecondary = PrimeNumberGenerator.getFirstPrimeAfter(bufferHashTableSizeMin);

    maxNbPartitions = queryContext.getExecutionParameters().getHashMaxPartitions();

    register();
    nbPages = schema.getNumberOfRealPages(opManager.getMemoryCapacity());
    if (TraceLog.S.wouldTrace()) {
        TraceLog.S("start with number of pages: " + nbPages + ", recommended number of partitions: " + recommendedNbPartitions);
    }
    // At least one page per recommended partition is requested; the grant may be partial, so the
    // page count is read again afterwards.
    if(nbPages < recommendedNbPartitions)
     { // not enough memory to split the inputs in the requested partitions
      long defaultToGet = schema.getMemorySize(recommendedNbPartitions) - opManager.getMemoryCapacity();
      opManager.increaseMemoryCapacity(defaultToGet);
      nbPages = schema.getNumberOfRealPages(opManager.getMemoryCapacity());
    }
    if (TraceLog.S.wouldTrace()) {
      TraceLog.S("number of pages: " + nbPages);
    }

    // The minimum is three pages of the tuple schema; below it the operator unregisters before
    // failing so no memory reservation is left behind.
    if(opManager.getMemoryCapacity() < minMemory)
     {
      long maxMemCapacity = opManager.getMemoryCapacity();
      unregister();
      throw ExecutorExceptionHelper.insufficientMemory("Distinct", maxMemCapacity, minMemory);
    }

    int hashSize = Math.min(nbPages, recommendedNbPartitions);
    hashSize = Math.min(hashSize, maxNbPartitions);
    // The primary table size is the largest prime not above the smallest of available pages,
    // recommended partitions and the configured maximum.
    hashSize = PrimeNumberGenerator.getFirstPrimeBefore(hashSize);
    // The secondary hash must not share the primary size, otherwise tuples of one partition would
    // all fall into the same secondary bucket; the next prime after it is taken instead.
    if(recommendedNbPartitionsSecondary == hashSize) {
      nbPartitionsSecondaryHash = PrimeNumberGenerator.getFirstPrimeAfter(recommendedNbPartitionsSecondary);
    }
    else {
      nbPartitionsSecondaryHash = recommendedNbPartitionsSecondary;
    }
    partitions = new BufferFile[hashSize];
    fileManager = new BufferFileManagerImpl(opManager, nbPages, schema);
    hashTable = new BufferHashTableImpl(nbPartitionsSecondaryHash);
    if (TraceLog.S.wouldTrace()) {
      TraceLog.S("initialized primary hash table with noEntries " + hashSize
                + ", the size of secondary hash table is " + nbPartitionsSecondaryHash);
    }
    resourceFreed = false;
  }

  private void makePartitions()
    throws LeSelectException
   {
    int hashEntry;

    do
     {
      // Masking with Integer.MAX_VALUE clears the sign bit so the modulo is never negative; for
      // example a hash of -7 masked becomes a large positive value whose remainder lies in
      // 0..partitions.length-1.
      hashEntry =
        (HashFunction.getHashCode(inputVariables, 0, columnsIndex, conversionTypes, collations)
           & Integer.MAX_VALUE)%partitions.length;
      installTuple(hashEntry);
    }
    while(en.next());
  }

  private void installTuple(int entry)
    throws LeSelectException
   {
    BufferFile bufFile = partitions[entry];
    if(bufFile == null)
     { //create buffer file for this entry
      // A new partition needs one page; if none can be acquired, the partition with the most pages
      // spills all but one of them to disk.
      if(!fileManager.hasMorePages())
       {
        if(!acquireNewPages(fileManager))
         {
          BufferFile lBuffer = partitions[getLongestEntry()];
          fileManager.freeAndSave(lBuffer, lBuffer.getUsedPagesCount()-1);
        }
      }
      bufFile = fileManager.createBufferFile(1);
      partitions[entry] = bufFile;
    }
    else
     { // check if the last buffer is full and must be written
      if(bufFile.overflow())
       {
        // Once a partition has data on disk, every later full buffer is written out too, which
        // keeps its tuples in one file instead of growing it in memory.
        if(bufFile.savedSize() > 0) // if this partition was splitted, make it on disk
         {
          bufFile.save();
          bufFile.clear(); // clear the buffer file
        }
        else
         {
          if(!fileManager.incrementPages(bufFile))
           { // there is no more memory for a new page
            // free the biggest partition and use this pages to incremente the small one
            // if every other entry contains only one page, this entry should store the new buffer file
            if(!acquireNewPages(fileManager))
             {
              int sacrified = getLongestEntry();
              // -1 means every partition holds a single page, so this one spills its own buffer.
              if(sacrified == -1)
               {
                bufFile.save();
                bufFile.clear(); // clear the buffer file
              }
              else
               {
                BufferFile lBuffer = partitions[sacrified];
                if(lBuffer != bufFile)
                 {
                  fileManager.freeAndSave(lBuffer, lBuffer.getUsedPagesCount()-1);
                  fileManager.incrementPages(bufFile);
                }
                else
                 {
                  // When this partition is itself the largest, all its used pages are saved before
                  // one page is requested again for new writes.
                  fileManager.freeAndSave(lBuffer, lBuffer.getUsedPagesCount());
                  fileManager.incrementPages(bufFile);
                }
              }
            }
            else
             {
              fileManager.incrementPages(bufFile);
            }
          }
        }
      }
    }
    bufFile.write(inputVariables, 0, length);
  }

  // next tuples
  private boolean nextTuple()
    throws LeSelectException
   {
    boolean ok = false;

    // go to next tuple in partition(hash table)
    if(first)
     {
      ok = hashTable.goFirst();
      if(ok) first = false;
    }
    else ok = hashTable.goNext();
    if(ok)
     {
      hashTable.readCurrent(outputVariables, 0, length);
      return true;
    }
    else return false;
  }

  /**
   * get partition of a certain amount of tuples
   * which has the largest number of buffers in the memory
   * @return partition number of longest partition (-1 if no partition uses more than one page)
   */
  private int getLongestEntry()
   {
    int entry = -1;
    // Starting at 1 means only partitions holding more than one page are chosen, so each partition
    // keeps a page to write into.
    int maxCapacity = 1;
    for(int i = 0; i < partitions.length; i++)
     {
      if(partitions[i] != null)
       {
        int capacity = partitions[i].getUsedPagesCount();
        if(capacity > maxCapacity)
         {
          entry = i;
          maxCapacity = capacity;
        }
      }
    }
    return entry;
  }

  /*** order partition ***/
  private void orderPartition()
   throws LeSelectException
  {
    int totalSize = 0;
    if (TraceLog.S.wouldTrace())
     {
      TraceLog.S("creating estimated number of runs: " + (partitions[currentPartition].savedPagesCount() / (fileManager.getMaxPages()-1)));
    }
    // All memory except one page for the run being written goes to reading the partition, one
    // chunk per sort run.
    fileManager.incrementPages(partitions[currentPartition], fileManager.getMaxPages()-1);
    RandomAccessBufferFile memBuffer = (RandomAccessBufferFile)partitions[currentPartition];
    memBuffer.openRead();
    memBuffer.load();
    do
     {
      // read tuple addresses in memory
      partitions[currentPartition].rewind();
      int totalTuplesFromMemory = 0;
      while(memBuffer.forward())
       {
        memPointers[totalTuplesFromMemory] = memBuffer.getCurrentTupleAddress(memPointers[totalTuplesFromMemory]);
        totalTuplesFromMemory++;
      }

      // sort the pointers according to the sort columns
      Arrays.sort(memPointers, 0, totalTuplesFromMemory, comparator);

      // add one run
      RandomAccessBufferFile currentRun = createRun();

      // write out the complete tuples according to the tuple addresses
      for(int j = 0; j < totalTuplesFromMemory; j++)
       {
        currentRun.write(memPointers[j]);
        if(currentRun.overflow())
         {
          currentRun.save();
          currentRun.clear();
        }
      }
      if(currentRun.size() > 0) currentRun.save();
      currentRun.close();
      totalSize += currentRun.savedSize();
      fileManager.free(currentRun);
      if(queryContext.isCanceling())
       {
        throw QueryEngineExceptionHelper.queryCanceled();
      }

      // reset memory buffer and read the not yet partition tuples.
      memBuffer.clear();
      memBuffer.load();
    } while(totalSize < memBuffer.savedSize());

    // free the memory and memory buffer
    fileManager.free(memBuffer);
    memBuffer.close();

    /*** prepare runs and create final run ***/
    // number of runs that will be merged at once
    int maxPages = fileManager.getMaxPages() - 1;
    heap.makeEmpty();

    // merge the runs
    if (TraceLog.S.wouldTrace()) {
      TraceLog.S("created runs for partition #" + currentPartition + " - " + runs.size());
    }
    // Each pass merges up to maxPages runs from the front of the list into a new run appended at
    // the end, until a single run is left; for example 10 runs with 4 pages give 10, 7, 4, 1.
    while (runs.size() > 1)
     {
      // the number of currently processed runs
      int toProcess = maxPages;
      if (runs.size() < maxPages) {
        toProcess = runs.size();
      }

      // create a new run
      RandomAccessBufferFile currentRun = createRun();
      heap.makeEmpty();

      // create a memory pointer to all first (unread) tuples of all runs and sort them
      for(int i = 0; i < toProcess; i++){
        RandomAccessBufferFile bufferFile = (RandomAccessBufferFile)runs.get(i);
        fileManager.incrementPages(bufferFile);
        bufferFile.openRead();
        bufferFile.load();
        // A run is only added to the heap through its first tuple; the merge loop reads further
        // tuples from the same run, so heap size never exceeds toProcess.
        heap.insertElement(readNextTuple(bufferFile, memPointers[i]));
      }

      // merge sort all runs
      while(!heap.isEmpty())
       {
        // remove minimum tuple address
        TupleAddress min = (TupleAddress)heap.removeMin();

        // get the run from which this tuple come
        RandomAccessBufferFile bufferFile = min.getBufferFile();

        // store this tuple in the final run
        currentRun.write(min);
        if(currentRun.overflow())
         {
          currentRun.save();
          currentRun.clear();
        }

        // read the next tuple address for this run
        TupleAddress next = readNextTuple(bufferFile, min);
        // A null means this run is used up, so it leaves the heap.
        if(next != null) heap.insertElement(next);
      }

      // save final run
      if(currentRun.size() > 0) currentRun.save();
      currentRun.close();
      fileManager.free(currentRun);

      // remove the old runs
      for(int i = 0; i < toProcess; i++)
       {
        BufferFile bf = (BufferFile)runs.remove(0);
        fileManager.free(bf);
        bf.close();
        bf = null;
      }
    }
    if (TraceLog.S.wouldTrace()) {
      TraceLog.S("ordered partition #" + currentPartition);
    }
  }

  /**
   * @param ta the tuple address outside the buffer file
   * @return the tuple address inside the buffer file as it was delivered from readNextTuple
   */
  private TupleAddress readNextTuple(RandomAccessBufferFile bufferFile, TupleAddress ta)
    throws LeSelectException
   {
    // When the loaded buffer is used up, the next block is loaded from the saved file; an empty
    // saved file, a failed load or an underflow ends the run with null.
    if(!bufferFile.forward())
     { // no more tuple, read the next buffer
      if(queryContext.isCanceling())
       {
        throw QueryEngineExceptionHelper.queryCanceled();
      }
      if(bufferFile.savedSize() <= 0) return null;
      if(!bufferFile.load()) return null;
      if(!bufferFile.forward()) return null;
      if(bufferFile.underflow()) return null;
    }
    return (bufferFile.getCurrentTupleAddress(ta));
  }

  private RandomAccessBufferFile createRun()
    throws LeSelectException
   {
    RandomAccessBufferFile currentRun = (RandomAccessBufferFile)fileManager.createBufferFile(1);
    runs.add(currentRun);
    return currentRun;
  }

  private boolean nextOrderedTuple()
    throws LeSelectException
   {
    RandomAccessBufferFile bufferFile = null;
    if(currentTuple == null)
     {
      return false;
    }

    // read the minimum tuple address from the pointers and recreate the tuple
    bufferFile = currentTuple.getBufferFile();
    // The last copied tuple is compared against the following ones because the run is sorted, so
    // all duplicates sit next to each other.
    bufferFile.read(currentTuple, outputVariables, 0, en.getOutputColumns());

    // keep a copy of the returned tuple for comparison
    memPointers[0].setFrom(currentTuple);
    // The reference tuple is copied into the separate one-page file, because the pointer into the
    // run becomes invalid once the run loads its next buffer.
    single.clear();
    memPointers[0] = single.write(memPointers[0]);

    // skip all duplicates
    do
     {
      // read the next tuple address for this run
      currentTuple = readNextTuple(bufferFile, currentTuple);
    }
    while(currentTuple != null && comparator.compare(currentTuple, memPointers[0]) == 0);
    return true;
  }




/*** initialize class ***/
  // if memory entries of tuples is full, entries are put on disk
  // if ordering is needed, entries on disk and rest in memory will be merged
  HashDistinct(int id, QueryPlan plan, int[] columnsIndex, int[] conversionTypes,
               Collation[] collations, int[] columnsToRetain,
               ServerQueryContext queryContext)
      throws LeSelectException
    {
      super(id, queryContext);
      en = (ExecutableNode)plan;
      this.columnsIndex = columnsIndex;
      this.conversionTypes = conversionTypes;
      this.collations = collations;
      if (conversionTypes == null) {
        throw new LeSelectInternalException("Internal Error: conversionTypes == null in Distinct!");
      }
      length = en.getOutputColumns();

      setInputVariables(en);
      if (TraceLog.S.wouldTrace())
       {
        TraceLog.S("Input variables of size " + inputVariables.length + " created.");
      }

      outputVariables = new ValueHolder[inputVariables.length];
      for(int i = 0; i < inputVariables.length; i++) {
        outputVariables[i] = inputVariables[i].createHolder();
      }
      setOutputVariables(outputVariables, columnsToRetain);
      state = STATE_MAKE_PARTITION;
      schema = new Schema(inputVariables, 0, length, en.getOutputSizes(), queryContext);
    }

  private void freeResources()
   {
    // Guards against freeing twice, for example when END already freed everything and
    // closeInternal calls this again.
    if(resourceFreed) {
      return;
    }
    try {
      cleanUp();
      postProcessing();
      for(int i = 0; (partitions != null) && (i < partitions.length); i++)
       {
        cleanUpPartition(i);
      }
      if(fileManager != null) {
        fileManager.freeAllPages();
      }
    }
    catch(Exception e)
     {
      TraceLog.Warning(e, "Freeing partitions");
    }

    unregister();
    fileManager = null;
    hashTable   = null;
    heap        = null;
    memPointers   = null;
    runs        = null;
    partitions  = null;
    resourceFreed = true;
  }

  /**
   * Brings the operator back to its initial state so it can run again after close.
   */
  private void reset()
   {
    fileManager   = null;
    hashTable     = null;
    heap          = null;
    memPointers   = null;
    runs          = null;
    partitions    = null;
    single        = null;
    resourceFreed = true;

    state            = STATE_MAKE_PARTITION;
    currentPartition = -1;
    first            = true;
    nbPages          = 0;
    tryToAcquireNewPages = true;
  }

  public void closeInternal() {
    en.close();
    freeResources();
    reset();
  }

  public void cancelInternal() {
    en.cancel();
  }

  private void cleanUpPartition(int id)
    throws LeSelectException
   {
    BufferFile bufferFile = partitions[id];
    if(bufferFile == null)
     {
      return;
    }
    if (TraceLog.S.wouldTrace())
     {
      TraceLog.S("clean up partition #"+id);
    }
    // A closed partition with no pages is given one before free, so free and freeResources receive
    // a file with a page assigned.
    if((!bufferFile.isOpen()) &&  (bufferFile.getUsedPagesCount() == 0))
     {
      fileManager.incrementPages(bufferFile);
    }
    fileManager.free(partitions[id]);
    partitions[id].freeResources();
    partitions[id] = null;
  }

  protected final void toIndentedString(StringBuffer outBuffer, int indentation, boolean doIndent, boolean displayId)
   {
    // increase indentation for child(ren)
    int newIndentation = indentation + 2;

    // build eol string
    StringBuffer indentStr = new StringBuffer();

    if (doIndent)
     {
      indentStr.append("\n");
      for (int indexSpaces  = newIndentation;
               indexSpaces  > 0;
               indexSpaces--)
       {
        indentStr.append(" ");
      }
    }

    // build comma string
    String commaStr;
    if (doIndent)
     {
      commaStr = "," + indentStr.toString();
    }
    else
     {
      commaStr = ", ";
    }

    // produce string reflecting this Node
    outBuffer.append (getOptreeName("distinct", displayId));
    outBuffer.append ("(");
    outBuffer.append (indentStr);
    // descend whole tree into child(ren)
    en.toIndentedString(outBuffer, newIndentation, doIndent, displayId);

    outBuffer.append (commaStr);

    // append conditions
    for (int i = 0; i < columnsIndex.length; i++) {
      if (i > 0) {
        outBuffer.append(" AND ");
      }
      outBuffer.append("r0.c" + columnsIndex[i]);
      CollationFactory.printCollationParameter(outBuffer, collations[i]);
    }

    // append columns to retain (if vertical truncation enabled)
    appendColumnsToRetain(outBuffer, commaStr);

    // closing paren
    outBuffer.append (")");
  }

  public int toDotString(StringBuffer sb, int nodeCount) {
    // Print this node
    sb.append(nodeCount + " [label=\"Distinct\\n");
    for (int i = 0; i < columnsIndex.length; i++) {
      if (i > 0) {
        sb.append(" AND ");
      }
      sb.append("r0.c" + columnsIndex[i]);
    }
    sb.append("\",  shape=box, style=filled,  peripheries=2,  color=gray,  fontcolor=black, fontname=Arial];\n");

    int afterChild = en.toDotString(sb, nodeCount+1);

    sb.append(nodeCount + " -> " + (nodeCount+1) + ";\n");

    return afterChild;
  }

  private String getPhaseString()
   {
    switch(state)
     {
      case STATE_MAKE_PARTITION: return "[Make Partitions]";
      case STATE_PARTITIONS_DONE        : return "[Partitions done]";
      case STATE_IN_MEMORY      : return "[In Memory]";
      case STATE_LOAD_IN_MEMORY      : return "[Load in Memory]";
      case STATE_ORDER      : return "[Order]";
      default : return "[End]";
    }
  }

  protected boolean doesConsumeMemory() {
    return true;
  }


  public long getMinMemory()
     throws LeSelectException
   {
    // Three pages of the tuple schema are the least the operator needs: the ORDER phase reserves
    // one page for output and needs at least two for merging.
    return schema.getMemorySize(3);
  }

  public int getNodeType () {
    return NodeType.HASH_DISTINCT;
  }
}
