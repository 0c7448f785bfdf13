package com.torvevia.datafederator.server.engine.executor;

import com.torvevia.datafederator.server.engine.QueryEngineExceptionHelper;
import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.engine.executor.buffer.TupleAddressImpl;
import com.torvevia.datafederator.server.engine.executor.buffer.TupleComparatorImpl;
import com.torvevia.datafederator.server.engine.executor.holders.ValueHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.util.collate.Collation;
import com.sap.tracelog.TraceLog;

/**
 * Merge join over two inputs that are already sorted on their join keys. Each group of tuples with
 * equal keys is copied from both sides into a working space, and the cross product of the two
 * groups is produced. Row columns are filled through offsets and lengths for each side.
 */
public class MergeJoinModule implements ModuleIterator {
  // inner loop iterator state
  private int nlState = -1;

  private static final int NL_START = 0;

  private static final int NL_FIRST = 1;

  private static final int NL_NEXT = 2;

  // join type
  private short joinType = -1;

  private static final short INNER_JOIN = 0;

  private static final short SIDE_OUTER_JOIN = 1;

  private static final short FULL_OUTER_JOIN = 2;

  /**
   * The top tuple addresses for each stream. This array is used both for current
   * comparison and during the storage of a set of facts into a new buffer file.
   */
  private TupleAddress[] mjTuples;

  /** memory pointers **/
  private TupleAddress[] memPointers = null;

  /** comparators */
  private TupleComparator[] comparators;

  /** single tuple buffer files **/
  private RandomAccessBufferFile[] singles = null;

  /** working spaces **/
  private RandomAccessBufferFile[] workingSpaces = null;

  /** index of the inner operand */
  private int inner;

  private BufferFile[] bufferFiles;

  private BufferFileManager[] fileManagers;

  /**
   * keysIndex[0] holds the key columns of the left input and keysIndex[1] those of the right.
   * compare() relies on this order, so its first argument must always be a left tuple.
   */
  private int[][] keysIndex;

  private int[] offsets;

  private int[] lengths;

  private int[] conversionTypes;

  private Collation[] collations;

  private static final int LEFT = 0;

  private static final int RIGHT = 1;

  /**
   * Page budget for each side. It decides whether an inner group that spilled to disk is loaded
   * back whole or read page by page.
   */
  private int[] maxPages = null;

  // true if the left side is outer joined
  private boolean ojLeft = false;

  // true if the right side is outer joined
  private boolean ojRight = false;

  // true if, in case of side outer join, the current tuple to be produced is on the outer side
  // false -> current tuple is on the inner side
  private boolean produceOuter = false;

  // when a side outer join is performed, the index of the outer-joined side
  private int ojSide = -1;

  // the index of the side which is inner-joined in case of side outer join
  private int ijSide = -1;

  // query context to be checked against cancel state
  private ServerQueryContext queryContext;

  /**
   * Initializes a new instance of a merge join iterator
   * 
   * @param queryContext
   *          the query context
   * @param fManagers
   *          the file managers of the input buffer files
   * @param maxPages
   *          an array containing the maximum counts of pages that can be allocated by file
   *          managers
   * @param leftOJ
   *          if true, the left input is outer joined
   * @param rightOJ
   *          if true, the right input is outer joined
   * @param keys
   *          the keys
   * @param offsets
   *          the offsets
   * @param lengths
   *          the lenghts
   * @param conversionTypes
   *          the converted types of the keys
   * @param collations
   *          the collations to be used
   * @throws LeSelectException
   */
  public MergeJoinModule(
      ServerQueryContext queryContext, BufferFileManager[] fManagers, int[] maxPages,
      boolean leftOJ,
      boolean rightOJ,
      int[][] keys,
      int[] offsets,
      int[] lengths,
      int[] conversionTypes,
      Collation[] collations) throws LeSelectException {
    this.fileManagers = fManagers;
    this.maxPages = maxPages;
    this.ojLeft = leftOJ;
    this.ojRight = rightOJ;
    this.keysIndex = keys;
    this.offsets = offsets;
    this.lengths = lengths;
    this.conversionTypes = conversionTypes;
    this.collations = collations;
    this.queryContext = queryContext;

    prepareMergeJoin();
  }

  /**
   * Prepares internal fields of this class
   * 
   * @throws LeSelectException
   */
  private void prepareMergeJoin() throws LeSelectException {
    comparators = new TupleComparator[2];
    singles = new RandomAccessBufferFile[2];
    workingSpaces = new RandomAccessBufferFile[2];
    mjTuples = new TupleAddress[2];
    memPointers = new TupleAddress[2];

    // Index 0 is left and index 1 is right. Each side gets its own comparator, a one-tuple
    // "single" file and a working space, all from that side's own file manager.
    for (int i = 0; i <= MergeJoinModule.RIGHT; i++) {
      comparators[i] = new TupleComparatorImpl(keysIndex[i], collations);
      singles[i] = (RandomAccessBufferFile) fileManagers[i].createEmptyBufferFile();
      workingSpaces[i] = (RandomAccessBufferFile) fileManagers[i].createEmptyBufferFile();
    }

    // initialize the join type
    if (!ojLeft && !ojRight) {
      joinType = MergeJoinModule.INNER_JOIN;
    } else if (ojLeft && ojRight) {
      joinType = MergeJoinModule.FULL_OUTER_JOIN;
    } else {
      joinType = MergeJoinModule.SIDE_OUTER_JOIN;
    }

    // if a side outer join is done, prepare useful indexes
    if (ojLeft || ojRight) {
      // For a full outer join, ojSide and ijSide stay -1. nextFullOuter addresses LEFT and RIGHT
      // directly instead.
      if (ojLeft && !ojRight) {
        ojSide = LEFT;
        ijSide = RIGHT;
      } else if (!ojLeft && ojRight) {
        ojSide = RIGHT;
        ijSide = LEFT;
      }
    }
  }

  @Override
  public void open() throws LeSelectException {
    // nothing to do
  }

  /**
   * Must be called before next(). It loads the first page of each input and positions mjTuples on
   * the first tuple, which is null for an empty input. The page counts charged here are what
   * close() later frees.
   */
  public void initialize(BufferFile[] files) throws LeSelectException {
    // put both inputs in read mode and load first pages (to be compared)
    bufferFiles = files;
    for (int side = LEFT; side <= RIGHT; side++) {
      BufferFile bufferFile = null;
      bufferFile = files[side];

      fileManagers[side].incrementPages(bufferFile);
      bufferFile.openRead();
      bufferFile.load();
      fileManagers[side].incrementPages(singles[side]);
      fileManagers[side].incrementPages(workingSpaces[side]);
    }

    // read the first tuples
    mjTuples[LEFT] = nextTuple(LEFT, mjTuples[LEFT]);
    mjTuples[RIGHT] = nextTuple(RIGHT, mjTuples[RIGHT]);

    // Placeholder addresses only. next() overwrites them with copies written into the single files
    // before they are used as comparison anchors.
    this.memPointers[LEFT] = new TupleAddressImpl((RandomAccessBufferFile) bufferFiles[LEFT], 0, 0);
    this.memPointers[RIGHT] =
        new TupleAddressImpl((RandomAccessBufferFile) bufferFiles[RIGHT], 0, 0);

    if (TraceLog.S.wouldTrace()) {
      TraceLog.S("MergeJoinModule is initialized");
    }
    // no cartesian product in progress yet
    nlState = NL_START;
  }

  /**
   * Reads the next fact in a buffer file.
   * 
   * @param side
   *          The index of the buffer file
   * @param ta
   *          the tuple address which will receive the result of the execution
   * @return the next tuple address, null if underflow should be set on
   * @throws LeSelectException
   */
  private TupleAddress nextTuple(int side, TupleAddress ta) throws LeSelectException {
    return readNextTuple((RandomAccessBufferFile) bufferFiles[side], ta);
  }

  /**
   * Each call returns one row. That row is either a pending cross-product row, an outer row padded
   * with nulls, or the first row of a new equal-key group. While produceOuter is true, no group is
   * built on that call.
   */
  public boolean next(ValueHolder[] holders) throws LeSelectException {
    // while a cartesian product is in progress, continue it
    if (nlState != NL_START) {
      // A false result means the current group is exhausted, so control falls through to look for
      // the next group.
      if (nextCartesianProduct(holders)) {
        return true;
      }
    }

    // specific handling for different join modes
    switch (joinType) {
      case INNER_JOIN :
        // no outer handling -> simply read next value
        if (!nextNoOuter(holders)) {
          return false;
        }
        break;
      case SIDE_OUTER_JOIN :
        // hybrid mode - outer or inner, but only on one side
        if (!nextSideOuter(holders)) {
          return false;
        }
        if (produceOuter) {
          return true;
        }
        break;
      case FULL_OUTER_JOIN :
        if (!nextFullOuter(holders)) {
          return false;
        }
        if (produceOuter) {
          return true;
        }
        break;
    }
    // prepare next comparison

    // prepare the working spaces to do the comparison
    // open them in create mode
    for (int side = LEFT; side <= RIGHT; side++) {

      // Gathers the run of tuples on this side whose key equals the current top tuple. Afterwards
      // mjTuples[side] is the first tuple past the run, or null at end of input.
      workingSpaces[side].openCreate();

      // save the current tuple as memorized
      memPointers[side].setFrom(mjTuples[side]);

      // save in single buffer file
      singles[side].clear();
      // The anchor is copied into the single file because mjTuples is reused and moves forward, so
      // it cannot serve as the reference while the run is being read.
      memPointers[side] = singles[side].write(memPointers[side]);

      // add the top tuple to current working space
      // forwards read other tuples while equal to the memorized one
      do {
        // flush to disk if required
        if (workingSpaces[side].overflow()) {
          workingSpaces[side].save();
          workingSpaces[side].clear();
        }

        // add the tuple to the buffer file
        workingSpaces[side].write(mjTuples[side]);

        // read next
        mjTuples[side] = nextTuple(side, mjTuples[side]);
      } while (((mjTuples[side] != null)
          && (comparators[side].compare(mjTuples[side], memPointers[side]) == 0)));

      // The tail is saved only if earlier pages already went to disk. A run that fits in one page
      // stays purely in memory.
      if ((workingSpaces[side].size() > 0) && workingSpaces[side].savedPagesCount() > 0) {
        workingSpaces[side].save();
        workingSpaces[side].clear();
      }

      // pass the working space to reading mode
      workingSpaces[side].close();
    }

    // optimize the order in which the sets of tuple are searched for matching facts.
    // the smallest set will be the inner set, while the largest set will be the outer set.
    int leftSize = workingSpaces[LEFT].size() + workingSpaces[LEFT].savedSize();
    int rightSize = workingSpaces[RIGHT].size() + workingSpaces[RIGHT].savedSize();
    // The smaller group becomes the inner group and is rescanned once for each outer tuple. On a
    // tie, LEFT is inner.
    if (rightSize < leftSize) {
      inner = RIGHT;
    } else {
      inner = LEFT;
    }

    // if the outer set is in memory, keep it in memory and perform the join with the inner tuple
    // set.

    // for the inner set Two cases must be separated :
    // if there are enough pages to load it into memory, read it in memory (and do not increment
    // page count, since it is already done)
    // if the inner set is larger than one page, reserve enough pages for the inner set, and open
    // in read mode.
    int outer = otherSide(inner);

    // Reserves the pages needed to load a spilled inner group, excluding one page and the pages
    // held by the single file. Example: maxPages 10, single using 1, gives 10-1-1 = 8. A group of
    // 9 saved pages is streamed, while one of 8 is loaded with 7 more pages charged.
    if (workingSpaces[inner].isOnDisk()) {
      // enough pages to hold it in memory ?
      if (maxPages[inner] - singles[inner].getUsedPagesCount() - 1 < workingSpaces[inner]
          .savedPagesCount()) {
        // reopen only
        workingSpaces[inner].openRead();
      } else {
        // reopen the long buffer and load it to memory
        fileManagers[inner].incrementPages(
            workingSpaces[inner],
            workingSpaces[inner].savedPagesCount() - 1);
        workingSpaces[inner].openRead();
        workingSpaces[inner].load();
      }
    } else {
      // buffer in memory - open in read mode
      workingSpaces[inner].openRead();
    }

    // reset the file to restart from beginning
    workingSpaces[outer].openRead();
    if (workingSpaces[outer].isOnDisk()) {
      workingSpaces[outer].load();
    }

    // the next step fetches the first outer row
    nlState = NL_FIRST;

    return nextCartesianProduct(holders);
  }

  /**
   * Skips inner-side tuples that have no match, since they produce no row. Returns true with
   * produceOuter set for an unmatched outer tuple, or with it clear when both tops are equal and a
   * group should be built.
   */
  private boolean nextSideOuter(ValueHolder[] holders) throws LeSelectException {
    // if the outer side is finished, the Merge Join is finished too
    if (mjTuples[ojSide] == null) {
      return false;
    }

    do {
      // produce a tuple on the outer side if it is "strictly less" than the next
      // tuple on the inner side
      if (((mjTuples[ojSide] != null)
          && (mjTuples[ijSide] != null)
          && (compareOjToIj(mjTuples[ojSide], mjTuples[ijSide]) < 0))
          || (mjTuples[ijSide] == null)) {
        bufferFiles[ojSide].current(holders, offsets[ojSide], lengths[ojSide]);
        setNullSide(holders, ijSide);
        mjTuples[ojSide] = nextTuple(ojSide, mjTuples[ojSide]);
        nlState = NL_START;
        produceOuter = true;
        return true;
      }
      // values equal.
      if ((mjTuples[ojSide] == null)
          || (compareOjToIj(mjTuples[ojSide], mjTuples[ijSide]) == 0)) {
        break;
      }

      // go forward on the inner side while its tuples are less than the current tuple on the
      // outer side.
      while ((mjTuples[ijSide] != null) && (compareOjToIj(mjTuples[ojSide], mjTuples[ijSide]) > 0)) {
        mjTuples[ijSide] = nextTuple(ijSide, mjTuples[ijSide]);
      }

    } while ((mjTuples[ijSide] == null)
        || (compareOjToIj(mjTuples[ojSide], mjTuples[ijSide]) != 0));

    // if the outer side is empty, the sidejoin is finished
    if (mjTuples[ojSide] == null) {
      return false;
    }
    // perform a cartesian product on the equivalent rows
    produceOuter = false;
    return true;
  }

  /**
   * Advances both sides until their tops are equal. Returns false as soon as either side runs out,
   * because an inner join can produce nothing more after that.
   */
  private boolean nextNoOuter(ValueHolder[] holders) throws LeSelectException {
    // if there are no more values on a side, merge join is finished
    if ((mjTuples[LEFT] == null) || (mjTuples[RIGHT] == null)) {
      return false;
    }
    do {
      // advance on the rows at left operands while they are inferior to right
      // operand
      while ((mjTuples[LEFT] != null) && (compare(mjTuples[LEFT], mjTuples[RIGHT]) < 0)) {
        mjTuples[LEFT] = nextTuple(LEFT, mjTuples[LEFT]);
      }
      // values equal.
      if ((mjTuples[LEFT] == null) || (compare(mjTuples[LEFT], mjTuples[RIGHT]) == 0)) {
        break;
      }

      // advance on the rows at right while they are inferior to left
      while ((mjTuples[RIGHT] != null) && (compare(mjTuples[LEFT], mjTuples[RIGHT]) > 0)) {
        mjTuples[RIGHT] = nextTuple(RIGHT, mjTuples[RIGHT]);
      }
      if ((mjTuples[RIGHT] == null) || (compare(mjTuples[LEFT], mjTuples[RIGHT]) == 0)) {
        break;
      }
    } while (true);
    // return false if any of sides is now empty
    if ((mjTuples[LEFT] == null) || (mjTuples[RIGHT] == null)) {
      return false;
    }
    return true;
  }

  /**
   * Exactly one row per call. The smaller top is emitted null-padded and its side advances. When
   * the tops are equal, produceOuter is cleared and next() builds the group.
   */
  private boolean nextFullOuter(ValueHolder[] holders) throws LeSelectException {

    if ((mjTuples[LEFT] == null) && (mjTuples[RIGHT] == null)) {
      return false;
    }

    // if we reach the end of the right side :
    // if not empty, read left side, nulls on right side
    // if empty, we have no more join rows
    if (((mjTuples[LEFT] != null)
        && (mjTuples[RIGHT] != null)
        && (compare(mjTuples[LEFT], mjTuples[RIGHT]) < 0))
        || (mjTuples[RIGHT] == null)) {
      bufferFiles[LEFT].current(holders, offsets[LEFT], lengths[LEFT]);
      setNullSide(holders, RIGHT);
      mjTuples[LEFT] = nextTuple(LEFT, mjTuples[LEFT]);
      nlState = NL_START;
      produceOuter = true;
      return true;
    }
    // if we reach the end of the left side :
    // if not empty, read right side, nulls on left side
    // if empty, we have no more join rows
    if (((mjTuples[RIGHT] != null)
        && (mjTuples[LEFT] != null)
        && (compare(mjTuples[LEFT], mjTuples[RIGHT]) > 0))
        || (mjTuples[LEFT] == null)) {
      bufferFiles[RIGHT].current(holders, offsets[RIGHT], lengths[RIGHT]);
      setNullSide(holders, LEFT);
      mjTuples[RIGHT] = nextTuple(RIGHT, mjTuples[RIGHT]);
      nlState = NL_START;
      produceOuter = true;
      return true;
    }

    produceOuter = false;
    return true;
  }

  /**
   * Always compares a left tuple to a right tuple using keysIndex[0] and keysIndex[1]. Passing the
   * arguments the other way round would apply the wrong key columns.
   */
  private int compare(TupleAddress left, TupleAddress right) {
    return left.getBufferFile().compare(
        left,
        right,
        keysIndex[0],
        keysIndex[1],
        conversionTypes,
        collations);
  }

  /**
   * Compares a tuple of the outer-joined side to a tuple of the inner-joined side, keeping the
   * left tuple as first argument of compare().
   */
  private int compareOjToIj(TupleAddress oj, TupleAddress ij) {
    return (ojSide == LEFT) ? compare(oj, ij) : -Integer.signum(compare(ij, oj));
  }

  /**
   * Returns the next row in a cartesian product
   * 
   * @param outputVariables
   *          the target variables
   * @return true if tuple filled
   * @throws LeSelectException
   */
  private boolean nextCartesianProduct(ValueHolder[] outputVariables) throws LeSelectException {
    // Nested loop with state. NL_FIRST means fetch the next outer tuple and rewind the inner
    // group. NL_NEXT means fetch the next inner tuple. Each call fills one side's columns. The
    // other side's columns still hold the values written by an earlier call.
    int outer = otherSide(inner);

    // the inner side is exhausted or not started yet - advance cursor on the outer stream
    if (nlState == NL_FIRST) {
      if (readNextTuple(workingSpaces[outer], memPointers[outer]) == null) {
        // nothing more in the outer buffer
        // so, all the Cartesian Product is done here

        // we delete the buffers when there is no more data
        fileManagers[inner].free(workingSpaces[inner]);
        fileManagers[inner].incrementPages(workingSpaces[inner]);
        fileManagers[outer].free(workingSpaces[outer]);
        fileManagers[outer].incrementPages(workingSpaces[outer]);

        nlState = NL_START;
        return false;
      }
      // return the current value of the outer
      workingSpaces[outer].current(outputVariables, offsets[outer], lengths[outer]);

      // reopen inner as a rewound read file
      workingSpaces[inner].reopen();
      // if that stream is partially on disk, we reload it
      // and rewind it
      if (workingSpaces[inner].isOnDisk()
          && workingSpaces[inner].savedPagesCount() > workingSpaces[inner].getUsedPagesCount()) {
        workingSpaces[inner].load();
        workingSpaces[inner].rewind();
      }
    }

    // here, handle the fetch on the inner workingSpace, start or next
    if (readNextTuple(workingSpaces[inner], memPointers[inner]) == null) {
      // we've reached the end of the current line

      // advance the outer side and restart the inner side
      nlState = NL_FIRST;
      // Recursion depth is at most one, because the NL_FIRST branch either returns or resets the
      // inner group.
      return nextCartesianProduct(outputVariables);
    } else {
      // return the current value of the inner
      workingSpaces[inner].current(outputVariables, offsets[inner], lengths[inner]);
      nlState = NL_NEXT;
      return true;
    }
  }

  /**
   * Sets the null column values on one side
   * 
   * @param holders
   *          the target holder array
   * @param side
   *          the side to be nulled (relative to signature)
   */
  protected void setNullSide(ValueHolder[] holders, int side) {
    // Marks columns offsets[side] up to offsets[side]+lengths[side]-1 as null. Example: offset 3
    // and length 2 mark holders 3 and 4.
    for (int i = offsets[side]; i < offsets[side] + lengths[side]; i++) {
      holders[i].isNull = true;
    }
  }

  public void cancel() {
    // do nothing;
  }

  public void close() {
    try {
      for (int i = 0; i <= RIGHT; i++) {
        fileManagers[i].free(bufferFiles[i]);
        fileManagers[i].free(singles[i]);
        fileManagers[i].free(workingSpaces[i]);
        workingSpaces[i].freeResources();
      }
    } catch (LeSelectException e) {
      // ignored
    }
  }

  /**
   * Reads a tuple in a buffer file
   * 
   * @param bufferFile
   *          the buffer file
   * @param ta
   *          the tuple address which will receive the result of the execution
   * @return the tuple address of the current position
   * @throws LeSelectException
   */
  private TupleAddress readNextTuple(RandomAccessBufferFile bufferFile, TupleAddress ta)
      throws LeSelectException {
    // When the in-memory page runs out, the next saved page is loaded. Any failure along the way
    // is reported as null, meaning end of file. Cancellation is checked only at these page
    // boundaries.
    if (!bufferFile.forward()) {
      // if operation has been canceled, end reading
      if (queryContext.isCanceling()) {
        throw QueryEngineExceptionHelper.queryCanceled();
      }
      if (bufferFile.savedSize() <= 0) {
        return null;
      } else {
        if (!bufferFile.load()) {
          return null;
        }
        if (!bufferFile.forward()) {
          return null;
        }
        if (bufferFile.underflow()) {
          return null;
        }
      }
    }
    return bufferFile.getCurrentTupleAddress(ta);
  }

  /**
   * Returns the other side identifier from a side
   * 
   * @param side
   *          the side
   * @return the index of the other side
   */
  private int otherSide(int side) {
    return (side == LEFT) ? RIGHT : LEFT;
  }
}
