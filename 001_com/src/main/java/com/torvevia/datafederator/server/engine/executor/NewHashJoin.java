/*
 * Computes an equi-join of two child plans by hashing rows into partitions, with merge join as the
 * last resort for partitions too big to fit in memory. The first call partitions every left row by
 * join key into in-memory buffer files, spilling the longest partitions to disk when pages run
 * out. Right rows are then streamed: each is either matched at once against a lazily built hash
 * table on an in-memory left partition, or copied into the matching right partition when that left
 * partition is on disk. nextInternal drives a state machine that nextStep advances. Later phases
 * go through each remaining partition pair in turn: probe the right partition in memory, load one
 * side whole and probe it, or sort both sides into runs and merge-join them. A file manager per
 * side shares the node's memory budget, moving pages between sides, across phases and over
 * partitions.
 */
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

public class NewHashJoin extends ExecutableMemoryConsumerNode {

  /**
   * Indexes into every two-element per-side array (inputs, keys, offsets, schemas, managers,
   * partitions); otherSide maps each to the other.
   */
  private static final int LEFT = 0;
  private static final int RIGHT = 1;

  // At beginning
  public static final int STATE_LEFT_PARTITION_DONE = 1;
  /**
   * The numeric values matter: nextStep ends the join once the state is above
   * STATE_RIGHT_PARTITION and no partition pairs remain, which covers only the per-partition
   * phases (5, 6, 7) and STATE_END.
   */
  public static final int STATE_PROBING_RIGHT = 2;
  public static final int STATE_RIGHT_PARTITION = 4;
  public static final int STATE_PROBE_IN_MEMORY = 5;
  public static final int STATE_LOAD_AND_PROBE = 6;
  public static final int STATE_END = 10;
  public static final int STATE_MERGE_JOIN = 7;
  public static final int STATE_MATCH_FIRST_STORE = 3;

  /**
   * Position of the nested-loop cartesian product inside a merge-join key group: NL_START means no
   * group is open, NL_FIRST means the next outer tuple must be fetched, NL_NEXT means an output
   * row was just produced from the inner side.
   */
  private int nlState = -1;
  public static final int NL_START = 0;
  public static final int NL_FIRST = 1;
  public static final int NL_NEXT = 2;

  /**
   * Current phase; -1 means nextInternal has not yet read any input or partitioned the left side.
   */
  private int state = -1;

  /**
   * Size asked for the secondary hash tables, rounded up to a prime in initialize before it is
   * compared with the primary partition count.
   */
  private int recommendedNbPartitionsSecondary;
  private int maxNbPartitions;

  /**
   * keysIndex[side][k] is the column of the k-th join key relative to that side's offset; both
   * rows must have the same length, since key k on the left is paired with key k on the right.
   */
  private int[][] keysIndex;
  private ExecutableNode[] inputNodes;
  private ValueHolder[] outputVariables;
  /**
   * The left columns take input and output slots 0 to lengths[LEFT]-1, and the right columns
   * follow from offsets[RIGHT] = lengths[LEFT].
   */
  private int[] offsets;
  private int[] lengths;
  private int[] conversionTypes;

  private Collation[] collations;

  /**
   * Partition being processed in the current phase, or -1 when none is; getNextEntry scans from
   * currentPartition + 1.
   */
  private int currentPartition = -1;
  /**
   * Side whose partition is built into a hash table (or loaded) in the current phase; the rows of
   * the other side are streamed against it.
   */
  private int currentSide = LEFT;

  private Schema[] schemas;
  private BufferFileManager[] fileManagers;

  /**
   * partitions[side][entry] holds the buffered rows of one hash bucket; both arrays have the same
   * length once the right side is set up, so entry i on each side holds rows with equal hash
   * residues.
   */
  private BufferFile[][] partitions;

  /**
   * Count of partition pairs still to be joined in the later phases; postProcessing raises it for
   * each pair that needs one, and cleanUp lowers it after each processed partition.
   */
  private int rEntries = 0;

  /**
   * True while the row just read from the streamed side may still have more matches in
   * currentHashEntry, so the probe loops call goNext before reading another row.
   */
  boolean moreMatch;
  /**
   * Current tuple of each side's single sorted run during the merge join; null once that side is
   * exhausted.
   */
  private TupleAddress[] mjTuples;
  private ArrayList[] runs = null;
  /**
   * Reusable tuple-address slots per side, used to sort one loaded chunk and as heap cursors while
   * merging runs; slot 0 also holds the reference tuple of a key group.
   */
  private TupleAddress[][] memPointers = null;
  private Heap[] heaps = null;
  private TupleComparator[] comparators;
  /**
   * Per side, a one-tuple buffer holding a copy of the first tuple of the current key group, so
   * the group's key can still be compared after the run cursor moves on.
   */
  private RandomAccessBufferFile[] singles = null;
  /**
   * Per side, the buffer holding all tuples of the current equal-key group, read again for each
   * outer tuple of the cartesian product.
   */
  private RandomAccessBufferFile[] workingSpaces = null;

  /**
   * One lazily built hash table per in-memory left partition, indexed like partitions, reused by
   * every right row that hashes to that entry.
   */
  private BufferHashTable[] secondaryHash;
  private int nbPartitionsSecondaryHash;
  private BufferHashTable currentHashEntry;

  /**
   * Side whose key group is rescanned for each outer tuple in the cartesian product; chosen as the
   * smaller group.
   */
  private int inner;

  /**
   * Starts true so that freeResources does nothing before initialize has set up partitions and
   * file managers.
   */
  private boolean resourcesFreed = true;

  private int recommendedNbPartitions;

  /**
   * Produces one joined row per true return. Each phase method returns true when it has placed a
   * row in the output variables; on false, nextStep closes the current partition, moves to the
   * next partition or phase, and the loop tries again until the state reaches STATE_END.
   */
  @Override
  public boolean nextInternal() throws LeSelectException {
    while (true) {

      boolean res = false;
      switch (state) {
      case -1: {
        // if the right is a STORE, stop right away when it is empty
        if (inputNodes[RIGHT] instanceof StoreNode) {
          // A store input is read first so an empty right side ends the join before the left side
          // is read or any memory is registered.
          if (inputNext(RIGHT) == false) {
            return false;
          }
        }
        // initialisation
        if (inputNext(LEFT)) {
          // The left child already sits on its first row here, which makePartitions consumes
          // before calling next again.
          this.initialize();
          makePartitions(LEFT);
          state = STATE_LEFT_PARTITION_DONE;
        } else {
          return false;
        }
        break;
      }
      // In this state currentSide is LEFT, so right rows are read and probed against the left
      // partitions.
      case STATE_PROBING_RIGHT:
        res = probeSecondPlan();
        break;
      case STATE_MATCH_FIRST_STORE:
        // With a store on the right, its first row was read in state -1 and is probed here before
        // the normal streaming begins; on a match the state changes so the following calls
        // continue from that row.
        res = checkFirstMatchOnLeft(RIGHT);
        if (res) {
          state = STATE_PROBING_RIGHT;
        }
        break;
      case STATE_LOAD_AND_PROBE:
        res = loadAndProbe();
        break;
      case STATE_PROBE_IN_MEMORY:
        res = probeInMemory();
        break;
      case STATE_MERGE_JOIN:
        res = mergeJoin();
        break;
      default:
        freeResources();
        return false;

      }

      // On false the phase has run out of rows for the current partition or input; nextStep picks
      // what comes next.
      if (res) {
        return true;
      }
      nextStep();
    } // while (true)
  }

  /**
   * Closes the finished partition, then either opens the next partition of the same phase or
   * finishes the phase and moves to the next. When a phase has no work it calls itself until it
   * reaches a partition to process or a phase that needs no partition (right probing, or the end).
   */
  private void nextStep() throws LeSelectException {

    cleanUp();

    // A failed search stores -1, so the next phase scans its partitions again from entry 0.
    currentPartition = getNextEntry();

    if (currentPartition != -1) {
      initUp();
      return;
    }

    // did not find any partition to process for this phase
    // it means we need to move to the next phase, or ...
    postProcessing();

    // Only the per-partition phases end here: if no partition pair is left to join, the
    // spill-handling phases are skipped entirely.
    if (state > STATE_RIGHT_PARTITION && rEntries <= 0) {
      if (TraceLog.S.wouldTrace()) {
        TraceLog.S("no more entries to process, phase STATE_END");
      }
      // EXIT
      state = STATE_END;
      return;
    }

    // no entry has been found so we need to prepare next phase
    switch (state) {
    case (STATE_PROBING_RIGHT):
      // Right probing with no right partitions means no left partition was on disk, so every match
      // has already been produced.
      if (partitions[RIGHT] == null) {
        // EXIT
        state = STATE_END;
        return;
      }
      state = STATE_PROBE_IN_MEMORY;
      currentSide = RIGHT;
      break;
    case (STATE_LEFT_PARTITION_DONE):
      // The store case probes the row that was read before partitioning first; any other input
      // starts reading the right side in STATE_PROBING_RIGHT.
      if (inputNodes[1] instanceof StoreNode) {
        state = STATE_MATCH_FIRST_STORE;
      } else {
        state = STATE_PROBING_RIGHT;
      }
      break;
    // Returns without preProcessing, because the switch from STATE_LEFT_PARTITION_DONE already set
    // up the right side's pages and partitions.
    case (STATE_MATCH_FIRST_STORE):
      state = STATE_PROBING_RIGHT;
      return;
    // The LEFT branch is a second in-memory pass; entering from right probing sets currentSide to
    // RIGHT, so after one pass the join moves to load-and-probe, still starting with the right
    // side.
    case (STATE_PROBE_IN_MEMORY):
      if (currentSide == LEFT) {
        currentSide = RIGHT;
        break;
      }
      state = STATE_LOAD_AND_PROBE;
      currentSide = RIGHT;
      break;
    // Load-and-probe runs first with the right partitions as the loaded side and then with the
    // left; partitions too big for both passes are left for the merge join.
    case (STATE_LOAD_AND_PROBE):
      if (currentSide == RIGHT) {
        currentSide = LEFT;
      } else {
        // prepare for merge join
        state = STATE_MERGE_JOIN;
      }
      break;
    case (STATE_MERGE_JOIN):
      // EXIT
      state = STATE_END;
      return;
    } // end switch on state

    // last stage has been switched to, let's process it
    if (TraceLog.S.wouldTrace()) {
      TraceLog.S(getPhaseString() + " is next phase");
    }
    // The side handled here is currentSide, or RIGHT for the probing states.
    preProcessing(); // allocate pages for current side
    if (state == STATE_PROBING_RIGHT || state == STATE_MATCH_FIRST_STORE) {
      // EXIT, do not make hashtables
      return;
    }
    // Recursion goes straight to the first partition of the new phase; if it has none, that phase
    // is finished in turn.
    nextStep();
  }

  /**
   * Sizes the primary partition array and the secondary hash tables, grows the memory budget so
   * the side with fewer pages can hold the recommended number of partitions, and creates the left
   * file manager. Throws when even after growing the budget it stays below getMinMemory.
   */
  private void initialize() throws LeSelectException {
    long minMemory = getMinMemory();

    if (TraceLog.S.wouldTrace()) {
      TraceLog.S("schema left size: " + this.schemas[LEFT].getTupleSize());
      TraceLog.S("schema right size: " + this.schemas[RIGHT].getTupleSize());
    }
    // Initialization
    int hashPartitionMin = queryContext.getExecutionParameters().getHashJoinNbPartitions();
    // The partition count wanted and the cap are both read from the execution parameters; the
    // count used is prime.
    recommendedNbPartitions = PrimeNumberGenerator.getFirstPrimeAfter(hashPartitionMin);
    maxNbPartitions = queryContext.getExecutionParameters().getHashMaxPartitions();

    int bufferHashTableSizeMin = queryContext.getExecutionParameters().getBufferHashTableSizeMin();
    recommendedNbPartitionsSecondary =
        PrimeNumberGenerator.getFirstPrimeAfter(bufferHashTableSizeMin);

    this.register();

    // configure memory
    if (TraceLog.S.wouldTrace()) {
      TraceLog.S("memory: " + MemoryUtil.memorySizeToString(opManager.getMemoryCapacity()));
    }

    // Pages each side could get if it had the whole memory budget to itself, based on each
    // schema's tuple size.
    int dMaxLeftPages = this.schemas[LEFT].getNumberOfRealPages(opManager.getMemoryCapacity());
    int dMaxRightPages = this.schemas[RIGHT].getNumberOfRealPages(opManager.getMemoryCapacity());

    TraceLog.S("size of left schema: " + schemas[LEFT].getTupleSize()
        + ", size of right schema: " + schemas[RIGHT].getTupleSize());

    // try to make sure that we will have recommendedNbPartitions entries
    // by asking more memory for the smaller side
    int minSide = -1;
    int minRealPages = -1;
    if (dMaxLeftPages <= dMaxRightPages) {
      minSide = LEFT;
      minRealPages = dMaxLeftPages;
    } else {
      minSide = RIGHT;
      minRealPages = dMaxRightPages;
    }
    // Example: with 101 recommended partitions and 60 pages on the smaller side, memory for 41
    // more pages of that schema is requested; both page counts are then computed again from
    // whatever capacity was granted.
    if (minRealPages < recommendedNbPartitions) {
      long memoryToGet =
          this.schemas[minSide].getMemorySize(recommendedNbPartitions - minRealPages);
      if (TraceLog.S.wouldTrace()) {
        TraceLog.S("Side " + getSideString(minSide) + " has a max of " + minRealPages
            + ", while the recommended number of partitions is " + recommendedNbPartitions
            + ", asking for more pages: " + (recommendedNbPartitions - minRealPages) + " ("
            + MemoryUtil.memorySizeToString(memoryToGet));
      }
      opManager.increaseMemoryCapacity(memoryToGet);
      dMaxLeftPages = schemas[LEFT].getNumberOfRealPages(opManager.getMemoryCapacity());
      dMaxRightPages = schemas[RIGHT].getNumberOfRealPages(opManager.getMemoryCapacity());
    }
    if (TraceLog.S.wouldTrace()) {
      TraceLog.S("left schema max pages: " + dMaxLeftPages);
      TraceLog.S("right schema max pages: " + dMaxRightPages);
    }
    // Unregisters before throwing, because resourcesFreed is still true and freeResources would
    // not unregister.
    if (opManager.getMemoryCapacity() < minMemory) {
      long maxMemCapacity = opManager.getMemoryCapacity();

      this.unregister();

      throw ExecutorExceptionHelper.insufficientMemory("Join", maxMemCapacity, minMemory);
    }

    int hashSize = Math.min(dMaxLeftPages, dMaxRightPages);

    hashSize = Math.min(hashSize, maxNbPartitions);
    // Example: 80 left pages, 120 right pages and a cap of 1000 give min 80, and the prime before
    // it gives 79 partitions.
    hashSize = PrimeNumberGenerator.getFirstPrimeBefore(hashSize);

    // Keeps the secondary table size different from the primary partition count, so the two moduli
    // never match.
    if (recommendedNbPartitionsSecondary == hashSize) {
      nbPartitionsSecondaryHash = PrimeNumberGenerator.getFirstPrimeAfter(recommendedNbPartitionsSecondary);
    } else {
      nbPartitionsSecondaryHash = recommendedNbPartitionsSecondary;
    }

    // prepare BufferFiles and buffer file manager
    partitions = new BufferFile[2][];
    partitions[LEFT] = new BufferFile[hashSize];
    fileManagers = new BufferFileManager[2];
    fileManagers[LEFT] = new BufferFileManagerImpl(opManager, dMaxLeftPages, schemas[LEFT]);

    if (TraceLog.S.wouldTrace()) {
      TraceLog.S("[init] number of hash entries: " + partitions[LEFT].length);
      TraceLog.S("[init] number of pages available for left side: "
          + fileManagers[LEFT].getMaxPages());
    }

    // From here on freeResources must release the partitions and managers.
    resourcesFreed = false;
  }

  /**
   * Hashes every row of the given side into partitions[side], skipping rows whose join key has a
   * null, since such a row cannot satisfy the equality. Expects the input to be positioned on its
   * first row already, except for a non-store right input, which is advanced here first.
   */
  private void makePartitions(int side) throws LeSelectException {
    if (side == RIGHT && !(inputNodes[RIGHT] instanceof StoreNode)) {
      if (inputNext(RIGHT) == false) {
        return;
      }
    }
    boolean joinPredicateContainsNull;
    do {
      joinPredicateContainsNull = false;
      // Any single null key column removes the row.
      for (int i = 0; i < keysIndex[side].length; i++) {
        if (inputVariables[keysIndex[side][i] + offsets[side]].isNull) {
          joinPredicateContainsNull = true;
          break;
        }
      }

      if (!joinPredicateContainsNull) {
        // compute hashEntry
        int hashEntry =
            (HashFunction.getHashCode(inputVariables, offsets[side], keysIndex[side],
                conversionTypes, collations) & 0x7FFFFFFF)
                % partitions[side].length;
        // Masking the sign bit keeps the index non-negative: a hash of -7 becomes 2147483641,
        // which is entry 2 out of 7.
        installTuple(hashEntry, side);
      }
    } while (inputNext(side));
  }

  /**
   * Appends the current input row of the side to partition entry, finding room when needed. A new
   * entry gets one page, taken if required from the longest partition by flushing all but its last
   * page. A full entry that has already spilled is written out and reused; otherwise it grows by a
   * page, adding capacity or sacrificing the longest partition when no page is free.
   */
  private void installTuple(int entry, int side) throws LeSelectException {

    BufferFile bufFile = partitions[side][entry];
    if (bufFile == null) {
      // make sure a page is available before creating a new buffer file
      if (fileManagers[side].hasMorePages() == false) {
        // First the manager tries to fit more pages by adjusting the tuple size, then the node
        // tries to grow its memory; the empty branch means a page became available.
        if (fileManagers[side].adjustTupleSizeAndNumberOfPages() || acquireNewPages(side)) {
        } else {
          // we always assume that we have one free page at end of our operation
          BufferFile lBuffer = partitions[side][getLongestEntry(side, 1)];
          // keep the last used page, the amount of data flushed could be small
          fileManagers[side].freeAndSave(lBuffer, lBuffer.getUsedPagesCount() - 1);
        }
      }
      // One page is enough to start; the entry grows on demand through incrementPages.
      bufFile = fileManagers[side].createSharedBufferFile(1);
      partitions[side][entry] = bufFile;
    } else if (bufFile.overflow()) {
      // the space held by a buffer file and the size covered by a buffer file
      // could be 2 different things
      if (bufFile.savedSize() > 0) {
        // A partition that has already spilled keeps its page count and flushes each time its page
        // fills.
        bufFile.save();
        bufFile.clear();
      } else {
        // incrementPages returns false when the manager has no spare page to give this buffer.
        if (fileManagers[side].incrementPages(bufFile) == false) {
          if (fileManagers[side].adjustTupleSizeAndNumberOfPages() || acquireNewPages(side)) {
            fileManagers[side].incrementPages(bufFile);
          } else {
            // Only partitions holding more than one page are candidates, so flushing always leaves
            // at least one page with the victim.
            int sacrified = getLongestEntry(side, 1);
            // No partition holds two pages, so this one spills its own contents and keeps its
            // page.
            if (sacrified == -1) {
              bufFile.save();
              bufFile.clear();
            } else {
              BufferFile lBuffer = partitions[side][sacrified];
              // Flushing the other partition down to one page frees pages that this one can then
              // take.
              if (lBuffer != bufFile) {
                // do not cut the last page of the sacrified entry
                fileManagers[side].freeAndSave(lBuffer, lBuffer.getUsedPagesCount() - 1);
                fileManagers[side].incrementPages(bufFile);
              } else {
                // the longest entry is the one being written: flush all its pages
                fileManagers[side].freeAndSave(lBuffer, lBuffer.getUsedPagesCount());
                fileManagers[side].incrementPages(bufFile);
              }
            }
          }
        }
      }
    }
    // Reached in every branch, so each non-null row ends up in exactly one partition.
    bufFile.write(inputVariables, offsets[side], lengths[side]);
  }

  /**
   * Only the left side may grow the memory budget; the right side gets whatever preProcessing
   * gives it.
   */
  private boolean acquireNewPages(int side) throws LeSelectException {
    if (side == LEFT) { // no right at this stage
      return super.acquireNewPages(this.fileManagers[side]);
    }
    return false;
  }

  /**
   * Prepares memory for the phase that nextStep has just entered. For right probing it turns the
   * left side's spare pages into a right manager, forcing left partitions to disk until each
   * spilled left partition can have one right page. For load-and-probe it grows the current side's
   * budget to fit the largest spilled partition, and for merge join it builds the sort structures.
   */
  private void preProcessing() throws LeSelectException {

    // fileManager stay allocated
    int cSide = currentSide;
    // During right probing the right side is the one receiving rows, whatever currentSide says.
    if (state == STATE_PROBING_RIGHT || state == STATE_MATCH_FIRST_STORE) {
      cSide = RIGHT;
    }
    if (fileManagers[cSide] != null) {
      fileManagers[cSide].getBackNotUsedPages(fileManagers[cSide].getMaxPages());
    }

    if (TraceLog.S.wouldTrace()) {
      TraceLog.S(getPhaseString() + " begin preprocessing");
    }
    switch (state) {
    case STATE_PROBING_RIGHT:
    case STATE_MATCH_FIRST_STORE:
    case STATE_RIGHT_PARTITION:
      // let's give all pages left on LEFT to RIGHT
      if (fileManagers[LEFT].getAllocatedPagesCount() <= fileManagers[LEFT].getUsedPagesCount()) {
        return;
      }

      // Pages are converted by tuple-size ratio: a left tuple of 200 bytes, a right one of 100 and
      // 10 spare left pages give pond 2 and 20 right pages.
      double pond = ((double) schemas[LEFT].getTupleSize()) / ((double) schemas[RIGHT].getTupleSize());
      double dNoRightPages =
          (fileManagers[LEFT].getMaxPages() - fileManagers[LEFT].getUsedPagesCount()) * pond;
      int noRightPages = (int) Math.ceil(dNoRightPages);

      // we need to know what is expected on right
      int rightNeeded = 0;
      // Each spilled left partition needs its own right partition with at least one page to
      // collect matching right rows.
      for (int i = 0; i < partitions[LEFT].length; i++) {
        if (partitions[LEFT][i] != null && partitions[LEFT][i].isOnDisk()) {
          rightNeeded++;
        }
      }

      // Flushing a whole left partition frees pages but also puts one more partition on disk, so
      // the count needed goes up by one each round before the pages are counted again.
      while (noRightPages < rightNeeded) {
        // find the partition on side LEFT to force flush it
        int sacrified = 0;
        sacrified = getLongestEntry(LEFT, 1);
        rightNeeded++; // required at least one page for right
        BufferFile lBuffer = partitions[LEFT][sacrified];
        if (TraceLog.S.wouldTrace()) {
          TraceLog.S("forced to flush LEFT #" + sacrified + ", free pages "
              + lBuffer.getUsedPagesCount() + " we need: " + rightNeeded + " available: "
              + noRightPages);
        }
        fileManagers[LEFT].freeAndSave(lBuffer, lBuffer.getUsedPagesCount());
        lBuffer.close();

        dNoRightPages = (fileManagers[LEFT].getMaxPages() - fileManagers[LEFT].getUsedPagesCount())
            * pond;
        noRightPages = (int) Math.ceil(dNoRightPages);
      }

      // Same length as the left array so that the same hash modulus maps a right row to its left
      // counterpart.
      partitions[RIGHT] = new BufferFile[partitions[LEFT].length];
      fileManagers[RIGHT] = new BufferFileManagerImpl(opManager, noRightPages, schemas[RIGHT]);
      if (TraceLog.S.wouldTrace()) {
        TraceLog.S("available pages for the right: " + noRightPages);
      }
      break;

    case STATE_LOAD_AND_PROBE:
      // find the largest partition on disk, this is your max
      int nbPagesMaxEntry = 0;
      // The phase loads each partition whole, so the largest saved partition sets how many pages
      // are wanted.
      for (int i = 0; i < partitions[currentSide].length; i++) {
        if (partitions[currentSide][i] != null
            && partitions[currentSide][i].savedPagesCount() > nbPagesMaxEntry) {
          nbPagesMaxEntry = partitions[currentSide][i].savedPagesCount();
        }

      }

      // Any memory granted, even less than asked, is turned into pages; partitions that still do
      // not fit are left for the merge join by getNextEntry.
      int toAsk = nbPagesMaxEntry - fileManagers[currentSide].getMaxPages();
      if (toAsk > 0) {
        long memoryToGet = schemas[currentSide].getMemorySize(toAsk);
        long memoryGot = opManager.increaseMemoryCapacity(memoryToGet);
        if (TraceLog.S.wouldTrace()) {
          TraceLog.S(getPhaseString() + " preprocessing: " + " got : "
              + MemoryUtil.memorySizeToString(memoryGot) + " (asked for "
              + MemoryUtil.memorySizeToString(memoryToGet));
        }
        if (memoryGot > 0) {
          // On a partial grant the page count comes from the schema's page size for the bytes
          // actually granted.
          if (memoryGot == memoryToGet) {
            fileManagers[currentSide].setMaxPages(fileManagers[currentSide].getMaxPages() + toAsk);
          } else {
            fileManagers[currentSide].setMaxPages(fileManagers[currentSide].getMaxPages()
                + schemas[currentSide].getNumberOfRealPages(memoryGot));
          }
        }
      } else {
        if (TraceLog.S.wouldTrace()) {
          TraceLog.S(getPhaseString() + " preprocessing: " + " no additional pages required");
        }
      }
      break;
    case STATE_MERGE_JOIN:
      this.prepareMergeJoin();
      break;
    }
  }

  /**
   * Closes the phase that just ended. After left partitioning, spilled partitions are written out
   * completely and closed. After right probing, left partitions that were in memory or have no
   * right rows are dropped, and the remaining pairs are counted in rEntries with their right side
   * written out if spilled. Then unused pages are returned, and all pages and spare memory go back
   * when everything stayed in memory.
   */
  private void postProcessing() throws LeSelectException {
    int noEntries = partitions[LEFT].length;
    boolean allInMemory = false;
    switch (state) {
    case STATE_LEFT_PARTITION_DONE:
      // Stays true only if no left partition spilled; then the whole join is done by probing and
      // the extra memory can be released.
      allInMemory = true;
      secondaryHash = new BufferHashTable[noEntries];
      for (int i = 0; i < noEntries; i++) {
        if (partitions[LEFT][i] != null) {
          BufferFile bFile = partitions[LEFT][i];

          // means some thing was flushed to disk
          if (bFile.savedSize() > 0) {
            // A partition that spilled at least once must be fully on disk before the right side
            // can take its pages.
            allInMemory = false;
            // flush what is left
            fileManagers[LEFT].freeAndSave(bFile, bFile.getUsedPagesCount());
            bFile.close();
            if (TraceLog.S.wouldTrace()) {
              TraceLog.S("entry #" + i + " goes on disk, size: " + bFile.savedSize());
            }
          } else {
            if (TraceLog.S.wouldTrace()) {
              TraceLog.S("entry #" + i + " rest in memory, size: " + bFile.size());
            }
          }
        }
      }
      break;
    case STATE_PROBING_RIGHT:
      // Without right partitions no left partition spilled, so every left partition and its hash
      // table can go.
      if (partitions[RIGHT] == null) {
        for (int i = 0; i < noEntries; i++) {
          if (partitions[LEFT][i] != null) {
            cleanUpPartition(LEFT, i);
            secondaryHash[i] = null;
          }
        }

        break;
      }

      // The left partition was sent to disk, i.e., the corresponding right
      // partition as well
      // Let's see what we have on the right
      for (int i = 0; i < noEntries; i++) {
        // An in-memory left partition has been fully probed already, and a spilled one with no
        // right rows cannot produce matches.
        if (partitions[RIGHT][i] == null || partitions[LEFT][i].isOnDisk() == false) {
          cleanUpPartition(LEFT, i);
          secondaryHash[i] = null;
          // Either the left partition was kept in memory and already probed,
          // or the right has no partition for that entry, so just ignore the
          // left partition and go ahead
        } else {
          // the partition is on disk: save the rows not saved yet
          rEntries++;
          // Only spilled right partitions are written out; a right partition still in memory is
          // probed in place in the next phase.
          if (partitions[RIGHT][i].isOnDisk()) {
            fileManagers[RIGHT].freeAndSave(partitions[RIGHT][i],
                partitions[RIGHT][i].getUsedPagesCount());
            partitions[RIGHT][i].close();
            secondaryHash[i] = null;
            if (TraceLog.S.wouldTrace()) {
              TraceLog.S("close part-on-disk: #" + i + ", size: " + partitions[RIGHT][i].savedSize());
            }

          } else {
            if (TraceLog.S.wouldTrace()) {
              TraceLog.S("partition right #" + i + " is in memory");
            }

          }
        }
      }
      break;
    case STATE_RIGHT_PARTITION:
      // A pair is kept only when both sides have rows; a lone partition on either side is
      // released.
      for (int i = 0; i < noEntries; i++) {
        if (partitions[RIGHT][i] == null) {
          if (partitions[LEFT][i] != null) {
            cleanUpPartition(LEFT, i);
          }

        } else {
          BufferFile bufferFile = partitions[RIGHT][i];
          if (partitions[LEFT][i] == null) {
            bufferFile.close();
            cleanUpPartition(RIGHT, i);
          } else {
            // both left and right partitions exist, even if no rows were saved
            rEntries++;
            if (bufferFile.savedSize() > 0) {
              fileManagers[RIGHT].freeAndSave(bufferFile, bufferFile.getUsedPagesCount());
              bufferFile.close();
              if (TraceLog.S.wouldTrace()) {
                TraceLog.S("entry #" + i + " goes on disk, its size: " + bufferFile.savedSize());
              }

            } else {
              if (TraceLog.S.wouldTrace()) {
                TraceLog.S("entry #" + i + " rest in memory, its size: " + bufferFile.size());
              }
            }
          }
        }
      }

      break;
    }

    // Pages reserved but unused by either side go back to their manager for the next phase.
    fileManagers[currentSide].freeNotUsedPages();
    if (allInMemory) {
      // Release all pages, and pay back their memory
      this.releaseUnusedPages(fileManagers[currentSide]);
      this.releaseUnusedMemoryFromUnfilledPages(fileManagers[currentSide]);
    }

    // The other side's manager is null until preProcessing creates the right one.
    if (fileManagers[otherSide(currentSide)] != null) {
      fileManagers[otherSide(currentSide)].freeNotUsedPages();
      if (allInMemory) {
        this.releaseUnusedPages(fileManagers[otherSide(currentSide)]);
        this.releaseUnusedMemoryFromUnfilledPages(fileManagers[currentSide]);
      }
    }
    if (TraceLog.S.wouldTrace()) {
      TraceLog.S(getPhaseString() + " postprocessing done, statistics for managers: ");
      fileManagers[LEFT].status();
      if (fileManagers[RIGHT] != null) {
        fileManagers[RIGHT].status();
      }
    }
  }

  /**
   * Returns the entry of the side holding the most used pages, counting only entries with more
   * than minLength pages, or -1 if there is none; ties keep the lower entry. Example: used pages
   * 1, 3, 3, 2 with minLength 1 give entry 1.
   */
  private int getLongestEntry(int side, int minLength) {
    int entry = -1;
    int maxCapacity = minLength;
    for (int i = 0; i < partitions[side].length; i++) {
      if (partitions[side][i] != null) {
        int capacity = partitions[side][i].getUsedPagesCount();
        if (capacity > maxCapacity) {
          entry = i;
          maxCapacity = capacity;
        }
      }
    }
    return entry;
  }

  /**
   * Streams rows from the other side of currentSide (the right side during probing) and returns
   * true on the first match that lands in the output. Matches from the current row's hash bucket
   * are exhausted before the next row is read.
   */
  private boolean probeSecondPlan() throws LeSelectException {
    int otherSide = otherSide(currentSide);
    // A non-null currentHashEntry means the previous call returned a match for the current right
    // row, and more rows of that bucket may match it.
    if (currentHashEntry != null) {
      if (currentHashEntry.goNext(inputVariables, offsets[otherSide], keysIndex[otherSide],
          conversionTypes, collations) == true) {
        buildOutputOnTheFly();
        return true;
      }
      currentHashEntry = null;
    }

    // Rows that map to an empty or spilled left partition produce nothing here and are passed
    // over.
    while (inputNext(otherSide)) {
      if (this.checkFirstMatchOnLeft(otherSide)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Hashes the current row of otherSide into the currentSide partition array and looks for its
   * first match. A row hashing to a spilled partition is stored in the other side's partition for
   * the later phases; a row hashing to an in-memory partition is probed against that partition's
   * hash table, built on first use.
   */
  private boolean checkFirstMatchOnLeft(int otherSide) throws LeSelectException {
    int hashEntry =
        (HashFunction.getHashCode(inputVariables, offsets[otherSide], keysIndex[otherSide],
            conversionTypes, collations) & 0x7FFFFFFF)
            % partitions[currentSide].length;
    if (partitions[currentSide][hashEntry] != null) {
      BufferFile bufferFile = partitions[currentSide][hashEntry];
      if (bufferFile.isOnDisk()) {
        this.installTuple(hashEntry, otherSide);
      } else {
        // Built once per partition and kept in secondaryHash, so later right rows of the same
        // entry reuse it.
        if (secondaryHash[hashEntry] == null) {
          secondaryHash[hashEntry] = opManager.createBufferHashTable(nbPartitionsSecondaryHash);
          secondaryHash[hashEntry].create(bufferFile, keysIndex[currentSide], conversionTypes,
              collations, false);
          if (TraceLog.S.wouldTrace()) {
            TraceLog.S("creating secondary LEFT hash table  for entry #" + hashEntry);
          }
        }
        currentHashEntry = secondaryHash[hashEntry];
        if (currentHashEntry.goFirst(inputVariables, offsets[otherSide], keysIndex[otherSide],
            conversionTypes, collations) == true) {
          buildOutputOnTheFly();
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Only the left columns are copied; during probing the right output slots are the input holders
   * themselves and already hold the current right row.
   */
  private void buildOutputOnTheFly() throws LeSelectException {
    currentHashEntry.readCurrent(outputVariables, offsets[LEFT], lengths[LEFT]);
  }

  /**
   * Copies the hashed row into the current side's output slots and the streamed row into the other
   * side's, so the column order stays left then right whichever side was hashed.
   */
  private void buildOutputFromMemory() throws LeSelectException {
    int oSide = otherSide(currentSide);
    BufferFile bufferFile = partitions[oSide][currentPartition];
    currentHashEntry.readCurrent(outputVariables, offsets[currentSide], lengths[currentSide]);
    bufferFile.current(outputVariables, offsets[oSide], lengths[oSide]);
  }

  /**
   * Streams the other side's partition for currentPartition against the hash table built on the
   * current side and returns at each match. After a match, moreMatch makes the next call try the
   * same streamed row again with goNext. When the loaded rows run out, a spilled partition loads
   * its next chunk; an in-memory one is at its end.
   */
  private boolean probeInMemory() throws LeSelectException {
    BufferFile bufferFile;
    do {
      bufferFile = partitions[otherSide(currentSide)][currentPartition];
      // Only reached with moreMatch true after a successful goFirst or goNext, so currentHashEntry
      // is positioned on a bucket.
      if (moreMatch) {
        if (currentHashEntry.goNext(bufferFile, keysIndex[otherSide(currentSide)], conversionTypes,
            collations) == true) {
          buildOutputFromMemory();
          return true;
        }
      }
      moreMatch = false;
      // Cancellation is checked each time the loaded rows run out, not at every row.
      if (bufferFile.forward() == false) {
        if (queryContext.isCanceling()) {
          throw QueryEngineExceptionHelper.queryCanceled();
        }
        if (bufferFile.isOnDisk()) {
          if (bufferFile.isOnDisk() && bufferFile.load() == false) {
            return false;
          }
        } else {
          // end of tuples in the partition
          return false;
        }
      }
    } while (currentHashEntry.goFirst(bufferFile, keysIndex[otherSide(currentSide)], conversionTypes,
        collations) == false);
    // The loop exits only after goFirst has found a match for the row just read.
    moreMatch = true;
    buildOutputFromMemory();
    return true;
  }

  /**
   * Same loop as probeInMemory, but the streamed partition is always read from disk chunk by chunk
   * until load reports no more data.
   */
  private boolean loadAndProbe() throws LeSelectException {
    BufferFile bufferFile;
    do {
      bufferFile = partitions[otherSide(currentSide)][currentPartition];
      if (moreMatch) {
        if (currentHashEntry.goNext(bufferFile, keysIndex[otherSide(currentSide)], conversionTypes,
            collations) == true) {
          buildOutputFromMemory();
          return true;
        }
      }
      moreMatch = false;
      if (bufferFile.forward() == false) {
        if (queryContext.isCanceling()) {
          throw QueryEngineExceptionHelper.queryCanceled();
        }
        // in the load and probe, the buffer file must be on disk
        if (bufferFile.load() == false) {
          return false;
        }
      }
    } while (currentHashEntry.goFirst(bufferFile, keysIndex[otherSide(currentSide)], conversionTypes,
        collations) == false);
    moreMatch = true;
    buildOutputFromMemory();
    return true;
  }

  /**
   * Releases what the finished partition used in the current phase and decrements rEntries. Does
   * nothing when no partition was open, as at the start of each phase.
   */
  private void cleanUp() throws LeSelectException {
    if (currentPartition == -1) {
      return;
    }

    rEntries--;

    switch (state) {
    // Falls through on purpose: the loaded partition's hash table has no further use, and both
    // sides of the partition are freed as in the in-memory case.
    case STATE_LOAD_AND_PROBE:
      currentHashEntry = null; // partition lost all its use
    case STATE_PROBE_IN_MEMORY:
      for (int i = 0; i <= RIGHT; i++) { // clean the current partition on both sides
        cleanUpPartition(i, currentPartition);
      }
      break;
    // The merge join also frees the key-group buffers and every sorted run of this partition, so
    // the next partition starts with all its pages free.
    case STATE_MERGE_JOIN:
      for (int i = 0; i <= RIGHT; i++) {
        cleanUpPartition(i, currentPartition);
        // Free
        fileManagers[i].free(singles[i]);
        fileManagers[i].free(workingSpaces[i]);
        workingSpaces[i].freeResources();
        while (runs[i].size() > 0) {
          BufferFile bf = (BufferFile) runs[i].remove(0);
          fileManagers[i].free(bf);
          bf.freeResources();
        }
        fileManagers[i].freeNotUsedPages();

      }
    }

    if (TraceLog.S.wouldTrace()) {
      TraceLog.S(getPhaseString() + " done processing " + "partition #" + currentPartition
          + " remaining: " + rEntries);
    }
  }

  /**
   * Opens currentPartition for the current phase: builds the hash table on the current side and
   * positions the other side on its first rows, or for the merge join sorts both sides into one
   * run each and reads the first tuple of each.
   */
  private void initUp() throws LeSelectException {
    if (TraceLog.S.wouldTrace()) {
      TraceLog.S(getPhaseString() + " begin processing partition #" + currentPartition);
    }

    int otherSide = otherSide(currentSide);

    if (queryContext.isCanceling()) {
      throw QueryEngineExceptionHelper.queryCanceled();
    }

    switch (state) {
    // The hash table object is kept across partitions and cleared, not created again, when one
    // exists.
    case STATE_PROBE_IN_MEMORY:
      // read all things of the hash table pointed by hashEntry
      if (currentHashEntry == null) {
        currentHashEntry = opManager.createBufferHashTable(nbPartitionsSecondaryHash);
      } else {
        currentHashEntry.clear();
      }
      currentHashEntry.create(partitions[currentSide][currentPartition], keysIndex[currentSide],
          conversionTypes, collations, false);

      // prepare the other side
      if (partitions[otherSide][currentPartition].isOnDisk() == false) {
        // An in-memory partition is read again from its first row; a spilled one gets a page and
        // loads its first chunk.
        partitions[otherSide][currentPartition].rewind();
      } else {
        fileManagers[otherSide].incrementPages(partitions[otherSide][currentPartition]);
        partitions[otherSide][currentPartition].openRead();
        partitions[otherSide][currentPartition].load();
      }
      break;
    // preProcessing sized the manager so that the whole saved partition can be charged and loaded
    // here in one go.
    case STATE_LOAD_AND_PROBE:
      // open and read in memory, the current partition of the current side
      fileManagers[currentSide].incrementPages(partitions[currentSide][currentPartition],
          partitions[currentSide][currentPartition].savedPagesCount());

      partitions[currentSide][currentPartition].openRead();
      partitions[currentSide][currentPartition].load();
      if (currentHashEntry == null) {
        currentHashEntry = opManager.createBufferHashTable(nbPartitionsSecondaryHash);
      } else {
        currentHashEntry.clear();
      }
      currentHashEntry.create(partitions[currentSide][currentPartition], keysIndex[currentSide],
          conversionTypes, collations, false);
      fileManagers[otherSide].incrementPages(partitions[otherSide][currentPartition]);
      partitions[otherSide][currentPartition].openRead();
      partitions[otherSide][currentPartition].load();
      break;
    // Each side is split into sorted runs and merged down to a single run before any tuple is
    // compared across sides.
    case STATE_MERGE_JOIN:
      for (int side = 0; side <= RIGHT; side++) {
        fileManagers[side].getBackNotUsedPages(fileManagers[side].getMaxPages());
        this.prepareRuns(currentPartition, side);
        this.decreaseNumberOfRuns(side);
        fileManagers[side].freeNotUsedPages();
      }

      // runs should be ordered by now
      if (TraceLog.S.wouldTrace()) {
        TraceLog.S("[Merge Join] ordered partitions #" + currentPartition);
      }
      // now getFirst tuple
      for (int side = 0; side <= RIGHT; side++) {
        BufferFile bufferFile = null;
        bufferFile = (BufferFile) runs[side].get(0);

        fileManagers[side].incrementPages(bufferFile);
        bufferFile.openRead();
        // must load first
        bufferFile.load();

        // Do not forget to charge for other pages
        fileManagers[side].incrementPages(singles[side]);
        // Pages for the key-group buffers are charged now so the merge join can write into them
        // without asking for more.
        fileManagers[side].incrementPages(workingSpaces[side]);
      }
      // Slots 0 and 1 are LEFT and RIGHT; each now points to the smallest tuple of its side, or
      // null for an empty run.
      mjTuples[0] = nextTuple(LEFT, mjTuples[0]);
      mjTuples[1] = nextTuple(RIGHT, mjTuples[1]);
      nlState = NL_START;

      break;
    }
  }

  /**
   * Returns the next partition after currentPartition that the current phase can process, or -1.
   */
  private int getNextEntry() throws LeSelectException {
    int noPartitions = partitions[currentSide].length;
    switch (state) {
    // Only in-memory partitions of the current side qualify here; spilled ones wait for
    // load-and-probe.
    case STATE_PROBE_IN_MEMORY:
      // must return a partition kept in memory on the current side
      for (int i = currentPartition + 1; i < noPartitions; i++) {
        if (partitions[currentSide][i] != null && partitions[currentSide][i].isOnDisk() == false) {
          return i;
        }

      }
      break;
    case STATE_LOAD_AND_PROBE:
      for (int i = currentPartition + 1; i < noPartitions; i++) {
        // A partition with fewer saved pages than the manager's page limit can be loaded whole;
        // larger ones are left to the merge join.
        if (partitions[currentSide][i] != null
            && partitions[currentSide][i].savedPagesCount() < fileManagers[currentSide].getMaxPages()) {
          return i;
        }
      }
      break;
    // Any left partition still present at this point has a right counterpart, since lone
    // partitions were released earlier.
    case STATE_MERGE_JOIN:
      for (int i = currentPartition + 1; i < noPartitions; i++) {
        if (partitions[LEFT][i] != null)
          return i;
      }
      break;
    default:
      break;
    }
    if (TraceLog.S.wouldTrace()) {
      TraceLog.S(getPhaseString() + " has no more entries to process.");
    }
    return -1;
  }

  /**
   * Creates per-side run lists, sort slots, key comparators, merge heaps and the two key-group
   * buffers used by every merge-joined partition.
   */
  private void prepareMergeJoin() throws LeSelectException {
    runs = new ArrayList[2];
    runs[LEFT] = new ArrayList();
    runs[RIGHT] = new ArrayList();

    memPointers = new TupleAddress[2][];
    // One page is kept back, so the slots fit the tuples of all the other pages: 10 pages of 100
    // tuples give 900 slots.
    memPointers[LEFT] =
        new TupleAddress[(fileManagers[LEFT].getMaxPages() - 1) * opManager.getBufferCapacity()];
    memPointers[RIGHT] =
        new TupleAddress[(fileManagers[RIGHT].getMaxPages() - 1) * opManager.getBufferCapacity()];

    if (TraceLog.S.wouldTrace()) {
      TraceLog.S("[Merge Join] left capacity: " + memPointers[LEFT].length + " right capacity: "
          + memPointers[RIGHT].length);
    }
    // Give place to next tuples to be read
    mjTuples = new TupleAddress[2];

    comparators = new TupleComparator[2];
    comparators[LEFT] = new TupleComparatorImpl(keysIndex[LEFT], collations);
    comparators[RIGHT] = new TupleComparatorImpl(keysIndex[RIGHT], collations);

    heaps = new Heap[2];
    // A heap holds one cursor per run being merged, and no more than maxPages - 1 runs are merged
    // at once.
    heaps[LEFT] = new Heap(fileManagers[LEFT].getMaxPages(), comparators[LEFT]);
    heaps[RIGHT] = new Heap(fileManagers[RIGHT].getMaxPages(), comparators[RIGHT]);

    // prepare the multi-pass writing buffer
    singles = new RandomAccessBufferFile[2];
    // The single-tuple and working-space buffers of each side are created through that side's
    // manager so their pages count against it.
    singles[LEFT] = (RandomAccessBufferFile) fileManagers[LEFT].createEmptyBufferFile();
    // The right single and working-space buffers are created through the right manager.
    singles[RIGHT] = (RandomAccessBufferFile) fileManagers[RIGHT].createEmptyBufferFile();

    // prepare the multi-pass working space for cartesian product
    workingSpaces = new RandomAccessBufferFile[2];
    workingSpaces[LEFT] = (RandomAccessBufferFile) fileManagers[LEFT].createEmptyBufferFile();
    workingSpaces[RIGHT] = (RandomAccessBufferFile) fileManagers[RIGHT].createEmptyBufferFile();
  }

  /**
   * Turns one spilled partition into sorted runs: it loads as many pages as the manager allows
   * less one, sorts the addresses of the loaded tuples by key, writes them to a new run and
   * repeats with the next chunk. It stops once the runs together hold as much data as the
   * partition had saved.
   */
  private void prepareRuns(int entry, int side) throws LeSelectException {
    // The remaining page holds the output run being written.
    fileManagers[side].incrementPages(partitions[side][entry], fileManagers[side].getMaxPages() - 1);

    RandomAccessBufferFile memBuffer = (RandomAccessBufferFile) partitions[side][entry];
    memBuffer.openRead();
    memBuffer.load();

    int totalSize = 0;
    do {
      // Each pass collects only the tuples currently loaded, so the slots are filled from index 0
      // again.
      partitions[side][entry].rewind();
      int totalTuplesFromMemory = 0;
      // collect tuple addresses of the loaded pages
      while (memBuffer.forward()) {
        memPointers[side][totalTuplesFromMemory] =
            memBuffer.getCurrentTupleAddress(memPointers[side][totalTuplesFromMemory]);
        totalTuplesFromMemory++;
      }

      // Only the addresses are sorted; the tuples are copied in key order when written to the run.
      Arrays.sort(memPointers[side], 0, totalTuplesFromMemory, comparators[side]);
      RandomAccessBufferFile currentRun = createRun(side);
      for (int j = 0; j < totalTuplesFromMemory; j++) {
        currentRun.write(memPointers[side][j]);
        if (currentRun.overflow()) {
          currentRun.save();
          currentRun.clear();
        }
      }
      if (currentRun.size() > 0) {
        currentRun.save();
      }
      currentRun.close();
      totalSize += currentRun.savedSize();
      fileManagers[side].free(currentRun);
      if (queryContext.isCanceling()) {
        throw QueryEngineExceptionHelper.queryCanceled();
      }
      // Loading the next chunk reuses the same pages for the following run.
      memBuffer.clear();
      memBuffer.load();
    } while (totalSize < memBuffer.savedSize());
    fileManagers[side].free(memBuffer);
  }

  /**
   * Merges a side's sorted runs with a heap until one remains, taking up to maxPages - 1 runs at a
   * time and appending each merged run at the end of the list. Example: 20 runs and 9 per pass
   * give 12 runs, then 4, then 1.
   */
  private void decreaseNumberOfRuns(int side) throws LeSelectException {
    // Heap priority queue
    int maxPages = fileManagers[side].getMaxPages() - 1;

    heaps[side].makeEmpty();

    while (runs[side].size() > 1) {
      int toProcess = maxPages;

      // This is the case for last pass
      if (runs[side].size() < maxPages) {
        // Fewer runs than the fan-in are all merged in this final pass.
        toProcess = runs[side].size();
      }

      // The new run goes to the end of the list, so the merged runs removed from the front are
      // never mixed with it.
      RandomAccessBufferFile currentRun = createRun(side);
      heaps[side].makeEmpty();
      for (int i = 0; i < toProcess; i++) {
        RandomAccessBufferFile bufferFile = (RandomAccessBufferFile) runs[side].get(i);
        fileManagers[side].incrementPages(bufferFile);

        bufferFile.openRead();
        bufferFile.load();
        // get the first element of each run
        heaps[side].insertElement(this.readNextTuple(bufferFile, memPointers[side][i]));
      }

      // take the elements in order from the heap and write them into the new run
      while (heaps[side].isEmpty() == false) {
        // The removed cursor is reused to read the next tuple of its own run, so each run has one
        // cursor in the heap at most.
        TupleAddress min = (TupleAddress) heaps[side].removeMin();
        RandomAccessBufferFile bufferFile = min.getBufferFile();
        currentRun.write(min);
        if (currentRun.overflow()) {
          currentRun.save();
          currentRun.clear();
        }

        TupleAddress next = this.readNextTuple(bufferFile, min);
        if (next != null) {
          heaps[side].insertElement(next);
        }
      }
      if (currentRun.size() > 0) {
        currentRun.save();
      }
      currentRun.close();
      fileManagers[side].free(currentRun);

      // Remove the runs that were merged
      for (int i = 0; i < toProcess; i++) {
        // The merged runs always occupy the first toProcess positions, so removing index 0 that
        // many times drops exactly them.
        BufferFile bf = (BufferFile) runs[side].remove(0);
        fileManagers[side].free(bf);
        bf.close();
        bf = null;

      }
    }
  }

  /**
   * Once sorting is done each side has a single run at index 0, and this reads its next tuple into
   * ta.
   */
  private TupleAddress nextTuple(int side, TupleAddress ta) throws LeSelectException {
    RandomAccessBufferFile bufferFile = (RandomAccessBufferFile) runs[side].get(0);
    return this.readNextTuple(bufferFile, ta);
  }

  /**
   * Joins the sorted runs of the current partition, returning one output row per true. It first
   * finishes any open cartesian product. It then moves the side with the lower key forward until
   * both keys are equal, copies every tuple with that key from each side into its working space,
   * and starts the nested loop over the two groups.
   */
  private boolean mergeJoin() throws LeSelectException {
    if (nlState != NL_START) {
      // cartesian product while possible
      if (this.nextCartesianProduct()) {
        return true;
      }
    }

    // Once either side is exhausted no further key can match.
    if (mjTuples[LEFT] == null || mjTuples[RIGHT] == null) {
      return false;
    }

    // find the rest
    while (true) {
      // Steps alternate, each moving its side only while it is behind, until the keys are equal or
      // a side runs out.
      while (mjTuples[LEFT] != null && compare(mjTuples[LEFT], mjTuples[RIGHT]) < 0) {
        mjTuples[LEFT] = nextTuple(LEFT, mjTuples[LEFT]);
      }
      if (mjTuples[LEFT] == null || compare(mjTuples[LEFT], mjTuples[RIGHT]) == 0) {
        break;
      }

      while (mjTuples[RIGHT] != null && compare(mjTuples[LEFT], mjTuples[RIGHT]) > 0) {
        mjTuples[RIGHT] = nextTuple(RIGHT, mjTuples[RIGHT]);
      }
      if (mjTuples[RIGHT] == null || compare(mjTuples[LEFT], mjTuples[RIGHT]) == 0) {
        break;
      }
    }

    // Both cursors are non-null here only when their keys are equal.
    if (mjTuples[LEFT] == null || mjTuples[RIGHT] == null) {
      return false;
    }

    // put all matching tuples of each side in its working space
    // TuplePointer can be different from left to right!
    for (int side = 0; side <= RIGHT; side++) {
      workingSpaces[side].openCreate();
      // The first tuple is copied into singles because the run cursor moves on and its page can be
      // reloaded; the copy is the key every following tuple of the group is compared with.
      memPointers[side][0].setFrom(mjTuples[side]);
      singles[side].clear();
      // save the first tuple pointer
      memPointers[side][0] = singles[side].write(memPointers[side][0]);;
      // The do-while always stores at least the matching tuple, so each group is non-empty.
      do {
        if (workingSpaces[side].overflow()) {
          workingSpaces[side].save();
          workingSpaces[side].clear();
        }
        workingSpaces[side].write(mjTuples[side]);
        mjTuples[side] = nextTuple(side, mjTuples[side]);
      } while (mjTuples[side] != null
          && comparators[side].compare(mjTuples[side], memPointers[side][0]) == 0);

      // save for backward read
      if (workingSpaces[side].size() > 0 && workingSpaces[side].savedPagesCount() > 0) {
        workingSpaces[side].save();
        workingSpaces[side].clear();
      }
      workingSpaces[side].close();
    }

    int leftSize = workingSpaces[LEFT].size() + workingSpaces[LEFT].savedSize();
    int rightSize = workingSpaces[RIGHT].size() + workingSpaces[RIGHT].savedSize();

    // The smaller group becomes the inner side because it is read again for every outer tuple;
    // ties pick LEFT.
    if (rightSize < leftSize) {
      inner = RIGHT;
    } else {
      inner = LEFT;
    }

    int outer = otherSide(inner);
    // load the inner side in memory when enough pages are available
    if (workingSpaces[inner].isOnDisk()) {
      // Two pages are held back; when the rest cannot hold the inner group it is streamed from
      // disk for each outer tuple, otherwise it is charged and loaded once.
      if (fileManagers[inner].getAllocatedPagesCount() - 2 < workingSpaces[inner].savedPagesCount()) {
        workingSpaces[inner].openRead();
      } else {
        fileManagers[inner]
            .incrementPages(workingSpaces[inner], workingSpaces[inner].savedPagesCount() - 1);
        workingSpaces[inner].openRead();
        workingSpaces[inner].load();
      }
    } else {
      workingSpaces[inner].openRead();
    }
    // The outer group is read only once, chunk by chunk.
    workingSpaces[outer].openRead();
    if (workingSpaces[outer].isOnDisk()) {
      workingSpaces[outer].load();
    }
    nlState = NL_FIRST;
    return this.nextCartesianProduct();
  }

  /**
   * Compares a left and a right tuple on their own key columns; comparisons within one side use
   * that side's comparator.
   */
  private int compare(TupleAddress left, TupleAddress right) {
    return left.getBufferFile().compare(left, right, keysIndex[LEFT], keysIndex[RIGHT],
        conversionTypes, collations);

  }

  /**
   * Produces the next row of the product of the two key groups: one outer tuple is copied to the
   * output, then each inner tuple in turn. When the inner group is exhausted the next outer tuple
   * is taken, and when the outer group is exhausted both buffers are given back their pages and
   * the state returns to NL_START.
   */
  private boolean nextCartesianProduct() throws LeSelectException {
    int outer = otherSide(inner);

    // Get the next Outer tuple
    if (nlState == NL_FIRST) {
      // Freeing and charging one page again leaves each working space ready for the next key
      // group.
      if (this.readNextTuple(workingSpaces[outer], memPointers[outer][0]) == null) {
        fileManagers[inner].free(workingSpaces[inner]);
        fileManagers[inner].incrementPages(workingSpaces[inner]);
        fileManagers[outer].free(workingSpaces[outer]);
        fileManagers[outer].incrementPages(workingSpaces[outer]);
        nlState = NL_START;
        return false;
      }
      workingSpaces[outer].current(outputVariables, offsets[outer], lengths[outer]);
      // The inner group is read from its start for every outer tuple; a spilled inner group that
      // is not fully in memory is reloaded from disk.
      workingSpaces[inner].reopen();
      if (workingSpaces[inner].isOnDisk()) {
        if (workingSpaces[inner].savedPagesCount() > workingSpaces[inner].getUsedPagesCount()) {
          workingSpaces[inner].load();
          workingSpaces[inner].rewind();
        }
      }
    }
    // get the next tuple for the inner loop
    if (this.readNextTuple(workingSpaces[inner], memPointers[inner][0]) == null) {
      // Recursion moves to the next outer tuple; each group holds at least one tuple, so each
      // level either returns a row or ends the outer group.
      nlState = NL_FIRST;
      return this.nextCartesianProduct();
    }
    workingSpaces[inner].current(outputVariables, offsets[inner], lengths[inner]);
    nlState = NL_NEXT;
    return true;
  }

  /**
   * Starts a run with one page and appends it to the side's run list, which defines the merge
   * order.
   */
  private RandomAccessBufferFile createRun(int side) throws LeSelectException {
    RandomAccessBufferFile currentRun =
        (RandomAccessBufferFile) fileManagers[side].createBufferFile(1);
    runs[side].add(currentRun);
    return currentRun;
  }

  /**
   * Moves the buffer file to its next tuple and returns its address in ta, or null at the end of
   * its data. At the end of the loaded pages a file with saved data loads its next chunk first.
   */
  private TupleAddress readNextTuple(RandomAccessBufferFile bufferFile, TupleAddress ta)
      throws LeSelectException {
    if (bufferFile.forward() == false) {
      if (queryContext.isCanceling()) {
        throw QueryEngineExceptionHelper.queryCanceled();
      }
      if (bufferFile.savedSize() > 0) {

        if (bufferFile.load() == false) {
          return null;
        }
        if (bufferFile.forward() == false) {
          return null;
        }
        // A chunk that loads with no usable tuple also counts as the end.
        if (bufferFile.underflow()) {
          return null;
        }
      } else {
        // end of tuples in this buffer file
        return null;
      }
    }
    return bufferFile.getCurrentTupleAddress(ta);
  }

  /**
   * Frees the pages and resources of one partition and empties its slot; a slot already empty is
   * left as is.
   */
  private void cleanUpPartition(int side, int id) throws LeSelectException {
    BufferFile bufferFile = partitions[side][id];
    if (bufferFile == null) {
      return;
    }
    if (TraceLog.S.wouldTrace()) {
      TraceLog.S("clean up partition #" + id + " on side " + side);
    }
    // a closed buffer file holding no page gets one back so that it can be freed

    if (bufferFile.isOpen() == false && bufferFile.getUsedPagesCount() == 0) {
      fileManagers[side].incrementPages(bufferFile);
    }

    // first free its pages
    fileManagers[side].free(bufferFile);
    // then release it
    bufferFile.freeResources();
    // Emptying the slot makes later scans and repeated cleanups skip this partition.
    partitions[side][id] = null;
  }

  /**
   * Maps 0 to 1 and 1 to 0.
   */
  private static final int otherSide(int side) {
    return ((side + 1) % 2);
  }

  /**
   * Lays out the left input's columns first and the right input's after them in one variable
   * array, and creates a tuple-size schema per side. Left output slots get their own holders
   * because left values are copied in from buffers, while the right output slots share the input
   * holders, so a streamed right row is output without a copy.
   */
  NewHashJoin(int id, QueryPlan leftPlan, QueryPlan rightPlan, int[] keysIndex1, int[] keysIndex2,
      int[] conversionTypes, Collation[] collations, int[] columnsToRetain,
      ServerQueryContext queryContext) throws LeSelectException {
    super(id, queryContext);
    inputNodes = new ExecutableNode[2];
    inputNodes[0] = (ExecutableNode) leftPlan;
    inputNodes[1] = (ExecutableNode) rightPlan;

    keysIndex = new int[2][];
    keysIndex[0] = keysIndex1;
    keysIndex[1] = keysIndex2;

    this.conversionTypes = conversionTypes;
    this.collations = collations;

    // Example: a 3-column left and 2-column right give offsets 0 and 3 and lengths 3 and 2.
    offsets = new int[2];
    lengths = new int[2];
    offsets[0] = 0;
    lengths[0] = inputNodes[0].getOutputColumns();
    offsets[1] = lengths[0];
    lengths[1] = inputNodes[1].getOutputColumns();

    setInputVariables(new ExecutableNode[] {inputNodes[LEFT], inputNodes[RIGHT]});
    // left output variables get their own holders, right ones are shared
    // with the input variables
    outputVariables = new ValueHolder[inputVariables.length];
    for (int i = 0; i < inputVariables.length; i++) {
      if (i < lengths[LEFT]) {
        outputVariables[i] = (inputVariables[i]).createHolder();
      } else {
        outputVariables[i] = inputVariables[i];
      }
    }

    setOutputVariables(outputVariables, columnsToRetain);

    // Each schema covers only its side's slice of inputVariables.
    schemas = new Schema[2];
    schemas[0] =
        new Schema(inputVariables, offsets[0], lengths[0], inputNodes[0].getOutputSizes(),
            queryContext);
    schemas[1] =
        new Schema(inputVariables, offsets[1], lengths[1], inputNodes[1].getOutputSizes(),
            queryContext);
  }

  /**
   * Releases all partitions, runs and pages and unregisters the node; does nothing after a
   * previous call. A node that never initialized is only unregistered. Errors during cleanup are
   * logged, and the node is unregistered and its references dropped in any case.
   */
  private void freeResources() {
    if (resourcesFreed) {
      return;
    }

    try {
      if (TraceLog.S.wouldTrace()) {
        TraceLog.S("free resources, performing last housekeeping");
      }
      if (state == -1 && partitions == null) {
        this.unregister();
        resourcesFreed = true;
        return;
      }
      // Cleanup and postProcessing for the current state come first, so a join stopped in
      // mid-phase releases its open partition the usual way.
      cleanUp();
      postProcessing();
      for (int side = 0; side <= RIGHT; side++) {
        if (partitions[side] != null) {
          for (int i = 0; i < partitions[side].length; i++) {
            cleanUpPartition(side, i);
          }
        }
      }
      fileManagers[LEFT].freeAllPages();
      fileManagers[LEFT] = null;

      if (fileManagers[RIGHT] != null) {
        fileManagers[RIGHT].freeAllPages();
        fileManagers[RIGHT] = null;
      }

    } catch (Exception e) {
      // The exception is logged only, so closing continues even when cleanup fails.
      TraceLog.Error(e, "Freeing resources");
    }
    this.unregister();
    currentHashEntry = null;
    fileManagers = null;
    heaps = null;
    memPointers = null;
    partitions = null;
    runs = null;
    secondaryHash = null;
    singles = null;

    resourcesFreed = true;
  }

  /**
   * Reset all the states of objects.
   */
  // all fields should be reset on the close method.
  private void reset() {
    // Brings every field back to its starting value so that the next call to nextInternal begins
    // again from state -1.
    currentHashEntry = null;
    fileManagers = null;
    heaps = null;
    memPointers = null;
    partitions = null;
    runs = null;
    secondaryHash = null;
    singles = null;
    resourcesFreed = true;

    nlState = -1;
    state = -1;
    tryToAcquireNewPages = true;
    currentPartition = -1;
    currentSide = LEFT;
    rEntries = 0;
    moreMatch = false;
    mjTuples = null;
    comparators = null;
    workingSpaces = null;

  }

  /**
   * Closes both inputs, traces the estimated against the measured tuple sizes of each side, frees
   * resources and resets state.
   */
  @Override
  public void closeInternal() {
    inputNodes[0].close();
    inputNodes[1].close();
    if (TraceLog.S.wouldTrace()) {
      TraceLog.S("Left estimated tuple size: " + schemas[0].getTupleSize());
      TraceLog.S("Left measured tuple size: " + schemas[0].getMeasuredAverageTupleSize());
      TraceLog.S("Left number of tuples measured: " + schemas[0].getNumberOfMeasuredTuples());
      TraceLog.S("Left total tuple size measured: " + schemas[0].getMeasuredMemorySize());
      TraceLog.S("Right estimated tuple size: " + schemas[1].getTupleSize());
      TraceLog.S("Right measured tuple size: " + schemas[1].getMeasuredAverageTupleSize());
      TraceLog.S("Right number of tuples measured: " + schemas[1].getNumberOfMeasuredTuples());
      TraceLog.S("Right total tuple size measured: " + schemas[1].getMeasuredMemorySize());
    }
    freeResources();
    reset();
  }

  /**
   * Passes the cancel to both inputs; the join's own loops notice it through
   * queryContext.isCanceling.
   */
  @Override
  public void cancelInternal() {
    inputNodes[0].cancel();
    inputNodes[1].cancel();
  }

  /**
   * Writes the plan as hashjoin( left, right, key equalities with their collation, retained
   * columns ), putting each argument on its own indented line when doIndent is set.
   */
  @Override
  protected final void toIndentedString(StringBuffer outBuffer, int indentation, boolean doIndent,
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

    outBuffer.append(getOptreeName("hashjoin", displayId));
    outBuffer.append("(");
    outBuffer.append(indentStr);
    inputNodes[0].toIndentedString(outBuffer, newIndentation, doIndent, displayId);
    outBuffer.append(commaStr);

    inputNodes[1].toIndentedString(outBuffer, newIndentation, doIndent, displayId);
    outBuffer.append(commaStr);

    // Keys 2 and 0 on the left and right print as "r0.c2 = r1.c0", with AND between pairs.
    for (int i = 0; i < keysIndex[0].length; i++) {
      if (i > 0) {
        outBuffer.append(" AND ");
      }
      outBuffer.append("r0." + "c" + keysIndex[0][i]);
      outBuffer.append(" = ");
      outBuffer.append("r1." + "c" + keysIndex[1][i]);
      CollationFactory.printCollationParameter(outBuffer, collations[i]);
    }
    this.appendColumnsToRetain(outBuffer, commaStr);
    outBuffer.append(")");
  }

  /**
   * Appends Graphviz DOT text for this node and both subtrees, numbering nodes from nodeCount, and
   * returns the next unused number.
   */
  @Override
  public int toDotString(StringBuffer sb, int nodeCount) {
    String myID = new Integer(nodeCount).toString();
    String leftID = new Integer(nodeCount + 1).toString();

    sb.append(myID + "  [label=\"HashJoin\\n");
    for (int i = 0; i < keysIndex[0].length; i++) {
      if (i > 0) {
        sb.append(" AND ");
      }
      sb.append("r0." + "c" + keysIndex[0][i]);
      sb.append(" = ");
      sb.append("r1." + "c" + keysIndex[1][i]);
    }

    sb
        .append("\", shape=diamond, color=orchid, style=filled, peripheries=2, distortion=0.4, fontcolor=white, fontname=Arial];\n");
    int afterLeft = inputNodes[0].toDotString(sb, nodeCount + 1);
    sb.append(myID + " -> " + leftID + ";\n");
    String rightID = new Integer(afterLeft).toString();

    int afterRight = inputNodes[1].toDotString(sb, afterLeft);
    sb.append(myID + " -> " + rightID + ";\n");

    return afterRight;
  }

  /**
   * Label of the current phase for trace messages; any state not listed prints as "[End]".
   */
  private String getPhaseString() {
    switch (state) {
    case -1:
      return "[Make Partitions " + getSideString() + "]";
    case STATE_LEFT_PARTITION_DONE:
      return "[Make Partitions " + getSideString() + "]";
    case STATE_PROBING_RIGHT:
      return "[Probe Right]";
    case STATE_MATCH_FIRST_STORE:
      return "[Probe First Right]";
    case STATE_RIGHT_PARTITION:
      return "[Make Partitions " + getSideString() + "]";
    case STATE_PROBE_IN_MEMORY:
      return "[Probe In Memory " + getSideString() + "]";
    case STATE_LOAD_AND_PROBE:
      return "[Load and Probe " + getSideString() + "]";
    case STATE_MERGE_JOIN:
      return "[Merge Join]";
    default:
      return "[End]";
    }
  }

  /**
   * Any value other than LEFT or RIGHT prints as "Left".
   */
  private String getSideString() {
    switch (currentSide) {
    case LEFT:
      return "Left";
    case RIGHT:
      return "Right";
    default:
      return "Left";
    }
  }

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

  @Override
  protected boolean doesConsumeMemory() {
    return true;
  }

  /**
   * The join needs room for three pages of whichever side's page is larger.
   */
  @Override
  public long getMinMemory() throws LeSelectException {
    long minLeftMemory = schemas[0].getMemorySize(3);
    long minMemory = minLeftMemory;
    long minRightMemory = schemas[1].getMemorySize(3);

    if (minMemory < minRightMemory) {
      minMemory = minRightMemory;
    }
    return minMemory;
  }

  @Override
  public int getNodeType() {
    return NodeType.HASH_JOIN;
  }

  /**
   * Advances one input and feeds each row read to its side's schema, whose measured sizes are
   * traced on close.
   */
  private boolean inputNext(int side) throws LeSelectException {
    boolean hasNext = inputNodes[side].next();
    if (hasNext) {
      schemas[side].mesureTupleSize(inputVariables, offsets[side], lengths[side]);
    }
    return hasNext;
  }

}
