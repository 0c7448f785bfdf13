package com.torvevia.datafederator.server.engine.executor;

import com.torvevia.datafederator.server.engine.QueryEngineExceptionHelper;
import com.torvevia.datafederator.server.engine.QueryPlan;
import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.engine.executor.buffer.BufferManagerExceptionHelper;
import com.torvevia.datafederator.server.engine.executor.holders.ValueHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

import java.io.IOException;

/**
 * This operator is used to scan a result set that has already been cached.
 */

public class MultiAccessCacheNodeReference extends ExecutableNode {
    protected final static int STATE_INIT = -1;

    protected final static int STATE_NEXT = 0;

    protected final static int STATE_END = 1;

    /** Operator state. */
    protected int state = STATE_INIT;

    /** Identifier of the cache operator that we reference. */
    private int cacheId;

    /** Reference on the cache operator that we reference. */
    private MultiAccessCache cache = null;

    /** Output buffer file. */
    private RandomAccessBufferFile bufferFile;

    /** Output variables. According to elements types of the multi set. */
    private ValueHolder outputVariables[];

    /** Column types of the multi set. */
    private int[] inputTypes;

    /** Column sizes of the multi set. */
    private int[] inputSizes;

    /** Column scales of the multi set. */
    private int[] inputScales;

    /** Node reference cursor on the cache buffer file. */
    TupleAddress ta = null;

    /** Cache buffer file. */
    private RandomAccessBufferFile cachedBufferFile;

    /** Position in the file to the next record to read (if not whole in memory). */
    long currentPosition;

    /**
     * Constructor of a multiple access cache referencer.
     * 
     * @param id Plan piece identifier
     * @param plan Plan piece (should be a cache operator).
     * @param columnsToRetain Columns to remain in the tuple flow
     * @exception LeSelectException DataFederator server exception
     */
    public MultiAccessCacheNodeReference(int id, QueryPlan plan, int[] columnsToRetain,
            ServerQueryContext queryContext) throws LeSelectException {
        super(id, queryContext);
        MultiAccessCache cachePlan = (MultiAccessCache) plan;
        this.cacheId = cachePlan.getCacheId();
        setInputNodes(new Node[0]);

        // Resolve columns informations.
        this.outputVariables = new ValueHolder[cachePlan.getOutputColumns()];
        this.inputVariables = new ValueHolder[cachePlan.getOutputColumns()];

        this.inputTypes = new int[cachePlan.getOutputColumns()];
        this.inputSizes = new int[cachePlan.getOutputColumns()];
        this.inputScales = new int[cachePlan.getOutputColumns()];

        for (int i = 0; i < cachePlan.getOutputColumns(); i++) {
            this.inputTypes[i] = cachePlan.getOutputType(i);
            this.inputSizes[i] = cachePlan.getOutputSize(i);
            this.inputScales[i] = cachePlan.getOutputScale(i);
            this.inputVariables[i] = ValueHolder.createValueHolder(this.inputTypes[i]);
            this.outputVariables[i] = ValueHolder.createValueHolder(this.inputTypes[i]);
        }

        this.outputSizes = super.retainColumns(this.inputSizes, columnsToRetain);
        this.outputScales = super.retainColumns(this.inputScales, columnsToRetain);
        super.setOutputVariables(this.outputVariables, columnsToRetain);

        this.state = STATE_INIT;
    }

    /**
     * Constructor from explicit column descriptions.
     * 
     * @param id Plan piece identifier
     * @param cacheId Cache identifier
     * @param inputTypes Pipe output column types
     * @param inputSizes Pipe output column sizes
     * @param inputScales Pipe output column scales
     * @param columnsToRetain Columns to remain in the tuple flow
     * @exception LeSelectException DataFederator server exception
     */
    public MultiAccessCacheNodeReference(int id, int cacheId, int[] inputTypes, int[] inputSizes,
            int[] inputScales, int[] columnsToRetain, ServerQueryContext queryContext)
            throws LeSelectException {
        super(id, queryContext);
        this.cacheId = cacheId;
        this.inputSizes = inputSizes;
        this.inputTypes = inputTypes;
        this.inputScales = inputScales;

        // Resolve columns informations.
        this.outputVariables = new ValueHolder[inputTypes.length];
        this.inputVariables = new ValueHolder[inputTypes.length];

        for (int i = 0; i < inputTypes.length; i++) {
            this.inputVariables[i] = ValueHolder.createValueHolder(inputTypes[i]);
            this.outputVariables[i] = ValueHolder.createValueHolder(inputTypes[i]);
        }

        this.outputSizes = super.retainColumns(inputSizes, columnsToRetain);
        this.outputScales = super.retainColumns(inputScales, columnsToRetain);
        super.setOutputVariables(this.outputVariables, columnsToRetain);

        this.state = STATE_INIT;

        super.setInputNodes(new Node[0]);
    }

    /**
     * Iteration method.
     * 
     * @exception LeSelectException DataFederator server exception
     * @return true if there is a new tuple, false if not
     */
    public boolean nextInternal() throws LeSelectException {
        if (getQueryContext().isCanceling())
            throw QueryEngineExceptionHelper.queryCanceled();

        switch (this.state) {
            case STATE_INIT:
                // The first tuple is read in the same call, so the caller never sees a false
                // return before any data has been tried.
                init();
                this.state = STATE_NEXT;
                // fall through to read the first tuple

            case STATE_NEXT:
                // When no tuple is left, the reference is released once and the state moves to
                // STATE_END. Later calls return false without touching the cache again.
                if (!getNextTuple()) {
                    close();
                    this.state = STATE_END;
                } else {
                    return true;
                }

            case STATE_END:
                // Already terminated
                break;
        }
        return false;
    }

    /**
     * Initializes the cache referencer operator.
     * 
     * @exception LeSelectException DataFederator server exception
     */
    private void init() throws LeSelectException {
        if (this.cache == null) {
            // The cache is looked up and registered only once per reset. clear() sets it back to
            // null, which forces a new lookup on the next run.
            this.cache = queryContext.getPlanCursor().getMultipleCacheNode(this.cacheId);
            this.cache.open(this);
            this.bufferFile = (RandomAccessBufferFile) this.cache.register(this);
            this.cachedBufferFile = this.cache.getOriginalBufferFile();
            try {
                // With no backing random access file the cache is held only in memory, so reading
                // starts at position 0.
                if (this.cachedBufferFile.getRAF() == null) {
                    currentPosition = 0;
                } else {
                    // The position is captured at registration, and getNextTuple later resumes
                    // loading the shared file from it. This lets several references keep their own
                    // cursor on the same cached file.
                    this.currentPosition = this.cachedBufferFile.getRAF().getFilePointer();
                }
            } catch (IOException e) {
                throw BufferManagerExceptionHelper.cannotGetFilePointer(e);
            }
        }
    }

    /**
     * Gets the next tuple from the cache. When the output buffer is exhausted, the next block of
     * the cache is copied into it.
     * 
     * @throws LeSelectException
     * @return if there is a new tuple or not
     */
    private boolean getNextTuple() throws LeSelectException {
        boolean atLeastOneWrite = false;
        // Tuples are first served from this reference's own output buffer. The shared cache file
        // is only touched when that buffer is exhausted.
        if (!this.bufferFile.read(this.outputVariables, 0, this.outputVariables.length)) {
            this.bufferFile.clear();
            // An in-memory cache has no further blocks to load, so an empty buffer here means the
            // end of the data.
            if (this.cachedBufferFile.getRAF() == null)
                return false;
            this.cachedBufferFile.load(currentPosition);
            try {
                // The file pointer is saved right after loading because another reference may move
                // the shared file before this one loads again.
                this.currentPosition = this.cachedBufferFile.getRAF().getFilePointer();
            } catch (IOException e) {
                throw BufferManagerExceptionHelper.cannotGetFilePointer(e);
            }
            this.cachedBufferFile.rewind();
            this.ta = readNextTuple(this.cachedBufferFile, this.ta);
            // The buffer is filled until it overflows or the cache runs out. The overflow check
            // after each write stops the loop before the next tuple is read, so that tuple is not
            // lost.
            while ((ta != null) && !this.bufferFile.overflow()) {
                this.bufferFile.write(this.ta);
                atLeastOneWrite = true;
                if (this.bufferFile.overflow())
                    break;
                ta = readNextTuple(this.cachedBufferFile, ta);
            }
            // End of data is reported only when nothing was copied. If some tuples were written,
            // they are returned first and the next refill finds the end.
            if ((ta == null) && !atLeastOneWrite) //empty cache
                return false;
            this.bufferFile.rewind();
            // The recursion reads from the refilled buffer. It goes at most one level deep when a
            // write happened, because the buffer then holds at least one tuple.
            return getNextTuple();
        }
        return true;
    }

    /**
     * Cancel all following tasks.
     */
    public void cancelInternal() {
        if (cache != null) {
            cache.cancel(this);
        }
    }

    /**
     * Releases the reference on the cache.
     */
    public void closeInternal() {
        if (this.cache != null) {
            this.cache.close(this);
        }
    }

    /**
     * Clear operator state.
     */
    protected void clear() {
        this.state = STATE_INIT;
        // Setting the cache to null makes init() look up, open and register again on the next
        // iteration.
        this.cache = null;
    }

    /**
     * Resets the operator pointer after the initialization phase.
     * 
     * @exception LeSelectException DataFederator server exception
     */
    public void openInternal() throws LeSelectException {
        // Before the first read only the cache is reopened. After reading has started, the own
        // buffer is reopened and iteration goes on from STATE_NEXT, skipping init().
        if (state == STATE_INIT) {
            if (this.cache != null) {
                this.cache.open(this);
            }
        } else if (this.bufferFile != null) {
            this.bufferFile.reopen();
            this.state = STATE_NEXT;
        }
    }

    /**
     * This node does not consume memory.
     */
    protected boolean doesConsumeMemory() {
        return false;
    }

    protected void toIndentedString(StringBuffer outBuffer, int indentation, boolean doIndent,
            boolean displayId) {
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

        outBuffer.append("ref(");
        outBuffer.append(indentStr).append("cache_" + cacheId);
        appendOpType(outBuffer, commaStr);
        appendColumnsToRetain(outBuffer, commaStr);
        outBuffer.append(")");
    }

    private final void appendOpType(StringBuffer sb, String prefix) {
        sb.append(prefix);
        //output the type, size and scale of each column
        sb.append("{");
        // The output format is one {type,size,scale} group per column. For example, two columns
        // give {{4,10,0}{12,255,0}}.
        for (int i = 0; i < inputTypes.length; i++) {
            sb.append("{").append(inputTypes[i]).append(",").append(inputSizes[i]).append(",").append(
                    inputScales[i]).append("}");
        }
        sb.append("}");
    }

    public int toDotString(StringBuffer sb, int nodeCount) {
        return 0;
    }

    /**
     * This value is the node type code listed in MultiPipeChainFactory among the operators whose
     * every input is a blocking side. This node has no inputs, so it adds no sides there.
     */
    public int getNodeType() {
        return NodeType.MULTIACCESS_CACHE_REFERENCE;
    }

    /**
     * Scans the buffer file and returns a ta reference on the tuple element.
     * 
     * @param bufferFile Cache buffer file.
     * @param ta Tuple address reference on the buffer file.
     * @return Tuple address at the new position.
     * @throws LeSelectException Error
     */
    private TupleAddress readNextTuple(RandomAccessBufferFile bufferFile, TupleAddress ta)
            throws LeSelectException {
        boolean loaded;

        // If cursor cannot move, try reload
        if (!bufferFile.forward()) {
            // The cancel check sits only on the reload path, so a long scan across many blocks can
            // still be interrupted.
            if (queryContext.isCanceling())
                throw QueryEngineExceptionHelper.queryCanceled();

            // A saved size of zero or less means there is nothing left on disk to reload, so the
            // scan ends.
            if (bufferFile.savedSize() <= 0) {
                return null;
            }

            loaded = bufferFile.load();

            if (!loaded) {
                return null;
            }

            // After a successful load, the cursor must still move onto a tuple. Otherwise the
            // loaded block is treated as the end of the data.
            if (!bufferFile.forward()) {
                return null;
            }

            if (bufferFile.underflow()) {
                return null;
            }
        }

        // get the ta reference on the tuple
        return bufferFile.getCurrentTupleAddress(ta);
    }
}
