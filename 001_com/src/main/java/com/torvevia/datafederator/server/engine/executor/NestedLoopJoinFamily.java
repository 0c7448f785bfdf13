package com.torvevia.datafederator.server.engine.executor;

import com.torvevia.datafederator.server.engine.ExpressionTree;
import com.torvevia.datafederator.server.engine.QueryEngineExceptionHelper;
import com.torvevia.datafederator.server.engine.QueryPlan;
import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.engine.executor.buffer.BufferFileManagerImpl;
import com.torvevia.datafederator.server.engine.executor.buffer.BufferManagerParameters;
import com.torvevia.datafederator.server.engine.executor.buffer.MemoryUtil;
import com.torvevia.datafederator.server.engine.executor.holders.BooleanHolder;
import com.torvevia.datafederator.server.engine.executor.holders.IntHolder;
import com.torvevia.datafederator.server.engine.executor.holders.ValueHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;
import com.sap.tracelog.TraceLog;

import java.util.Arrays;

/**
 * Internal use only <br>
 * This is a class representing the nested loop join family in the execution plan: nested loop
 * join, left, right and full outer joins and cartesian product.
 */
public class NestedLoopJoinFamily extends ExecutableMemoryConsumerNode
{

  /** The predicate. */
  private ExpressionTree eTree;

  /** The two input nodes. */
  private ExecutableNode[] inputNodes;

  /** The result of the predicate. */
  private BooleanHolder joinPredicateHolder;

  /** The buffer file managers of both sides. */
  private BufferFileManager[] fileManagers;

  /** The blocking schemas of both sides. */
  private Schema[] schemas;

  /** Used to buffer temporarily one or more rows from the left and right children. */
  private BufferFile[] bufferFiles;

  /** Start indexes of the 2 children. */
  private int[] offsets;

  /** Number of columns of each children. */
  private int[] lengths;

  /** whether we preserve left rows (left outer join) */
  private boolean preservedOuter = false;

  /** whether we preserve right rows (right outer join) */
  private boolean preservedInner = false;

  /** The store option. */
  protected boolean storeOuter = false;

  /*
   * Processing state
   */
  /** Overall state of the fetch mechanism; -1 before the first fetch. */
  private int state = -1;

  /** No outer tuples were found. */
  private static final int STATE_NO_OUTER_TUPLES = 0;

  /** Generation of inner tuples with null values on the outer side. */
  private static final int STATE_PRODUCING_INNER_WITH_NULLS = 1;

  /** Generation of outer tuples with null values on the inner side. */
  private static final int STATE_PRODUCING_OUTER_WITH_NULLS = 2;

  /** Simple nested loop. */
  private static final int STATE_NESTED_LOOP = 3;

  /** The outer tuples are loaded (in memory or on disk) and the first next is done. */
  private static final int STATE_LOAD_OUTER_DONE = 4;

  /** End state. */
  private static final int STATE_END = 5;

  /** State of the nested loop, sub-state of STATE_NESTED_LOOP. */
  private int nlState = -1;

  /** First state of the nested loop. A next has been done and success, but not currently read. */
  protected static final int NL_FIRST = 1;

  /** Normal state of the nested loop. Current row is read. */
  protected static final int NL_NEXT = 2;

  private static final int BITS_PER_INT = 32;

  private int tuplesPerPage = 0;

  /** True if we probably have more outer tuples to read. */
  private boolean moreOuterTuples = true;

  /** The current page of the inner. */
  private int cInnerPage = 0;
  /** The current page of the outer. */
  private int cOuterPage = 0;
  /** The number of outer pages. */
  private int nbOuterPhases = 0;

  /** Marks of the outer tuples in memory that matched at least one inner tuple. */
  private boolean[] outerMarks = null;

  /** The inner marks read in the current step (there are 2 mark files). */
  private BufferFile innerMarksBufferFile1 = null;
  /** The inner marks written in the current step (there are 2 mark files). */
  private BufferFile innerMarksBufferFile2 = null;
  /**
   * The current line of inner marks: one bit per inner tuple, most significant bit first; 1 means
   * the inner tuple satisfied the predicate.
   */
  private IntHolder[] innerMarksLine = null;

  /** The outer tuple that was read but did not fit in the outer buffer. */
  private ValueHolder[] lastOuterTuple = null;

  /** Says if the inner store node has tuples. */
  private boolean innerStoreHasTuples = false;

  /** Flag used to know if the resources of this object has been freed. */
  private boolean resourcesFreed = true;

  /**
   * CTOR
   * 
   * @param eTree
   *          The predicate
   * @param leftPlan
   *          Left child
   * @param rightPlan
   *          Right child
   * @param storeOuter
   *          True if the outer should be stored
   * @param preservedOuter
   *          If we preserve rows in left child
   * @param preservedInner
   *          If we preserve rows in right child
   * @param columnsToRetain
   *          Retained columns
   */
  NestedLoopJoinFamily(int id, QueryPlan leftPlan, QueryPlan rightPlan, boolean storeOuter,
      boolean preservedOuter, boolean preservedInner, ExpressionTree eTree, int[] columnsToRetain,
      ServerQueryContext queryContext) throws LeSelectException
  {
    super(id, queryContext);

    this.eTree = eTree;
    this.preservedInner = preservedInner;
    this.preservedOuter = preservedOuter;
    this.storeOuter = storeOuter;

    this.inputNodes = new ExecutableNode[2];
    this.inputNodes[0] = (ExecutableNode) leftPlan;
    this.inputNodes[1] = (ExecutableNode) rightPlan;

    this.offsets = new int[2];
    this.lengths = new int[2];

    this.offsets[0] = 0;
    this.lengths[0] = this.inputNodes[0].getOutputColumns();
    this.offsets[1] = this.lengths[0];
    this.lengths[1] = this.inputNodes[1].getOutputColumns();

    // This call has to be done after inputs are set.
    setInputVariables(this.inputNodes);

    // This call has to be done after inputVariables are set
    setOutputVariables(this.inputVariables, columnsToRetain);

    // Figure out plugs for output holders.
    if (eTree == null)
    {
      this.joinPredicateHolder = null;
    }
    else
    {
      this.joinPredicateHolder = (com.torvevia.datafederator.server.engine.executor.holders.BooleanHolder) eTree
          .connectOutputHolders(this.inputVariables);
    }

    this.schemas = new Schema[2];
    this.schemas[0] = new Schema(this.inputVariables, offsets[0], lengths[0],
        inputNodes[0].getOutputSizes(), queryContext);
    this.schemas[1] = new Schema(this.inputVariables, offsets[1], lengths[1],
        inputNodes[1].getOutputSizes(), queryContext);
  }

  /**
   * Produces the next joined tuple, driving the state machine of the fetch mechanism.
   */
  protected boolean nextInternal() throws LeSelectException
  {
    if (queryContext.isCanceling())
    {
      throw QueryEngineExceptionHelper.queryCanceled();
    }
    while (true)
    {
      stateSwitch: switch (this.state)
      {
      case -1:
        // First fetch: load the outer tuples
        if (this.inputNodes[1] instanceof StoreNode)
        {
          this.innerStoreHasTuples = this.inputNodes[1].next();
        }
        if (this.inputNodes[0].next())
        {
          initialize();
          if (this.storeOuter)
          {
            loadAndStoreOuterTuples();
          }
          else
          {
            loadOuterTuplesInMemory();
          }
          this.state = STATE_LOAD_OUTER_DONE;
        }
        else
        {
          this.moreOuterTuples = false;
          this.state = STATE_NO_OUTER_TUPLES;
        }
        break;
      case STATE_NESTED_LOOP:
        if (nextCartesianProduct())
        {
          return true;
        }
        // the positions in the outer and inner tuples list are not valid anymore
        break;
      case STATE_PRODUCING_INNER_WITH_NULLS:
      {
        int currentInnerIndex;
        do
        {
          // Forward until the inner side is finished
          if (!bufferFiles[1].forward())
          {
            // at the end of the current buffer; try to load the next page from disk if any
            if (queryContext.isCanceling())
            {
              throw QueryEngineExceptionHelper.queryCanceled();
            }
            if (bufferFiles[1].isOnDisk() && bufferFiles[1].load())
            {
              // successfully loaded the next page
              this.cInnerPage++;
              bufferFiles[1].forward();
            }
            else
            {
              // no more inner tuples
              break stateSwitch;
            }
          }

          // Set result tuple
          bufferFiles[1].current(inputVariables, offsets[1], lengths[1]);

          // The absolute inner index counts whole loaded batches of pages before the current one;
          // with 100 tuples per page and 3 used pages, batch 2 at position 5 gives 2*100*3+5 =
          // 605. The same formula must be kept in markCurrentInner, otherwise marks and tuples
          // fall out of step.
          currentInnerIndex = (this.cInnerPage * this.tuplesPerPage * this.bufferFiles[1].getUsedPagesCount())
              + this.bufferFiles[1].tell();

          // Without marks every inner tuple is returned; otherwise skip the marked ones
        } while (innerMarksBufferFile1 != null && isMarked(currentInnerIndex));

        // Set result tuple
        bufferFiles[1].current(inputVariables, offsets[1], lengths[1]);
        setNullSide(0);

        return true;
      }
      case STATE_PRODUCING_OUTER_WITH_NULLS:
        while (bufferFiles[0].forward())
        {
          if (outerMarks == null || !outerMarks[bufferFiles[0].tell()])
          {
            // this is an unmarked position, it means that the tuple should be returned
            // Set result tuple
            bufferFiles[0].current(inputVariables, offsets[0], lengths[0]);
            setNullSide(1);
            return true;
          }
        }
        break;
      case STATE_NO_OUTER_TUPLES:
      // Reaching this switch in these states or in the end state means nothing more is produced;
      // resources are freed on every such return.
      case STATE_LOAD_OUTER_DONE:
      default:
        // End
        freeResources();
        return false;
      }

      if (TraceLog.S.wouldTrace())
      {
        TraceLog.S("current state was " + getCurrentState()); //$NON-NLS-1$
      }

      // Every break from the switch falls through to nextStep, which picks the next state; only
      // returns leave the loop.
      nextStep();

      if (this.state == STATE_END)
      {
      }

      if (TraceLog.S.wouldTrace())
      {
        TraceLog.S("current state is " + getCurrentState()); //$NON-NLS-1$
      }

    }
  }

  /**
   * Does the switching from one state to another. Used only in the next described.
   */
  private void nextStep() throws LeSelectException
  {
    switch (this.state)
    {
    case STATE_LOAD_OUTER_DONE:
      if (this.inputNodes[1] instanceof StoreNode)
      {
        if (this.innerStoreHasTuples)
        {
          prepareFirstCartesianProduct();
          this.state = STATE_NESTED_LOOP;
        }
        else
        {
          // nested loop finished (no tuples)
          if (this.preservedOuter)
          {
            bufferFiles[0].rewind();
            this.state = STATE_PRODUCING_OUTER_WITH_NULLS;
          }
          else
          {
            // only empty nested loop
            this.state = STATE_END;
          }
        }
      }
      // The store node gets the tuples from the next but does not fetch them
      // right after.
      else if (this.inputNodes[1].next())
      {
        prepareFirstCartesianProduct();
        this.state = STATE_NESTED_LOOP;
      }
      else
      {
        // nested loop finished (no tuples)
        if (this.preservedOuter)
        {
          bufferFiles[0].rewind();
          this.state = STATE_PRODUCING_OUTER_WITH_NULLS;
        }
        else
        {
          // only empty nested loop
          this.state = STATE_END;
        }
      }

      break;
    case STATE_PRODUCING_OUTER_WITH_NULLS:
      // No inner buffer means the inner input was empty, so each outer batch is only read and
      // emitted with null inner columns until the outer side is exhausted.
      if (this.bufferFiles[1] == null)
      {
        if (this.moreOuterTuples == false)
        {
          this.state = STATE_END;
        }
        else
        {
          // the inner buffer file is not created yet: load the next outer tuples
          if (this.storeOuter)
          {
            loadOuterTuplesFromDisk();
          }
          else
          {
            loadOuterTuplesInMemory();
            // Only the in-memory path rewinds here; the disk path leaves the buffer as loaded.
            bufferFiles[0].rewind();
          }
        }
      }
      else if (this.moreOuterTuples)
      {
        // need to load another group of left tuples from the store node
        // do cartesian product first
        prepareCartesianProduct();
        this.state = STATE_NESTED_LOOP;
      }

      // need to fetch again right only with null values of inner if necessary
      else if (preservedInner)
      {
        prepareForInnerPreserved();
        this.state = STATE_PRODUCING_INNER_WITH_NULLS;
      }
      else
      {
        this.state = STATE_END;
      }
      break;

    case STATE_NESTED_LOOP:
      // With a preserved outer side, the unmatched tuples of the current outer batch must be
      // emitted before the batch is replaced; the outer-with-nulls state then continues with the
      // next batch or the inner side.
      if (preservedOuter)
      {
        bufferFiles[0].rewind();
        this.state = STATE_PRODUCING_OUTER_WITH_NULLS;
      }
      // need to load another left tuple group from store node
      else if (moreOuterTuples)
      {
        prepareCartesianProduct();
        this.state = STATE_NESTED_LOOP;
      }
      // need to fetch again right only with null values of inner if necessary
      else if (preservedInner)
      {
        prepareForInnerPreserved();
        this.state = STATE_PRODUCING_INNER_WITH_NULLS;
      }
      else
      {
        this.state = STATE_END;
      }
      break;

    case STATE_PRODUCING_INNER_WITH_NULLS:
      this.state = STATE_END;
      break;
    case STATE_NO_OUTER_TUPLES:
      // Only the inner tuples with null values may be produced
      if (preservedInner)
      {
        if (this.inputNodes[1] instanceof StoreNode)
        {
          if (this.innerStoreHasTuples)
          {
            initialize();
            loadInnerTuples();
            bufferFiles[1].openRead();
            this.state = STATE_PRODUCING_INNER_WITH_NULLS;
          }
          else
          {
            this.state = STATE_END;
          }
        }
        else if (this.inputNodes[1].next())
        {
          initialize();
          loadInnerTuples();
          bufferFiles[1].openRead();
          this.state = STATE_PRODUCING_INNER_WITH_NULLS;
        }
        else
        {
          this.state = STATE_END;
        }
      }
      else
      {
        this.state = STATE_END;
      }
      break;
    default:
      break;
    }
  }

  /*
   * Auxiliary functions
   */
  /**
   * The initialization of the in memory and the on disk structures. Decides if both sides are "safe": if they have enough space for 1 page of box. If
   * not, at least one page is assigned to each.
   * 
   * @throws LeSelectException
   *           Cannot allocate the system resources
   */
  private void initialize() throws LeSelectException
  {
    // Compute schemas and get min memory
    long minMemory = getMinMemory();

    if (TraceLog.S.wouldTrace())
    {
      TraceLog.S("schema left size: " + this.schemas[0].getTupleSize()); //$NON-NLS-1$
      TraceLog.S("schema right size: " + this.schemas[1].getTupleSize()); //$NON-NLS-1$
    }

    // Register node to operator manager which informs memory manager for
    // allocation rights.
    register();

    // Assert proper memory limits.
    if (opManager.getMemoryCapacity() < minMemory)
    {
      // Only the shortfall is requested; if the operator manager still grants less than the
      // minimum, the join fails rather than running with no page on a side.
      long memoryToGet = minMemory - opManager.getMemoryCapacity();
      if (TraceLog.S.wouldTrace())
      {
        TraceLog.S("Outer side has a max of 0 page," + "while the minimal number of pages is 1, asking for " //$NON-NLS-1$ //$NON-NLS-2$
            + "1 more page(" + MemoryUtil.memorySizeToString(memoryToGet)); //$NON-NLS-1$
      }

      this.opManager.increaseMemoryCapacity(memoryToGet);
    }

    if (opManager.getMemoryCapacity() < minMemory)
    {
      long maxMemCapacity = opManager.getMemoryCapacity();
      unregister();
      throw ExecutorExceptionHelper.insufficientMemory("Join", maxMemCapacity, //$NON-NLS-1$
          minMemory);
    }

    long innerMemory = this.schemas[1].getMemorySize(1);

    // The outer side gets what remains after two buffers and one inner page, so the inner side
    // always keeps room for at least one page.
    int maxOuterPages = this.schemas[0]
        .getNumberOfRealPages(opManager.getMemoryCapacity()
            - MemoryUtil.bufferMemorySizeToBufferNb(2L) - innerMemory);

    // Initialize file managers.
    this.fileManagers = new BufferFileManager[2];
    this.fileManagers[0] = new BufferFileManagerImpl(opManager, // $JL-EXC$
        maxOuterPages, this.schemas[0]);

    if (TraceLog.S.wouldTrace())
    {
      TraceLog.S("memory: " + MemoryUtil.memorySizeToString(opManager.getMemoryCapacity())); //$NON-NLS-1$
      TraceLog.S("memory for 1 inner: " + MemoryUtil.memorySizeToString(innerMemory)); //$NON-NLS-1$
      TraceLog.S("number of maximum outer pages: " + maxOuterPages); //$NON-NLS-1$
      TraceLog.S("Loading Outer tuples, manager has a max of " + this.fileManagers[0].getMaxPages()); //$NON-NLS-1$
    }

    // inner will be created later.

    this.bufferFiles = new BufferFile[2];

    this.tuplesPerPage = BufferManagerParameters.getInstance().getBufferSize();

    resourcesFreed = false;

  }

  /**
   * Loads the next outer page from disk.
   * 
   * @throws LeSelectException
   *           Cannot allocate the system resources
   */

  private void loadOuterTuplesFromDisk() throws LeSelectException
  {
    bufferFiles[0].load();

    if (this.preservedOuter)
    {
      // Outer marks are per batch, so they are reset whenever a new batch replaces the buffer.
      Arrays.fill(this.outerMarks, false);
    }

    this.cOuterPage++;
    // Each load consumes one phase; with 3 phases, after the third load cOuterPage is 3 and no
    // outer tuples remain.
    moreOuterTuples = cOuterPage < nbOuterPhases;
    if (TraceLog.S.wouldTrace())
    {
      TraceLog.S("Current outer step is " + cOuterPage + " of a total " + nbOuterPhases + " steps, loaded " + bufferFiles[0].size()); //$NON-NLS-1$ //$NON-NLS-2$
    }

  }

  private void loadAndStoreOuterTuples() throws LeSelectException
  {
    this.bufferFiles[0] = this.fileManagers[0].createBufferFile(1);

    // The first outer tuple has already been fetched.
    do
    {
      // When the pages are full, still ask for memory to nicely degrade the
      // query plan. If more pages weren't granted, save in disk and clear.
      if (bufferFiles[0].overflow() && !fileManagers[0].incrementPages(bufferFiles[0])
          && !acquireNewPages(0))
      {
        bufferFiles[0].save();
        bufferFiles[0].clear();
        this.nbOuterPhases++;
      }

      bufferFiles[0].write(this.inputVariables, this.offsets[0], this.lengths[0]);
    } while (inputNodes[0].next());

    // A partial last page is saved as one more phase, so nbOuterPhases counts every batch on disk;
    // the first is loaded at once and cOuterPage becomes 1.
    if (this.bufferFiles[0].isOnDisk())
    {
      if (this.bufferFiles[0].size() > 0)
      {
        this.bufferFiles[0].save();
        this.bufferFiles[0].clear();
        this.nbOuterPhases++;
      }
      this.bufferFiles[0].close();
      this.bufferFiles[0].openRead();

      // Load the first page
      this.bufferFiles[0].load();
      this.cOuterPage++;
      if (TraceLog.S.wouldTrace())
      {
        TraceLog.S("Outer buffer file is on disk, loaded first " + this.bufferFiles[0].size() + " tuples." + "We'll have " + this.nbOuterPhases + " outer phases"); //$NON-NLS-1$ //$NON-NLS-2$
      }
      this.moreOuterTuples = true;
    }
    else
    {
      if (TraceLog.S.wouldTrace())
      {
        TraceLog.S("Outer buffer file is in memory with " + this.bufferFiles[0].size() + " tuples."); //$NON-NLS-1$ //$NON-NLS-2$
      }
      // The memory is enough, the buffer file is in memory normal fetch.
      this.moreOuterTuples = false;
    }
    if (this.preservedOuter)
    {
      this.outerMarks = new boolean[this.bufferFiles[0].size()];
    }
  }

  private void loadOuterTuplesInMemory() throws LeSelectException
  {
    if (this.bufferFiles[0] == null)
    {
      // This is the first time the outer tuples are loaded; the first outer
      // tuple has already been fetched.
      this.bufferFiles[0] = this.fileManagers[0].createBufferFile(1);

      do
      {
        // When the pages are full, still ask for memory to nicely degrade the
        // query plan.
        if (bufferFiles[0].overflow() && !fileManagers[0].incrementPages(bufferFiles[0])
            && !acquireNewPages(0))
        {
          // Part of the outer tuples have been loaded and we don't have
          // memory for the rest. Keep the current input tuple for the next load.
          this.lastOuterTuple = new ValueHolder[this.inputVariables.length];

          for (int i = 0; i < this.lastOuterTuple.length; i++)
          {
            this.lastOuterTuple[i] = ValueHolder.createValueHolder(this.inputVariables[i]
                .getType());
            this.lastOuterTuple[i].setFrom(this.inputVariables[i]);
          }
          if (this.preservedOuter)
          {
            this.outerMarks = new boolean[this.bufferFiles[0].size()];
          }
          this.moreOuterTuples = true;
          if (TraceLog.S.wouldTrace())
          {
            TraceLog.S("Part of Outer buffer file is in memory with " + this.bufferFiles[0].size() //$NON-NLS-1$
                + " tuples."); //$NON-NLS-1$
          }
          return;
        }

        bufferFiles[0].write(this.inputVariables, this.offsets[0], this.lengths[0]);
      } while (inputNodes[0].next());

      if (TraceLog.S.wouldTrace())
      {
        TraceLog.S("Outer buffer file is in memory with " + this.bufferFiles[0].size() + " tuples."); //$NON-NLS-1$ //$NON-NLS-2$
      }

      this.moreOuterTuples = false;

      if (this.preservedOuter)
      {
        this.outerMarks = new boolean[this.bufferFiles[0].size()];
      }
    }
    else
    {
      // Start with the outer tuple kept at the last overflow, then load as
      // many tuples as possible.
      this.bufferFiles[0].clear();
      // The kept tuple starts the next batch, and the buffer is not grown further, so every later
      // batch fits within the pages of the first.
      this.bufferFiles[0].write(this.lastOuterTuple, this.offsets[0], this.lengths[0]);
      while (inputNodes[0].next())
      {
        if (bufferFiles[0].overflow())
        {

          if (TraceLog.S.wouldTrace())
          {
            TraceLog.S("Loaded part of outer buffer file with " + this.bufferFiles[0].size() //$NON-NLS-1$
                + " tuples."); //$NON-NLS-1$
          }
          if (this.preservedOuter)
          {
            Arrays.fill(this.outerMarks, false);
          }
          // The last fetched tuple is outside of the buffer, save it and
          // move on
          for (int i = 0; i < this.lastOuterTuple.length; i++)
          {
            this.lastOuterTuple[i].setFrom(this.inputVariables[i]);
          }
          return;
        }
        bufferFiles[0].write(this.inputVariables, this.offsets[0], this.lengths[0]);
      }

      if (this.preservedOuter)
      {
        Arrays.fill(this.outerMarks, false);
      }
      this.moreOuterTuples = false;

      if (TraceLog.S.wouldTrace())
      {
        TraceLog.S("Loaded last part of outer buffer file with " + this.bufferFiles[0].size() //$NON-NLS-1$
            + " tuples."); //$NON-NLS-1$
      }

    }

  }

  /**
   * Loads all the inner tuples in the inner buffer file and creates the inner marks if needed.
   * 
   * @throws LeSelectException
   *           Cannot allocate the system resources
   */
  private void loadInnerTuples() throws LeSelectException
  {
    // How much memory is left. Create the inner buffer with it.
    long memoryOuter = this.schemas[0].getMemorySize(this.fileManagers[0].getUsedPagesCount());
    // Whatever memory the outer pages left is given to the inner side, with at least one page even
    // when the subtraction comes out at zero or below.
    long memoryInner = opManager.getMemoryCapacity() - 2L - memoryOuter;

    int nbRealInner = this.schemas[1].getNumberOfRealPages(memoryInner);

    if (nbRealInner < 1)
    {
      // At least one inner page is used.
      nbRealInner = 1;
    }

    this.fileManagers[1] = new BufferFileManagerImpl(opManager, nbRealInner, this.schemas[1]); // $JL-EXC$

    this.bufferFiles[1] = this.fileManagers[1].createBufferFile(1);

    if (TraceLog.S.wouldTrace())
    {
      TraceLog.S("Creating inner buffer file with " + 1 + " page, the manager has a maximum of " + nbRealInner + " pages"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    // The first inner tuple has already been fetched.
    do
    {
      // When the pages are full, still ask for memory to nicely degrade the
      // query plan. If more pages weren't granted, save in disk and clear.
      if (bufferFiles[1].overflow() && !fileManagers[1].incrementPages(bufferFiles[1])
          && !acquireNewPages(1))
      {
        bufferFiles[1].save();
        bufferFiles[1].clear();
      }

      bufferFiles[1].write(this.inputVariables, this.offsets[1], this.lengths[1]);
    } while (inputNodes[1].next());

    // Check if there is anything to save.
    if (bufferFiles[1].savedSize() > 0 && bufferFiles[1].size() > 0)
    {
      bufferFiles[1].save();
      bufferFiles[1].clear();
    }

    // Close the buffer file. Only read from now on.
    bufferFiles[1].close();

    int nbInnerTuples = bufferFiles[1].size() + bufferFiles[1].savedSize();
    if (TraceLog.S.wouldTrace())
    {
      TraceLog.S("Inner buffer file has " + nbInnerTuples + " tuples, number of saved pages: " //$NON-NLS-1$ //$NON-NLS-2$
          + bufferFiles[1].savedPagesCount() + ", " //$NON-NLS-1$
          + "number of used pages: " + bufferFiles[1].getUsedPagesCount() //$NON-NLS-1$
          + ", isOnDisk=" + bufferFiles[1].isOnDisk()); //$NON-NLS-1$
    }

    // The inner marks are only needed when there are outer tuples.
    if (state != STATE_NO_OUTER_TUPLES && preservedInner)
    {

      // Create the bit array that is used to see what inner tuples should
      // be delivered on the outer join. One line of integers is one line in the
      // mark file.
      int integersPerLine = -1;
      int defaultTupleSize = BufferManagerParameters.getInstance().getDefaultTupleSize();
      // Each line of marks uses the default tuple size of the buffer, four bytes per integer, so
      // fewer than 4 bytes would give no integers per line.
      if (defaultTupleSize < 4)
      {
        throw ExecutorExceptionHelper.invalidExecutorParameter(
            "AVG_SIZE_OF_BUFFER_ROW", defaultTupleSize, 4, true); //$NON-NLS-1$
      }
      integersPerLine = defaultTupleSize / 4;

      this.innerMarksLine = new IntHolder[integersPerLine];

      for (int i = 0; i < this.innerMarksLine.length; i++)
      {
        // type 1 creates an integer holder
        this.innerMarksLine[i] = (IntHolder) ValueHolder.createValueHolder(WrapperTypes.INTEGER);
      }

      // This buffer file is for the current step.
      this.innerMarksBufferFile1 = this.opManager.createBufferFile(1);
      this.innerMarksBufferFile1.openCreate(this.innerMarksLine, 0, this.innerMarksLine.length);

      // Create all the lines of marks in one go.
      for (int cNbInner = 0; cNbInner <= nbInnerTuples / (BITS_PER_INT * integersPerLine); cNbInner++)
      {
        if (this.innerMarksBufferFile1.overflow())
        {
          this.innerMarksBufferFile1.save();
          this.innerMarksBufferFile1.clear();
        }
        this.innerMarksBufferFile1.write(this.innerMarksLine, 0, this.innerMarksLine.length);
      }

      if (this.innerMarksBufferFile1.isOnDisk())
      {
        // Flush the last part.
        if (this.innerMarksBufferFile1.size() > 0)
        {
          this.innerMarksBufferFile1.save();
          this.innerMarksBufferFile1.clear();
        }
      }

      this.innerMarksBufferFile1.close();

      // Create the second inner mark file
      this.innerMarksBufferFile2 = this.opManager.createBufferFile(1);
      this.innerMarksBufferFile2.openCreate(this.innerMarksLine, 0, this.innerMarksLine.length);
      TraceLog
          .S(new StringBuilder().append("Inner marks: we have ").append(integersPerLine) //$NON-NLS-1$
              .append(" integers per").append(" tuple, having a total ") //$NON-NLS-1$ //$NON-NLS-2$
              .append(tuplesPerPage * integersPerLine * BITS_PER_INT)
              .append(" of tuples marked per page.").toString()); //$NON-NLS-1$

      TraceLog.S("The marking is done in memory: " + !this.innerMarksBufferFile1.isOnDisk() //$NON-NLS-1$
          + ", the size of inner marks is " //$NON-NLS-1$
          + (this.innerMarksBufferFile1.size() + this.innerMarksBufferFile1.savedSize()) + "(" //$NON-NLS-1$
          + this.innerMarksBufferFile1.savedPagesCount() + " pages on disk)"); //$NON-NLS-1$

    } // End building inner marks
  }

  /**
   * Prepares the system for iterating on the inner side.
   */
  private void prepareFirstCartesianProduct() throws LeSelectException
  {
    // We have a group of outer tuples, but the inner tuples buffer is not
    // available. Load also the inner tuples
    // and compute marks (if necessary).
    loadInnerTuples();
    // Both sides start from the first tuple; the inner is advanced once here because the first
    // outer wrap does not move it.
    bufferFiles[0].rewind();
    bufferFiles[1].openRead();

    if (bufferFiles[1].isOnDisk())
    {
      bufferFiles[1].load();
    }
    else
    {
      // Everything is in memory
      bufferFiles[1].rewind();
    }
    this.nlState = NL_FIRST;

    // First tuple of the inner loop
    bufferFiles[1].forward();
    bufferFiles[1].current(inputVariables, offsets[1], lengths[1]);

    if (preservedInner)
    {
      if (this.innerMarksBufferFile1.isOnDisk())
      {
        this.innerMarksBufferFile1.openRead();
        this.innerMarksBufferFile1.load();
      }
      else
      {
        this.innerMarksBufferFile1.rewind();
      }
      this.innerMarksBufferFile1.read(this.innerMarksLine, 0, this.innerMarksLine.length);
    }
  }

  private void prepareCartesianProduct() throws LeSelectException
  {
    // Load more outer tuples, from disk or from the input node.
    if (storeOuter)
    {
      loadOuterTuplesFromDisk();
    }
    else
    {
      loadOuterTuplesInMemory();
    }
    bufferFiles[0].rewind();

    bufferFiles[1].reopen();
    if (bufferFiles[1].isOnDisk())
    {
      bufferFiles[1].load();
    }
    else
    {
      bufferFiles[1].rewind();
    }

    // The inner page counter restarts with each outer batch, since the whole inner side is scanned
    // again.
    this.cInnerPage = 0;
    this.nlState = NL_FIRST;

    // First tuple of the inner loop
    bufferFiles[1].forward();

    // Set result tuple
    bufferFiles[1].current(inputVariables, offsets[1], lengths[1]);

    if (preservedInner)
    {
      // The file written in the previous step becomes the one read in this step, and the old read
      // file is reused for writing.
      BufferFile temp = this.innerMarksBufferFile1;
      this.innerMarksBufferFile1 = this.innerMarksBufferFile2;
      this.innerMarksBufferFile2 = temp;

      if (this.innerMarksBufferFile1.isOnDisk())
      {
        // Read the saved pages from disk and start loading.
        this.innerMarksBufferFile1.openRead();
        this.innerMarksBufferFile1.load();
      }
      else
      {
        this.innerMarksBufferFile1.rewind();
      }

      // The decision depends on the file now being read; if it spilled to disk, the write file
      // must be reopened for creation instead of merely cleared.
      if (this.innerMarksBufferFile1.isOnDisk())
      {
        // It means that the file will be pushed on the disk to store the
        // marks. The file must be opened then.
        this.innerMarksBufferFile2.openCreate(this.innerMarksLine, 0, this.innerMarksLine.length);
      }
      else
      {
        this.innerMarksBufferFile2.clear();
      }

      // Now load the bits
      this.innerMarksBufferFile1.read(this.innerMarksLine, 0, this.innerMarksLine.length);

    }
    this.state = STATE_NESTED_LOOP;
  }

  /**
   * @throws LeSelectException
   */
  private void prepareForInnerPreserved() throws LeSelectException
  {
    // The marks written during the last step hold the final marks.
    this.innerMarksBufferFile1 = this.innerMarksBufferFile2; // Reuse it.
    this.innerMarksBufferFile2 = null;

    if (this.innerMarksBufferFile1.isOnDisk())
    {
      this.innerMarksBufferFile1.openRead();
      this.innerMarksBufferFile1.load();
    }
    else
    {
      this.innerMarksBufferFile1.rewind();
    }

    this.bufferFiles[1].reopen();

    if (this.bufferFiles[1].isOnDisk())
    {
      this.bufferFiles[1].load();
    }
    else
    {
      this.bufferFiles[1].rewind();
    }

    this.cInnerPage = 0;
  }

  /**
   * The cartesian product is complicated because of the marking. May produce tuples that should be marked.
   * 
   * @throws LeSelectException
   *           Cannot allocate the system resources
   * 
   * @return true if a joined tuple was produced, false if it reached the end.
   */
  private boolean nextCartesianProduct() throws LeSelectException
  {
    boolean changeInner = false;
    boolean isConditionSatisfied;
    do
    {
      if (queryContext.isCanceling())
      {
        throw QueryEngineExceptionHelper.queryCanceled();
      }
      // The outer side is the inner loop of the iteration: all buffered outer tuples are scanned
      // for each inner tuple, and wrapping around the outer buffer advances the inner side by one.
      if (!bufferFiles[0].forward())
      {
        // End of the outer tuples: restart them and move to the next inner tuple
        bufferFiles[0].rewind();
        bufferFiles[0].forward();
        this.nlState = NL_FIRST;
      }
      else
      {
        this.nlState = NL_NEXT;
      }

      if (this.nlState == NL_FIRST)
      {
        // Forward until cartesian product is finished on inner side
        if (!bufferFiles[1].forward())
        {
          // at the end of the current buffer; try to load the next page from disk if any
          if (queryContext.isCanceling())
          {
            throw QueryEngineExceptionHelper.queryCanceled();
          }
          if (bufferFiles[1].isOnDisk() && bufferFiles[1].load())
          {
            // successfully loaded the next page
            this.cInnerPage++;
            bufferFiles[1].forward();
          }
          else
          {
            // reached the end of the current step and there are no more pages on the disk
            // end the step, perform the post cartesian product actions
            postCartesianProduct();
            return false;
          }
        }
        changeInner = true;

        bufferFiles[1].current(inputVariables, offsets[1], lengths[1]);
      }
      else
      {
        // Same inner tuple as before
        changeInner = false;
      }

      // Set result tuple
      bufferFiles[0].current(inputVariables, offsets[0], lengths[0]);

      // Check predicate by computing.
      isConditionSatisfied = isConditionSatisfied();
      // Every pair is passed for marking, not only matching ones, so the line of marks advances
      // with each new inner tuple.
      if (preservedInner)
      {
        markCurrentInner(isConditionSatisfied, changeInner);
      }
    } while (!isConditionSatisfied);

    // the tuple is "marked" only if the condition is met.
    if (preservedOuter)
    {
      // Only matched outer tuples are marked, so the outer-with-nulls state returns the rest.
      markCurrentOuter();

    }

    return true;
  }

  /**
   * @throws LeSelectException
   */
  private boolean isConditionSatisfied() throws LeSelectException
  {
    if (this.eTree == null)
      return true;

    eTree.compute();

    return joinPredicateHolder.value;
  }

  private void postCartesianProduct() throws LeSelectException
  {
    if (preservedInner)
    {
      // The last line is written here because markCurrentInner only writes a line when the next
      // one starts.
      if (this.innerMarksBufferFile2.overflow())
      {
        this.innerMarksBufferFile2.save();
        this.innerMarksBufferFile2.clear();
      }

      // Write the last line of marks.
      this.innerMarksBufferFile2.write(this.innerMarksLine, 0, this.innerMarksLine.length);

      if (this.innerMarksBufferFile1.isOnDisk())
      {
        // The marks are on disk: flush them.
        if (this.innerMarksBufferFile2.size() > 0)
        {
          this.innerMarksBufferFile2.save(); // Write to disk structure of
                                             // marks.
          this.innerMarksBufferFile2.clear(); // Clear the rest of memory (not
                                              // saved on disk).
        }
        this.innerMarksBufferFile1.close();
        this.innerMarksBufferFile2.close();
      }
      // The marks read in this step are discarded.
      this.innerMarksBufferFile1.clear();
    }
  }

  /**
   * Marks the outer row which is currently joined, as an inner row satisfied the predicate with it.
   * 
   * @throws LeSelectException
   *           Cannot allocate the system resources
   */
  private void markCurrentOuter() throws LeSelectException
  {
    this.outerMarks[this.bufferFiles[0].tell()] = true;
  }

  /**
   * Marks the current inner position. When the current inner tuple starts a new line of marks, the
   * current line is written and the next line is read.
   * 
   * @param mark
   *          If the current position should be set to match.
   * @param changeInner
   *          If the current inner changed.
   * @throws LeSelectException
   *           Cannot allocate the system resources
   */
  private void markCurrentInner(boolean mark, boolean changeInner) throws LeSelectException
  {
    // Compute inner index on all tuples
    int innerPosition = this.cInnerPage * tuplesPerPage * this.bufferFiles[1].getUsedPagesCount()
        + this.bufferFiles[1].tell();

    // Move to a new line of marks, but not on the first tuple.
    if (changeInner && innerPosition != 0 && innerPosition % (this.innerMarksLine.length * BITS_PER_INT) == 0)
    {
      // There is a new line. If there is no place to store the current, save
      // to disk.
      if (this.innerMarksBufferFile2.overflow())
      {
        this.innerMarksBufferFile2.save();
        this.innerMarksBufferFile2.clear(); // Clear the rest of memory (not
                                            // saved on disk).
      }
      this.innerMarksBufferFile2.write(this.innerMarksLine, 0, this.innerMarksLine.length);

      // Marks of earlier outer batches are read from file 1 and the updated line is written to
      // file 2, so each step accumulates matches over all outer batches seen so far.
      if (!this.innerMarksBufferFile1.forward())
      {
        // There is no other mark line. Load other pages.
        this.innerMarksBufferFile1.load();
        this.innerMarksBufferFile1.forward();
      }

      // Load the marks of the previous steps
      this.innerMarksBufferFile1.current(this.innerMarksLine, 0, this.innerMarksLine.length);
    }

    if (!mark)
    {
      // Nothing to mark.
      return;
    }

    // Bit layout example: with 8 integers per line a line holds 256 marks; innerPosition 300 gives
    // cLine 1, indexOfInteger (300-256)/32 = 1, indexInInteger 32-(300%32+1) = 19, so the most
    // significant bit of each integer is the first tuple.
    int cLine = (innerPosition / (BITS_PER_INT * this.innerMarksLine.length));
    int indexOfInteger = (innerPosition - (cLine * (BITS_PER_INT * this.innerMarksLine.length))) / BITS_PER_INT;
    int indexInInteger = BITS_PER_INT - ((innerPosition % BITS_PER_INT) + 1);
    // Set the bit of the current inner tuple
    this.innerMarksLine[indexOfInteger].value |= (1 << indexInInteger);
  }

  /**
   * Verifies if the mark is set to the inner position. The inner position is extrapolated using all pages that are loaded.
   * 
   * @return If the Inner position is marked or not.
   * @throws LeSelectException
   *           Cannot allocate the system resources
   */
  private boolean isMarked(int innerPosition) throws LeSelectException
  {
    // A new line of marks is fetched whenever the position crosses a line boundary, including
    // position 0, so the mark file must be positioned before its first line when this state
    // starts.
    if (innerPosition % (this.innerMarksLine.length * BITS_PER_INT) == 0)
    {
      // Mark is at a new line. Do forward, loading the next page if needed.
      if (!this.innerMarksBufferFile1.forward())
      {
        this.innerMarksBufferFile1.load();
        this.innerMarksBufferFile1.forward();
      }

      this.innerMarksBufferFile1.current(this.innerMarksLine, 0, this.innerMarksLine.length);
    }
    // Same mapping as markCurrentInner, so a bit written there is read back here: position 300
    // with 256 marks per line is integer 1, bit 19 of line 1.
    int cLine = (innerPosition / (BITS_PER_INT * this.innerMarksLine.length));
    int indexOfInteger = (innerPosition - (cLine * (BITS_PER_INT * this.innerMarksLine.length))) / BITS_PER_INT;
    int indexInInteger = BITS_PER_INT - ((innerPosition % BITS_PER_INT) + 1);

    return (this.innerMarksLine[indexOfInteger].value & (1 << indexInInteger)) != 0;
  }

  /** {@inheritDoc} */
  protected boolean doesConsumeMemory()
  {
    return true;
  }

  /** {@inheritDoc} */
  public long getMinMemory() throws LeSelectException
  {
    // At least one page for the left-right
    long minMemory = MemoryUtil.bufferNbToBufferMemorySize(2);
    // Add schemas
    long minLeftPages;
    minLeftPages = this.schemas[1].getMemorySize(1);

    minMemory += minLeftPages;

    long minRightPages;
    minRightPages = this.schemas[0].getMemorySize(1);

    minMemory += minRightPages;
    return minMemory;
  }

  /*
   * Acquire new pages. This is an optimization : it gives more system memory for this query execution plan in order to make it faster.
   */
  private boolean acquireNewPages(int side) throws LeSelectException
  {
    if (super.acquireNewPages(fileManagers[side]))
    {
      fileManagers[side].incrementPages(bufferFiles[side]);
      return true;
    }
    else
    {
      return false;
    }
  }

  /** Put to null one side (left is 0, right is 1) */
  protected void setNullSide(int side)
  {
    for (int i = offsets[side]; i < offsets[side] + lengths[side]; i++)
    {
      inputVariables[i].isNull = true;
    }
  }

  /**
   * Free the system resources used by this class. The class should not be used after this class is run.
   */
  private void freeResources()
  {
    // Guards against freeing twice, since closing after the end of a fetch calls this again.
    if (resourcesFreed)
    {
      return;
    }
    try
    {
      if (this.fileManagers != null)
      {
        if (TraceLog.S.wouldTrace())
        {
          TraceLog.S("Closing ..."); //$NON-NLS-1$
        }

        if (this.bufferFiles[0] != null)
        {
          this.bufferFiles[0].freeResources();
          fileManagers[0].free(bufferFiles[0]);
          this.bufferFiles[0] = null;
        }

        if (this.bufferFiles[1] != null)
        {
          this.bufferFiles[1].freeResources();
          fileManagers[1].free(bufferFiles[1]);
          this.bufferFiles[1] = null;
        }

        if (this.innerMarksBufferFile1 != null)
        {
          this.innerMarksBufferFile1.freeResources();
          this.innerMarksBufferFile1 = null;
        }

        if (this.innerMarksBufferFile2 != null)
        {
          this.innerMarksBufferFile2.freeResources();
          this.innerMarksBufferFile2 = null;
        }

        if (fileManagers[0] != null)
        {
          this.fileManagers[0].freeAllPages();
          this.fileManagers[0] = null;
        }
        if (fileManagers[1] != null)
        {
          this.fileManagers[1].freeAllPages();
          this.fileManagers[1] = null;
        }
      }
    }
    catch (Exception e)
    {
      TraceLog.Warning(e, "Freeing resources", e); //$NON-NLS-1$
    }

    // Unregistering returns the memory allowance of this node to the operator manager.
    unregister();

    // Invalidate the state of the class.
    this.bufferFiles = null;
    this.fileManagers = null;
    this.innerMarksBufferFile1 = null;
    this.innerMarksBufferFile2 = null;
    this.outerMarks = null;
    resourcesFreed = true;
  }

  private void reset()
  {
    bufferFiles = null;
    fileManagers = null;
    innerMarksBufferFile1 = null;
    innerMarksBufferFile2 = null;
    outerMarks = null;

    resourcesFreed = true;

    tryToAcquireNewPages = true;

    state = -1;
    nlState = -1;
    tuplesPerPage = 0;
    moreOuterTuples = true;
    cInnerPage = 0;
    cOuterPage = 0;
    nbOuterPhases = 0;

    outerMarks = null;
    innerMarksLine = null;
    lastOuterTuple = null;

    innerStoreHasTuples = false;

  }

  /**
   * {@inheritDoc}
   */
  protected void closeInternal()
  {
    // Closing sets the end state before the inputs are closed, so a later fetch cannot restart
    // processing with freed buffers.
    state = STATE_END;

    inputNodes[0].close();
    inputNodes[1].close();

    freeResources();

    reset();
  }

  /**
   * {@inheritDoc}
   */
  protected void cancelInternal()
  {
    inputNodes[0].cancel();
    inputNodes[1].cancel();
  }

  /** {@inheritDoc} */
  protected void toIndentedString(StringBuffer outBuffer, int indentation, boolean doIndent,
      boolean displayId)
  {
    if (preservedOuter)
    {
      if (preservedInner)
      {
        toIndentedString(outBuffer, indentation, doIndent, "fullouterjoin", displayId); //$NON-NLS-1$
      }
      else
      {
        toIndentedString(outBuffer, indentation, doIndent, "leftouterjoin", displayId); //$NON-NLS-1$
      }
    }
    else
    {
      if (preservedInner)
      {
        toIndentedString(outBuffer, indentation, doIndent, "rightouterjoin", displayId); //$NON-NLS-1$
      }
      else
      {
        if (eTree != null)
        {
          toIndentedString(outBuffer, indentation, doIndent, "nestedloopjoin", displayId); //$NON-NLS-1$
        }
        else
        {
          toIndentedString(outBuffer, indentation, doIndent, "cartesianproduct", displayId); //$NON-NLS-1$
        }
      }
    }
  }

  protected void toIndentedString(StringBuffer outBuffer, int indentation, boolean doIndent,
      String name, boolean displayId)
  {
    int newIndentation = indentation + 2;
    StringBuffer indentStr = new StringBuffer();
    String commaStr;

    if (doIndent)
    {
      indentStr.append("\n"); //$NON-NLS-1$
      for (int indexSpaces = newIndentation; indexSpaces > 0; --indexSpaces)
      {
        indentStr.append(" "); //$NON-NLS-1$
      }
    }

    if (doIndent)
    {
      commaStr = "," + indentStr.toString(); //$NON-NLS-1$
    }
    else
    {
      commaStr = ", "; //$NON-NLS-1$
    }

    outBuffer.append(getOptreeName(name, displayId));
    outBuffer.append("("); //$NON-NLS-1$
    outBuffer.append(indentStr);

    inputNodes[0].toIndentedString(outBuffer, newIndentation, doIndent, displayId);
    outBuffer.append(commaStr);

    inputNodes[1].toIndentedString(outBuffer, newIndentation, doIndent, displayId);
    outBuffer.append(commaStr);

    if (eTree != null)
    {
      outBuffer.append(eTree.toString(getVariableNames(lengths)));
    }
    else
    {
      outBuffer.append("void"); //$NON-NLS-1$
    }
    outBuffer.append(commaStr);
    outBuffer.append(storeOuter);
    appendColumnsToRetain(outBuffer, commaStr);
    outBuffer.append(")"); //$NON-NLS-1$
  }

  /**
   * {@inheritDoc}
   */
  public int toDotString(StringBuffer sb, int nodeCount)
  {
    if (preservedOuter)
    {
      if (preservedInner)
      {
        return toDotString(sb, nodeCount, "FullOuterJoin"); //$NON-NLS-1$
      }
      else
      {
        return toDotString(sb, nodeCount, "LeftOuterJoin"); //$NON-NLS-1$
      }
    }
    else
    {
      if (preservedInner)
      {
        return toDotString(sb, nodeCount, "RightOuterJoin"); //$NON-NLS-1$
      }
      else
      {
        if (eTree != null)
        {
          return toDotString(sb, nodeCount, "NestedLoopJoin"); //$NON-NLS-1$
        }
        else
        {
          return toDotString(sb, nodeCount, "CartesianProduct"); //$NON-NLS-1$
        }
      }
    }
  }

  private int toDotString(StringBuffer sb, int nodeCount, String name)
  {
    sb.append(nodeCount).append("  [label=\"" + name + "\\n"); //$NON-NLS-1$ //$NON-NLS-2$
    StringBuffer aux = new StringBuffer();
    if (eTree != null)
    {
      aux.append(eTree.toString(getVariableNames(lengths)));
    }
    else
    {
      aux.append("void"); //$NON-NLS-1$
    }
    String saux = new String(aux);
    // The predicate text is cut into lines of 30 characters for the graph label; a 65 character
    // predicate gives lines of 30, 30 and 5.
    for (int i = 0; i < (saux.length() / 30 + 1); i++)
    {
      int n1 = saux.length();
      int n2 = (i + 1) * 30;
      int n = (n1 < n2) ? n1 : n2;
      sb.append(saux.substring(30 * i, n) + "\\n"); //$NON-NLS-1$
    }
    sb.append("\", shape=diamond, color=darkturquoise, style=filled, ") //$NON-NLS-1$
        .append("peripheries=2, distortion=0.4, fontcolor=white, ") //$NON-NLS-1$
        .append("fontname=Arial];\n"); //$NON-NLS-1$
    // The left subtree is numbered from nodeCount+1 and the right starts where the left finished,
    // so the returned count follows both subtrees.
    int afterLeft = inputNodes[0].toDotString(sb, nodeCount + 1);
    sb.append(nodeCount).append(" -> ").append(nodeCount + 1).append(";\n"); //$NON-NLS-1$ //$NON-NLS-2$
    int afterRight = inputNodes[1].toDotString(sb, afterLeft);
    sb.append(nodeCount).append(" -> ").append(afterLeft).append(";\n"); //$NON-NLS-1$ //$NON-NLS-2$
    return afterRight;
  }

  /** Used for tracing purposes */
  private String getCurrentState()
  {
    switch (this.state)
    {
    case STATE_LOAD_OUTER_DONE:
      return "LOAD_OUTER_DONE"; //$NON-NLS-1$
    case STATE_NO_OUTER_TUPLES:
      return "INIT"; //$NON-NLS-1$
    case STATE_PRODUCING_INNER_WITH_NULLS:
      return "INNER_WITH_NULLS"; //$NON-NLS-1$
    case STATE_PRODUCING_OUTER_WITH_NULLS:
      return "OUTER_WITH_NULLS"; //$NON-NLS-1$
    case STATE_NESTED_LOOP:
      return "NESTED_LOOP"; //$NON-NLS-1$
    case STATE_END:
      return "END"; //$NON-NLS-1$
    }
    return "UNKNOWN"; //$NON-NLS-1$
  }

  // Debug helper: traces the first lines of inner marks.
  void printInnerMarks() throws LeSelectException
  {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < 10; i++)
    {
      this.innerMarksBufferFile1.forward();
      this.innerMarksBufferFile1.current(this.innerMarksLine, 0, this.innerMarksLine.length);
      for (int j = 0; j < this.innerMarksLine.length; j++)
      {
        String bin = Integer.toBinaryString(this.innerMarksLine[j].value);
        // append zeros
        while (bin.length() < BITS_PER_INT)
          bin = "0" + bin; //$NON-NLS-1$

        sb.append(bin + " "); //$NON-NLS-1$
      }
      TraceLog.S(i + ". " + sb.toString()); //$NON-NLS-1$
      sb.delete(0, sb.length());
    }
    this.innerMarksBufferFile1.rewind();
  }

  /** {@inheritDoc} */
  public int getNodeType()
  {
    return NodeType.NESTED_LOOP_JOIN;
  }

}
