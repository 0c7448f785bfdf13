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
import com.torvevia.datafederator.server.legacycore.LeSelectInternalException;
import com.torvevia.datafederator.server.util.collate.Collation;
import com.torvevia.datafederator.server.util.collate.CollationFactory;
import com.sap.tracelog.TraceLog;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Order tuples from a subnode
 *  
 */
public class OrderBy extends ExecutableMemoryConsumerNode {

  // States
  private static final int STATE_INIT = 0;

  private static final int STATE_READING_FROM_MEMORY = 1;

  private static final int STATE_PHASE_2 = 2;

  private static final int STATE_PHASE_3 = 3;

  private static final int STATE_PREPARING_PHASE_2 = 4;

  private static final int STATE_PREPARING_PHASE_3 = 5;

  private static final int STATE_END = 6;

  private int                      state        = -1;

  // sub executable node.
  private ExecutableNode           en;

  // ordered columns index (x in 'r0.cx')
  private int[]                    columnsIndex;

  // order of ordered columns. 'true' for ascending, 'false' for descending.
  private boolean[]                columnsOrder;

  // internal variables, the storage areas for the values.
  private ValueHolder[]            variables;

  // orderedColumns collation info
  private Collation[]              collations;

  // comparator for tuples
  private TupleComparator          comparator   = null;

  private BufferFileManager        bufferFileManager;

  private boolean                  freeResources = true;

  // maximum number of pages of any kind allocated at once
  private int                      nbPages        = 0;

  // number of tuples to store in one page
  private int                      pageCapacity   = 0;

  // buffer file used to store tuples fetched from the input.
  private RandomAccessBufferFile   memoryBuffer   = null;

  // memory buffer of addresses, used to sort tuples in memory.
  private TupleAddress[]           memTuples      = null;

  // memory schema of tuples
  private Schema                   schema         = null;

  // memory heap
  private Heap                     heap           = null;

  // #tuples loaded from memory
  private int                      totalTuplesFromMemory   = 0;

  // current tuple from memory read
  private int                      currentTupleFromMemory  = 0;

  // all runs, in phase 1 and 2
  private ArrayList                runs;

  /**
   * OrderBy operator constructor.
   * 
   * @param id the node id.
   * @param plan Subnode providing the data.
   * @param columnsIndex The columns to sort the data on.
   * @param columnsOrder ascending or descending
   * @param conversionTypes conversion types of the columns, must not be null.
   * @param collations collation of each ordered column.
   * @param columnsToRetain the output columns.
   * @param queryContext the query context.
   * 
   * @throws LeSelectException if the node cannot be created.
   * @throws LeSelectInternalException if conversionTypes is null.
   */
  OrderBy(
    int id,
    QueryPlan plan,
    int[] columnsIndex,
    boolean[] columnsOrder,
    int[] conversionTypes,
    Collation[] collations,
    int[] columnsToRetain,
    ServerQueryContext queryContext)
    throws LeSelectException {
    super(id, queryContext);
    en = (ExecutableNode) plan;
    this.columnsIndex = columnsIndex;
    this.columnsOrder = columnsOrder;
    this.collations = collations;
    // The check runs after the sub node and fields are stored but before any holders or the schema
    // are built, so a null conversionTypes fails before inputVariables are read.
    if (conversionTypes == null) {
      throw new LeSelectInternalException("Internal Error: conversionTypes == null in OrderBy!");
    }
    setInputVariables(en);
    // Create output variables
    variables = new ValueHolder[inputVariables.length];
    for (int i = 0; i < inputVariables.length; i++) {
      variables[i] = inputVariables[i].createHolder();
    }
    setOutputVariables(variables, columnsToRetain);
    schema = new Schema(inputVariables, 0, en.getOutputColumns(), en.getOutputSizes(), queryContext);
  }

  @Override
  public void openInternal() throws LeSelectException {
    super.openInternal();
  }

  /**
   * Check the schema and the requirements, register in the operations manager and
   * create the comparator.
   * 
   * @throws LeSelectException
   */
  private void initialize() throws LeSelectException {
    // The minimum is three pages, from getMinMemory: one for the memory buffer, one to read a run
    // and one to write a run.
    long minMemory = getMinMemory();
    if (TraceLog.S.wouldTrace()) {
      TraceLog.S("schema size: " + schema.getTupleSize());
    }

    // Registering comes first because the memory capacity checked below belongs to the operations
    // manager this node registers with. On failure the node unregisters before throwing, so no
    // registration is left behind.
    register();

    // ensure that we have enough memory
    if (opManager.getMemoryCapacity() < minMemory) {
      long memoryToGet = minMemory - opManager.getMemoryCapacity();
      opManager.increaseMemoryCapacity(memoryToGet);
      if (opManager.getMemoryCapacity() < minMemory) {
        long maxMemCapacity = opManager.getMemoryCapacity();
        unregister();
        throw ExecutorExceptionHelper.insufficientMemory("OrderBy", maxMemCapacity, minMemory);
      }
    }

    // The page count comes from the capacity actually granted, which may be more than the minimum
    // requested above.
    nbPages = schema.getNumberOfRealPages(opManager.getMemoryCapacity());
    TraceLog.S("number of pages: " + nbPages);
    bufferFileManager = new BufferFileManagerImpl(opManager, nbPages, schema);
    pageCapacity = opManager.getBufferCapacity();

    // memoryBuffer contains the tuples from memory.
    // one file buffer.
    memoryBuffer = (RandomAccessBufferFile) bufferFileManager.createBufferFile(1);

    // create the tuple address buffer: one slot per tuple of nbPages - 1 pages,
    // plus the first cell for the MIN.
    memTuples = new TupleAddress[pageCapacity * (nbPages - 1) + 1];

    // initialize the comparator used to sort the data
    comparator = new TupleComparatorImpl(columnsIndex, columnsOrder, collations);

    // initialize only runs from nextInternal after the first en.next() succeeded, so the first
    // input tuple is already in inputVariables when phase1 starts.
    state = STATE_INIT;
  }

  /**
   * First preparation/execution phase. Load all tuples, using the pages allocated to the 
   * memoryBuffer. If all the input does not fit in memory, load as many tuples as possible first,
   * then go to disk.
   * First load tuples from memory and sort them if all fit in memory.
   * Otherwise, load as many as possible and then build a heap and push on disk sorted the heap until
   * a tuple arrives that would be selected by the heap. End-load tuples from memory and then push tuples 
   * from the heap on disk.
   * 
   * All disk files created are called runs.
   * If there are more runs than pages, new memory is requested.
   * 
   * @throws LeSelectException
   */
  private void phase1() throws LeSelectException {
    // phase1 writes the current input tuple before calling en.next(), so the first write stores
    // the tuple fetched in nextInternal.
    TraceLog.S("Entering phase1");
    TupleAddress minTuple;
    int lastPosition;
    int lastHeapPosition;
    RandomAccessBufferFile currentRun;
    boolean moreTuples = true;
    int i;

    totalTuplesFromMemory = 0;
    // Tuples are stored while the memory buffer can grow. The loop leaves either because the input
    // ended or because no more pages can be obtained.
    while (moreTuples) {
      // if in memory buffer, try to find more pages for this buffer, 
      // otherwise use the disk. 
      if (memoryBuffer.overflow()) {
        if (!addPagesToInMemoryBuffer()) {
          TraceLog.S("pages allocated to memory buffer " + memoryBuffer.getUsedPagesCount());
          break; // out of the while() loop.
        }
      }
      // get tuple and save it in the memory buffer.
      memoryBuffer.write(inputVariables, 0, en.getOutputColumns());
      // get the address of the stored tuple.
      memTuples[++totalTuplesFromMemory] = memoryBuffer.getCurrentTupleAddress(null);
      // get next input tuple.
      moreTuples = en.next();
    }
    // If all input fit in memory, no run is ever created and the output is read straight from the
    // sorted address array.
    if (!moreTuples) {
      // all input tuples read into memory buffer, sort them.
      // nothing is in disk buffers.
      memoryBuffer.close();
      memoryBuffer.openRead();
      // first tuple is always 1, the first cell is for the MIN.
      currentTupleFromMemory = 1;
      // The end index of Arrays.sort is exclusive, hence the + 1 to include the last tuple.
      Arrays.sort(memTuples, 1, totalTuplesFromMemory + 1, comparator);
      TraceLog.S("Phase 1 done, preparing to read from memory ...");
      state = STATE_READING_FROM_MEMORY;
      return;
    }
    // Replacement selection starts here: the full buffer becomes a heap. Tuples that cannot go
    // into the current run are parked at the tail of memTuples, and the heap shrinks by one each
    // time this happens.
    lastPosition = memoryBuffer.getCapacity();
    runs = new ArrayList();
    // there are more input tuples and no more memory available.
    // create a run, store the remaining tuples, then heapify and
    // continue until no tuples remain.
    currentRun = null;
    lastHeapPosition = lastPosition;
    minTuple = null;
    // set the first tuple of the memTuples array to have the MIN value.
    memTuples[0] = memoryBuffer.getCurrentTupleAddress(null);
    // create heap.
    heap = new Heap(memTuples.length - 1, comparator);
    while (moreTuples) {
      // heap tuples from 1 to lastPosition.
      lastHeapPosition = lastPosition;
      // Each pass rebuilds the heap from all tuples in memory, including those parked at the tail
      // during the previous run.
      heap.init(memTuples);
      TraceLog.S("Main memory heapified");
      // create a new run.
      currentRun = createRun();
      TraceLog.S("created new run: #" + runs.size());
      // lastHeapPosition counts how many tuples may still join the current run. When it reaches 0,
      // every tuple in memory belongs to the next run, so that run ends.
      while (lastHeapPosition > 0) {
        minTuple = (TupleAddress) heap.removeMin();
        memTuples[0].setFrom(minTuple);
        // write minTuple to the current run and get a new tuple
        // in minTuple (which represents the address of the
        // last tuple in the current heap - if lastHeapPosition > 0).
        minTuple = currentRun.write(minTuple);
        if (moreTuples) {
          memoryBuffer.write(memTuples[0], inputVariables, 0, en.getOutputColumns());
          // A tuple not smaller than the last one written can still go into this run in sorted
          // order. A smaller one must wait for the next run.
          int cRes = comparator.compare(memTuples[0], minTuple);
          if (cRes >= 0) {
            // new tuple fits in current run, insert it in the heap.
            heap.insertElement(minTuple.setFrom(memTuples[0]));
          } else {
            // new tuple does not fit in current run, push it to memTuples heap.
            memTuples[lastHeapPosition--] = minTuple.setFrom(memTuples[0]);
          }
          // Each run holds one page at a time. A full page is saved to disk and then cleared for
          // reuse.
          if (currentRun.overflow()) {
            currentRun.save();
            currentRun.clear();
          }
          // The input is advanced only after the current tuple has been stored, so no tuple is
          // skipped or read twice.
          moreTuples = en.next();
        } else {
          // no more tuples to consume.
          TraceLog.S("no tuples to consume, flush to output " + (lastPosition - lastHeapPosition) + " tuples, starting at: "
                      + lastHeapPosition);
          // flush current heap to disk.
          while (!heap.isEmpty()) {
            if (currentRun.overflow()) {
              currentRun.save();
              currentRun.clear();
            }
            currentRun.write((TupleAddress) heap.removeMin());
          }
          // leave to close properly the current run.
          break;
        }
      }
      // end current run.
      currentRun.save();
      currentRun.close();
      // free the pages so that other runs may be able to create it.
      bufferFileManager.free(currentRun);
      TraceLog.S("closing run of size of: " + currentRun.savedSize());
    }
    // Tuples parked below lastPosition when the input ended belong to no run yet. They are sorted
    // and written as one final run.
    if (lastHeapPosition < lastPosition) {
      currentRun = createRun();
      TraceLog.S("created last run: #" + runs.size());
      // sort remaining tuples and create last run.
      Arrays.sort(memTuples, lastHeapPosition + 1, lastPosition + 1, comparator);
      for (i = lastHeapPosition + 1; i <= lastPosition; i++) {
        currentRun.write(memTuples[i]);
        if (currentRun.overflow()) {
          currentRun.save();
          currentRun.clear();
        }
      }
      currentRun.save();
      currentRun.close();
      // free the pages so that other runs may be able to create it.
      bufferFileManager.free(currentRun);
      TraceLog.S("closing run with size of: " + currentRun.savedSize());
    }

    // free the heap and memTuples arrays.
    heap = null;
    memTuples = null;

    // close the memory buffer, it is not needed anymore.
    memoryBuffer.close();

    // give the memory buffer back to the buffer manager.
    bufferFileManager.free(memoryBuffer);

    // check if we have more runs than pages.
    if (runs.size() > nbPages) {
      // get more memory.
      int toRequest = runs.size() - nbPages;
      long memoryRequest = schema.getMemorySize(toRequest);  
      TraceLog.S("toRequest: " + toRequest + " - memory to request: " + MemoryUtil.memorySizeToString(memoryRequest));
      long memoryGot = opManager.increaseMemoryCapacity(memoryRequest);
      int toGet = -1;
      if (memoryGot == memoryRequest) {
        toGet = toRequest; 
      } else {
        // got less memory than requested: try to get how much we could get.
        toGet = schema.getNumberOfRealPages(memoryGot);
      }
      TraceLog.S("toGet: " + toGet + " - memory to get: " + MemoryUtil.memorySizeToString(memoryGot));
      // register the new memory.
      nbPages += toGet;
      bufferFileManager.setMaxPages(bufferFileManager.getMaxPages() + toGet);
      TraceLog.S("nopages " + nbPages);
    }

    // With at least one page per run, a single final merge is enough. Otherwise phase 2 merges
    // groups of runs first.
    if (runs.size() <= nbPages) {
      // go to last fusion.
      state = STATE_PREPARING_PHASE_3;
    } else {
      // more runs than pages ==> do at least one more fusion.
      state = STATE_PREPARING_PHASE_2;
    }
    TraceLog.S("Phase 1 done.");
  }

  /**
   * Alternative phase 1: fill the memory buffer, sort it and save it as a run, and repeat
   * until the input is consumed. If the memory buffer overflows, first try to get more memory.
   * @throws LeSelectException
   */
  private void phase1v2() throws LeSelectException {
    TraceLog.S("Entering phase 1.");
    int i = 0;
    RandomAccessBufferFile currentRun = null;

    runs = new ArrayList();
    boolean hasNext = true;
    while (hasNext) { // while there is data
      totalTuplesFromMemory = 0;
      while (hasNext) { // if more data to read and fits in memory.
        if (memoryBuffer.overflow()) {
          ((BufferFileManagerImpl) bufferFileManager).status();
          if (!addPagesToInMemoryBuffer()) {
            break; // can't continue, must sort and save.
          }
        }
        memoryBuffer.write(inputVariables, 0, en.getOutputColumns());
        // The existing address object in the slot is passed in, so later rounds can refill
        // addresses already allocated instead of creating new ones.
        memTuples[++totalTuplesFromMemory] = memoryBuffer.getCurrentTupleAddress(memTuples[totalTuplesFromMemory]);
        hasNext = en.next();
      }
      Arrays.sort(memTuples, 1, totalTuplesFromMemory + 1, comparator);
      // If the first buffer holds all the input, no run is written and the output is read from
      // memory.
      if (runs.size() == 0 && hasNext == false) {
        state = STATE_READING_FROM_MEMORY;
        // all data in memory and memTuples contain the right data
        currentTupleFromMemory = 1;
        TraceLog.S("Phase 1 done, preparing to read from memory...");
        return;
      }

      // if memory is full, save data to disk.
      currentRun = createRun();
      TraceLog.S("created run #" + runs.size());
      for (i = 1; i <= totalTuplesFromMemory; i++) {
        currentRun.write(memTuples[i]);
        if (currentRun.overflow()) {
          currentRun.save();
          currentRun.clear();
        }
      }
      TraceLog.S("closing run of size: " + currentRun.savedSize());
      currentRun.save();
      currentRun.close();
      bufferFileManager.free(currentRun);
      // Clearing the memory buffer unloads its pages so the next round refills it from the start.
      memoryBuffer.clear(); // unload all pages.
    }
    bufferFileManager.free(memoryBuffer);

    // Here the test is strict: when runs equal pages, phase 2 is entered first.
    if (runs.size() < nbPages) {
      state = STATE_PREPARING_PHASE_3;
    } else {
      state = STATE_PREPARING_PHASE_2;
    }
    TraceLog.S("Phase 1 done.");
  }
  
  /**
   * Try to allocate more pages to the pages of the memory buffer and increase
   * the memory allocation as necessary.
   * 
   * @return true if managed to allocate any more pages, false otherwise.
   * @throws LeSelectException
   */
  private boolean addPagesToInMemoryBuffer() throws LeSelectException {
    // nbPages - 1 is the limit because one page is always kept for the run being written.
    if (memoryBuffer.getUsedPagesCount() < nbPages - 1) {
      return bufferFileManager.incrementPages(memoryBuffer);
    }
    
    // need to install more memory.
    int toGet = (int) (nbPages * 0.15);
    long memoryToGet = schema.getMemorySize(toGet);
    long memoryGot = opManager.increaseMemoryCapacity(memoryToGet);
    if (TraceLog.S.wouldTrace()) {
      TraceLog.S("[phase 1]: got more memory:" + MemoryUtil.memorySizeToString(memoryGot));
    }
    if (memoryGot <= 0) {
      return false; // did not get any memory.
    }
    
    int gotPages = schema.getNumberOfRealPages(memoryGot);
    // The grant may be smaller than one page. Such memory is returned, and the call reports that
    // no page was added.
    if (gotPages <= 0) {
      opManager.decreaseMemoryCapacity(memoryGot); // return it.
      return false; // did not get any memory.
    }
    // register the new memory.
    nbPages += gotPages;
    bufferFileManager.setMaxPages(nbPages);

    // also need to increase the memTuples array.
    TupleAddress[] newMemTuples = new TupleAddress[pageCapacity * (nbPages - 1) + 1];
    System.arraycopy(memTuples, 0, newMemTuples, 0, memTuples.length);
    memTuples = newMemTuples;
    
    // add pages to the memoryBuffer. We know that we can.
    bufferFileManager.incrementPages(memoryBuffer);
    return true;
  }

  /**
   * Create a new run, store it in the run list.
   * @return The run just created.
   * @throws LeSelectException
   */
  private RandomAccessBufferFile createRun() throws LeSelectException {
    RandomAccessBufferFile currentRun;
    // The new run starts with one page and is cleared so that it is used for writing only. It is
    // also appended to runs, so merges read runs in the order they were created.
    currentRun = (RandomAccessBufferFile) bufferFileManager.createBufferFile(1); // one file buffer: it is a run.
    currentRun.clear(); // use the file for W only
    runs.add(currentRun);
    return currentRun;
  }

  private void preparePhase2() {
    TraceLog.S("entering preparing phase 2");
    TraceLog.S("there are " + runs.size() + " runs.");
    state = STATE_PHASE_2;
  }

  /**
   * The second phase, used when there are more runs than pages. In this phase, runs are
   * merged until the last fusion (phase 3) is possible.
   * 
   * @throws LeSelectException
   */
  private void phase2() throws LeSelectException {
    if (TraceLog.S.wouldTrace()) {
      TraceLog.S("Entering phase 2.");
      bufferFileManager.status();
    }
    RandomAccessBufferFile currentRun;
    RandomAccessBufferFile bufferFile;
    TupleAddress min;
    TupleAddress next;
    int i;

    // Each merge step reads nbPages - 1 runs, one page each, and keeps one page for the output
    // run. The merged run is appended to the end of the list.
    int maxPages = nbPages - 1;
    heap = new Heap(nbPages - 1, comparator);
    while (runs.size() > maxPages) {
      currentRun = createRun();
      heap.makeEmpty();
      for (i = 0; i < maxPages; i++) {
        bufferFile = (RandomAccessBufferFile) runs.get(i);
        bufferFileManager.incrementPages(bufferFile);
        bufferFile.openRead();
        bufferFile.load();
        // get a reference to the the one first tuple of a run
        // by passing null.
        heap.insertElement(readNextTuple(bufferFile, null));
      }
      while (!heap.isEmpty()) {
        min = (TupleAddress) heap.removeMin();
        bufferFile = min.getBufferFile();
        currentRun.write(min);
        if (currentRun.overflow()) {
          currentRun.save();
          currentRun.clear();
        }
        // The removed minimum's address object is reused for the next tuple from the same run, so
        // the heap keeps at most one entry per run.
        next = readNextTuple(bufferFile, min);
        if (next != null) {
          heap.insertElement(next);
        }
      }
      currentRun.save();
      currentRun.close();
      // give the pages so that other runs can be able to create it.
      bufferFileManager.free(currentRun);
      TraceLog.S("closing run of size of: " + currentRun.savedSize());

      // The merged input runs are always the first maxPages entries. Removing index 0 repeatedly
      // drops them, and the new run stays at the tail.
      for (i = 0; i < maxPages; i++) {
        BufferFile bf = (BufferFile) runs.remove(0);
        bf.close();
        bufferFileManager.free(bf);
        bf = null;
      }
    }
    TraceLog.S("Phase 2 done.");
    state = STATE_PREPARING_PHASE_3;
  }

  /**
   * Prepare phase 3: open (for reading) all the runs and load the first page of all of them.
   * Also create a heap to fusion the last runs. 
   * If possible, also free the pages that won't be necessary anymore.
   * @throws LeSelectException
   */
  private void preparePhase3() throws LeSelectException {
    RandomAccessBufferFile bufferFile;
    if (TraceLog.S.wouldTrace()) {
      TraceLog.S("Entering preparing phase 3");
      TraceLog.S("there are " + runs.size() + " runs, preparing the heap and loading runs:");
    }
    
    // phase 3: fusion of last runs. Some pages may not be necessary anymore: give them back.
    int toFreePages = nbPages - runs.size();
    if (toFreePages > 0) {
      nbPages -= toFreePages;
      long freeMemory = schema.getMemorySize(toFreePages);
      opManager.decreaseMemoryCapacity(freeMemory);
      TraceLog.S("before phase 3: freeing " + toFreePages + " pages - " + MemoryUtil.memorySizeToString(freeMemory));
      TraceLog.S("left with memory: " + MemoryUtil.memorySizeToString(opManager.getMemoryCapacity()));
    }

    heap = new Heap(runs.size(), comparator);
    for (int i = 0; i < runs.size(); i++) {
      bufferFile = (RandomAccessBufferFile) runs.get(i);
      // use only one reading page per run.
      bufferFileManager.incrementPages(bufferFile);
      bufferFile.openRead();
      bufferFile.load();
      TraceLog.S("opening run of size: " + bufferFile.savedSize());
      // The heap starts with the first tuple of each run; a run exhausted later is closed by
      // phase3.
      heap.insertElement(readNextTuple(bufferFile, null));
    }
    state = STATE_PHASE_3;
  }

  /**
   * Read the next tuple from a run, loading the next page of the run when needed.
   * 
   * @return the address of the next tuple, or null if the run is exhausted.
   * @throws LeSelectException
   */
  private TupleAddress readNextTuple(RandomAccessBufferFile bufferFile, TupleAddress ta)
      throws LeSelectException {
    // When the current page is used up, the next page of the run is loaded. A cancel request is
    // checked at each page boundary.
    if (bufferFile.forward() == false) {
      if (queryContext.isCanceling()) {
        throw QueryEngineExceptionHelper.queryCanceled();
      }
      if (!bufferFile.load()) {
        return null;
      }
      // reload a page.
      if (!bufferFile.forward()) {
        return null;
      }
      // A page loaded with no tuples also marks the end of the run.
      if (bufferFile.underflow()) {
        return null;
      }
    }
    return bufferFile.getCurrentTupleAddress(ta);
  }

  /**
   * Merge the last runs, this is the last fusion. 
   * 
   * @return true if an output tuple has been produced, false otherwise.
   * @throws LeSelectException
   */
  private boolean phase3() throws LeSelectException {
    if (heap.isEmpty()) {
      TraceLog.S("Phase 3 done.");
      runs = null;
      state = STATE_END;
      return false;
    }

    TupleAddress min = (TupleAddress) heap.removeMin();
    RandomAccessBufferFile bufferFile = min.getBufferFile();
    // The tuple is copied into the output holders before its address object is reused for the next
    // tuple of the same run.
    bufferFile.read(min, variables, 0, en.getOutputColumns());
    TupleAddress next = readNextTuple(bufferFile, min);

    if (next != null) {
      heap.insertElement(next);
    } else {
      // run exhausted: close it and give it back.
      bufferFile.close();
      bufferFileManager.free(bufferFile);
      bufferFile = null;
    }
    return true;
  }

  /**
   * Execute one step of the OrderBy operation. it can be the initialization, then the step 
   * of reading from memory, or no more memory, the reading from disk.
   * 
   * 
   * @return true if has read a tuple, false otherwise, means that it's the end of the processing.
   * @throws LeSelectException  
   */
  public boolean nextInternal() throws LeSelectException {
    // Cancellation is checked once per output tuple, before any state work.
    if (queryContext.isCanceling()) {
      throw QueryEngineExceptionHelper.queryCanceled();
    }
    // Preparation states only change the state and loop again. Only a produced tuple or the end
    // state returns.
    while (true) {
      switch (state) {
        case STATE_INIT:
          phase1();
          break;
        case STATE_PREPARING_PHASE_2:
          preparePhase2();
          break;
        case STATE_PHASE_2:
          phase2();
          break;
        case STATE_PREPARING_PHASE_3:
          preparePhase3();
          break;
        case STATE_PHASE_3:
          if (phase3()) {
            return true;
          }
          break;
        case  STATE_READING_FROM_MEMORY: 
          if (readFromMemory()) {
            return true;
          }
          break;
        case STATE_END:
          freeResources();
          return false;
        default:
          // The initial state -1 falls here. An empty input ends the operator without allocating
          // memory or registering.
          if (en.next()) {
            initialize();
            // freeResources starts as true, so freeing does nothing until initialize has allocated
            // pages. From here on, closing or reaching the end releases them.
            this.freeResources = false; // WARNING: from here, always free resources
          } else { // empty data set: NULL.
            this.state = STATE_END;
            return false;
          }
      }
    }
  }

  /**
   * Read an output tuple directly from the sorted memory buffer.
   * @return true if has read a tuple, false otherwise, means that it's the end of the processing
   * 
   * @throws LeSelectException
   */
  private boolean readFromMemory() throws LeSelectException {
    if (currentTupleFromMemory <= totalTuplesFromMemory) {
      // Addresses are read in sorted order, from slot 1 up to totalTuplesFromMemory.
      memoryBuffer.read(memTuples[currentTupleFromMemory++], variables, 0, en.getOutputColumns());
      return true;
    } else {
      TraceLog.S("Read from memory done. Total tuples: " + (currentTupleFromMemory-1));
      state = STATE_END;
      return false;
    }
  }

  /**
   * Free all resources related to this node: free the runs, free the remaining pages and empty 
   * references of members for the garbage collector.
   * Does nothing if the resources are already free.
   */
  private void freeResources() {
    // Clearing the flag at the end makes repeated calls, for example at the end state and then in
    // close, do nothing.
    if (freeResources) {
      return;
    }
    if (TraceLog.S.wouldTrace()) {
      TraceLog.S("freeing resources ...");
    }
    if (runs != null) {
      while (runs.size() > 0) {
        // Each run is freed in its own try, so a failure on one run does not stop the rest from
        // being freed.
        try {
          BufferFile bf = (BufferFile) runs.remove(0);
          bf.freeResources();
          bufferFileManager.free(bf);
          bf = null;
        } catch (Exception e) {
          TraceLog.Warning(e, "Freeing disk buffers");
        }
      }
      runs = null;
    }
    try {
      memoryBuffer.freeResources();
      bufferFileManager.free(memoryBuffer);
    } catch (Exception e) {
      TraceLog.Warning(e, "Freeing memory buffer");
    }
    bufferFileManager.freeAllPages();
    if (TraceLog.S.wouldTrace()) {
      bufferFileManager.status();
    }
    // Unregistering comes after all pages are freed, so the memory is returned first.
    unregister();
    memTuples = null;
    bufferFileManager = null;
    this.freeResources = true;
  }

  /**
   * Put some variables to the initialization value for the 
   * garbage collector.
   */
  private void reset() {
    // -1 is the state that makes the next call of nextInternal read input and initialize again.
    this.state = -1;
    this.bufferFileManager = null;
    this.comparator = null;
    this.nbPages = 0;
    this.pageCapacity = 0;
    this.memoryBuffer = null;
    this.memTuples = null;
    this.heap = null;
    this.totalTuplesFromMemory = 0;
    this.currentTupleFromMemory = 0;
    this.runs = null;
  }
  
  public void closeInternal() {
    // The sub node is closed before the buffers are freed, and reset comes last because
    // freeResources still uses bufferFileManager.
    en.close();
    freeResources();
    reset();
  }

  /** 
   * Cancels the subnode. Can be called at any time.
   */
  public void cancelInternal() {
    en.cancel();
  }

  /**
   * Generates the string representation. It contains the column order
   * specification.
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

    outBuffer.append(getOptreeName("orderby", displayId));
    outBuffer.append("(");
    outBuffer.append(indentStr);
    en.toIndentedString(outBuffer, newIndentation, doIndent, displayId);
    outBuffer.append(commaStr);
    for (int i = 0; i < columnsIndex.length; i++) {
      if (i > 0) {
        outBuffer.append(" AND ");
      }
      outBuffer.append("r0.c" + columnsIndex[i]);
      CollationFactory.printCollationParameter(outBuffer, collations[i]);
      
      outBuffer.append(" ");
      if (columnsOrder[i] == true) {
        outBuffer.append("ASC");
      } else {
        outBuffer.append("DESC");
      }
    }
    appendColumnsToRetain(outBuffer, commaStr);
    outBuffer.append(")");
  }
  
  public int toDotString(StringBuffer sb, int nodeCount) {
    sb.append(nodeCount + " [label=\"OrderBy\\n");

    for (int i = 0; i < columnsIndex.length; i++) {
      if (i > 0) {
        sb.append(" AND ");
      }

      sb.append("r0.c" + columnsIndex[i]);
      sb.append(" ");
      if (columnsOrder[i] == true) {
        sb.append("ASC");
      } else {
        sb.append("DESC");
      }
    }

    sb.append("\",  shape=box, style=filled,  peripheries=2,  color=gray,  " + "fontcolor=black, fontname=Arial];\n");

    int afterChild = en.toDotString(sb, nodeCount + 1);
    sb.append(nodeCount + " -> " + (nodeCount + 1) + ";\n");

    return afterChild;
  }

  /* (non-Javadoc)
   * @see com.torvevia.datafederator.server.engine.executor.ExecutableNode#doesConsumeMemory()
   */
  protected boolean doesConsumeMemory() {
    return true;
  }

  /**
   * @return the memory size of the minimum number of pages needed.
   * @throws LeSelectException
   */
  public long getMinMemory() throws LeSelectException {
    // minimum: nb pages needed for execution without
    // ... fusioning any runs: 3 pages:
    return schema.getMemorySize(3);
  }

  public int getNodeType() {
    return NodeType.ORDERBY;
  }
}
