package com.torvevia.datafederator.server.engine.executor;

import com.torvevia.datafederator.server.engine.QueryEngineExceptionHelper;
import com.torvevia.datafederator.server.engine.QueryPlan;
import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.engine.executor.buffer.BufferFileManagerImpl;
import com.torvevia.datafederator.server.engine.executor.buffer.DefaultBufferManager;
import com.torvevia.datafederator.server.engine.executor.holders.ValueHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.sap.tracelog.TraceLog;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads its input once into a shared buffer file. Every registered reference then gets its own
 * buffer file copied from that buffer. Access to shared state is guarded by mutex.
 */
public class MultiAccessCache extends ExecutableNode implements Cache {

  private Integer cacheId;

  private ExecutableNode input; // the input tree

  private ValueHolder[] outVariables; // the output variables of this node

  private int[] columnsToRetain; // the columns that are retained from the input node

  protected boolean isOpened = false; // tells whether the input node is opened

  protected boolean hasSubmitted = false;

  // tells whether the input node data has been stored in the cached buffer file or not
  protected boolean hasStoredData = false;

  private boolean columnsToRetainWasNull = false;

  /**
   * Both maps are keyed by reference and filled together in register(). unregister() and clear()
   * take entries out of them.
   */
  private Map<MultiAccessCacheNodeReference, RandomAccessBufferFile> bufferFileMap =
      new HashMap<MultiAccessCacheNodeReference, RandomAccessBufferFile>();

  private Map<MultiAccessCacheNodeReference, BufferFileManager> bufferManagerMap =
      new HashMap<MultiAccessCacheNodeReference, BufferFileManager>();

  private RandomAccessBufferFile cachedBufferFile;

  private BufferFileManager cachedBufferFileManager;

  private Schema schema;

  /**
   * the number of pages given to each buffer file manager.
   */
  private int noPages;

  private ValueHolder[] inputVariablesProjected = null; // the retained input variables

  private Object mutex = new Object();

  private MultiAccessCacheNodeReference selfRef;

  private DefaultBufferManager bufferManager;

  /**
   * Constructor
   * 
   * @param factory The plan factory under which the multi-access cache lives, so we can get the
   *          reference from it.
   * @param id The id of this multi-access cache.
   * @param child Input tree
   * @param columnsToRetain Array holding the columns that participate in the select
   * @param cacheId The ID of the input tree (used to get the original reference)
   * @param queryContext the execution context
   * @throws LeSelectException
   */
  public MultiAccessCache(
      QueryPlanFactoryImpl factory,
      int id,
      QueryPlan child,
      int[] columnsToRetain,
      Integer cacheId,
      ServerQueryContext queryContext) throws LeSelectException {
    super(id, queryContext);
    this.cacheId = cacheId;
    this.input = (ExecutableNode) child;
    // null means take all the columns as they are
    this.columnsToRetain = columnsToRetain;
    if (this.columnsToRetain == null) {
      // A null columnsToRetain means identity: column i maps to input column i.
      this.columnsToRetain = new int[input.getOutputColumns()];
      for (int i = 0; i < input.getOutputColumns(); i++) {
        this.columnsToRetain[i] = i;
      }
    }

    setInputVariables(this.input);

    int[] inputTypes = new int[this.columnsToRetain.length];
    int[] inputSizes = new int[this.columnsToRetain.length];
    int[] inputScales = new int[this.columnsToRetain.length];
    for (int i = 0; i < this.columnsToRetain.length; i++) {
      inputTypes[i] = this.input.getOutputType(this.columnsToRetain[i]);
      inputSizes[i] = this.input.getOutputSize(this.columnsToRetain[i]);
      inputScales[i] = this.input.getOutputScale(this.columnsToRetain[i]);
    }

    // Positions in the cached layout. Columns are already projected when written, so the reference
    // sees them as 0..n-1.
    int[] allColumnsToRetains = new int[this.columnsToRetain.length];
    for (int i = 0; i < this.columnsToRetain.length; i++) {
      allColumnsToRetains[i] = i;
    }

    this.inputVariablesProjected = new ValueHolder[this.columnsToRetain.length];
    for (int i = 0; i < this.columnsToRetain.length; i++) {
      this.inputVariablesProjected[i] = this.inputVariables[this.columnsToRetain[i]];
    }

    // Determines the NodeReference used by this multi-access cache
    selfRef =
        (MultiAccessCacheNodeReference) factory.genExecutableMultiAccessReference(
            getCacheId().intValue(),
            inputTypes,
            inputSizes,
            inputScales,
            allColumnsToRetains);

    outVariables = selfRef.getOutputVariables();

    // We have all the columns to be retained in the multi-access cache
    this.outputScales = inputScales;
    this.outputSizes = inputSizes;
    setOutputVariables(outVariables, null);

    isOpened = false;
    hasSubmitted = false;

    schema = new Schema(this.inputVariables, input.getOutputSizes(), this.columnsToRetain, queryContext);
    this.bufferManager = new DefaultBufferManager(queryContext);
  }

  public Integer getCacheId() {
    return cacheId;
  }

  @Override
  public void openInternal() throws LeSelectException {
    selfRef.open();
  }

  @Override
  public void cancelInternal() {
    selfRef.cancel();
  }

  @Override
  public void closeInternal() {
    selfRef.close();
  }

  @Override
  public boolean nextInternal() throws LeSelectException {
    return selfRef.next();
  }

  @Override
  protected boolean doesConsumeMemory() {
    return input.doesConsumeMemory();
  }

  public void open(MultiAccessCacheNodeReference ref) throws LeSelectException {
    synchronized (mutex) {
      // Input is opened at most once, whichever reference opens first. It is opened only while
      // still in INITIAL state.
      if (!isOpened) { // open input node only at first time (only once)
        if (State.INITIAL.equals(input.getState())) {
          input.open();
        }
        isOpened = true;
      }
    }
  }

  public void cancel(MultiAccessCacheNodeReference ref) {
    input.cancel();
  }

  public void close(MultiAccessCacheNodeReference ref) {
  }

  /**
   * Init the multiple access cache saving the input tree data into buffer file. This buffer file
   * will be used by the references of this MultiAccessCache to rebuild their data.
   * 
   * @throws LeSelectException when cache initialization fails
   */
  protected void init() throws LeSelectException {

    // create cached buffer file with one page unit
    noPages = 1;
    TraceLog.S("number of pages: " + noPages);
    cachedBufferFileManager = new BufferFileManagerImpl(this.bufferManager, noPages, schema);
    cachedBufferFile = (RandomAccessBufferFile) cachedBufferFileManager.createBufferFile(1);

    boolean moreTuples = false;
    // An input that is already closed yields an empty cache instead of being read.
    if (!State.CLOSED.equals(input.getState())) {
      moreTuples = input.next();
    }

    while (moreTuples) {
      // Checked before each write, so a full page is written to disk and cleared before the next
      // tuple is added.
      if (cachedBufferFile.overflow()) {
        // save the buffer file to disk
        cachedBufferFile.save();
        cachedBufferFile.clear();
      }
      cachedBufferFile.write(inputVariablesProjected, 0, inputVariablesProjected.length);
      moreTuples = input.next();
    }
    // The last partial page is saved only when earlier pages already spilled. An input that fits
    // in one page stays in memory.
    if (cachedBufferFile.isOnDisk() && !cachedBufferFile.isClean()) {
      cachedBufferFile.save();
      cachedBufferFile.clear();
    }
    cachedBufferFile.close();

    // From this, we know the cached buffer file has data.
    hasStoredData = true;
  }

  public BufferFile register(MultiAccessCacheNodeReference reference) throws LeSelectException {
    synchronized (mutex) {

      // call init for the first reference the cache
      boolean firstInit = false;
      // The first registration fills the cache from the input. Later registrations only rewind the
      // cache with reopen().
      if (cachedBufferFile == null) {
        firstInit = true;
        init();
      }

      // create the reference's buffer file with one page unit
      noPages = 1;
      TraceLog.S("number of pages: " + noPages);
      BufferFileManager newBufferFileManager =
          new BufferFileManagerImpl(this.bufferManager, noPages, schema);
      bufferManagerMap.put(reference, newBufferFileManager);
      RandomAccessBufferFile newBufferFile =
          (RandomAccessBufferFile) newBufferFileManager.createBufferFile(1);
      if (firstInit) {
        cachedBufferFile.openRead();
      } else {
        cachedBufferFile.reopen();
      }

      TupleAddress ta = null;
      ta = readNextTuple(cachedBufferFile, ta);
      // A full page of the reference's file is written to disk and cleared before the next tuple
      // is added.
      while (ta != null) {
        if (newBufferFile.overflow()) {
          newBufferFile.save();
          newBufferFile.clear();
        }
        newBufferFile.write(ta);
        ta = readNextTuple(cachedBufferFile, ta);
      }
      if (newBufferFile.isOnDisk() && !newBufferFile.isClean()) {
        newBufferFile.save();
        newBufferFile.clear();
      }
      newBufferFile.close();
      newBufferFile.openRead();
      bufferFileMap.put(reference, newBufferFile);
      return newBufferFile;
    }
  }

  public void unregister(MultiAccessCacheNodeReference reference) {
    synchronized (mutex) {
      RandomAccessBufferFile bufferFile = bufferFileMap.get(reference);
      BufferFileManager bFileManager = bufferManagerMap.get(reference);
      if (bufferFile != null) {
        try {
          bufferFile.freeResources();
          bFileManager.free(bufferFile);
        } catch (LeSelectException e) {
          TraceLog.Error(e, "error when closing buffer file");

        }
      }
      // Entries are removed even if freeing fails, so clear() always makes progress.
      reference.clear();
      bufferFileMap.remove(reference);
      bufferManagerMap.remove(reference);
    }
  }

  /**
   * Reads a tuple in a buffer file
   * 
   * @param bufferFile source buffer file
   * @param ta the tuple address
   * @return the current tuple address, null if none
   * @throws LeSelectException
   */
  private TupleAddress readNextTuple(RandomAccessBufferFile bufferFile, TupleAddress ta)
      throws LeSelectException {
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
   * Clears remaining structures
   */
  public void clear() {
    // A null map means clear() has already run. This guard makes a repeated call do nothing.
    if (bufferManagerMap == null) {
      return;
    }

    // Here, we call close to ensure everything will be well closed properly
    // and give a chance to the input node of doing something before the close.
    input.close();

    // Takes a fresh iterator on each pass because unregister removes the key. Iterating over a
    // single keySet iterator while removing would fail.
    while (!bufferManagerMap.isEmpty()) {
      MultiAccessCacheNodeReference ref =
          bufferManagerMap.keySet().iterator().next();
      unregister(ref);
    }
    try {
      // it could be possible that the cached buffer file could not have been used
      // (if no registered reference was being executed, the cached buffer file or the references
      // themselves, do not need to exist as they may never have been initiated). For this reason,
      // we have to check if it has been initialized before trying to close its references.
      if (cachedBufferFile != null) {
        cachedBufferFile.freeResources();
        cachedBufferFileManager.free(cachedBufferFile);
      }
    } catch (LeSelectException e) {
      TraceLog.Error(e, "error when closing buffer file");
    }
    reset();
  }

  /**
   * Resets internal structures
   */
  private void reset() {
    cachedBufferFileManager = null;
    cachedBufferFile = null;
    cachedBufferFileManager = null;
    // bufferFileMap is left set, so only bufferManagerMap signals that the cache was cleared.
    bufferManagerMap = null;
  }

  @Override
  protected void toIndentedString(
      StringBuffer outBuffer, int indentation, boolean doIndent, boolean displayId) {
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

    outBuffer.append(getOptreeName("cache_" + cacheId, displayId));
    outBuffer.append("(");
    outBuffer.append(indentStr);
    input.toIndentedString(outBuffer, newIndentation, doIndent, displayId);

    // This flag is never set to true here, so the retained column list is always printed.
    if (!columnsToRetainWasNull) {
      outBuffer.append(commaStr);
      outBuffer.append("{");
      for (int i = 0; i < columnsToRetain.length; i++) {
        if (i > 0) {
          outBuffer.append(", ");
        }
        outBuffer.append("c" + columnsToRetain[i]);
      }
      outBuffer.append("}");
    }
    outBuffer.append(")");
  }

  @Override
  public int toDotString(StringBuffer sb, int nodeCount) {
    return 0;
  }

  @Override
  public int getNodeType() {
    return NodeType.MULTIACCESS_CACHE;
  }

  /**
   * @return the cachedBufferFile
   */
  public RandomAccessBufferFile getOriginalBufferFile() {
    return cachedBufferFile;
  }

}
