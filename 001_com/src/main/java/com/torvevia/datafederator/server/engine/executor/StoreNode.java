package com.torvevia.datafederator.server.engine.executor;

import com.torvevia.datafederator.server.engine.QueryEngineExceptionHelper;
import com.torvevia.datafederator.server.engine.QueryPlan;
import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.engine.executor.buffer.BufferFileManagerImpl;
import com.torvevia.datafederator.server.engine.executor.buffer.DefaultBufferManager;
import com.torvevia.datafederator.server.engine.executor.holders.ValueHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.sap.tracelog.TraceLog;

/**
 * Stores all input tuples in a buffer file and fetches them from the buffer
 * one by one.
 */
public class StoreNode extends ExecutableNode {

    /** The input node of this node. */
    protected ExecutableNode inputNode;

    /** Indicates the node is before its first tuple. */
    protected static final int STATE_INIT = -1;

    /**
     * Indicates the node has computed the first tuple already and now repeatedly tries to compute the next tuple.
     */
    protected static final int STATE_NEXT = 0;

    /**
     * Indicates the node is behind its last tuple, because no more tuples are available.
     */
    protected static final int STATE_END = 1;

    /** The current state of the node from one of the above defined constants. */
    protected int state = STATE_INIT;

    /** The variables used for storing values between the different operations. */
    private ValueHolder[] outputVariables;

    /** Length of the storage tuples */
    private int length;

    /** The query memory manager from the query cursor. Initialized when this plan is opened. */
    protected QueryMemoryManager queryMM;
    
    /** schema for spill file **/
    private Schema schema=null;
    
    /** buffer manager mediates between disk and memory buffer **/
    protected BufferFileManager bufferFileManager;
    
    /** number of pages for the buffer in memory **/
    private int noPages = 0;
    
    /** buffers tuples in memory **/
    protected RandomAccessBufferFile memoryBuffer = null;	
    
    /** flag to indicate if the buffer resources are already released **/
    private boolean freeResources = true;
       
    /** this node can be used fot table spool as well **/
    protected boolean isSynchronized=false;
   
	/**
     * Constructs a new STORE node with specified parameters.
     * 
     * @param zeroBasedNodeNumber
     *            the zero based node number of this node.
     * @param inputNode
     *            the input plan which gets input values from.
     * @param columnsToRetain
     *            field to reduce the number of produced output columns
     * @throws LeSelectException
     *             if an error occurs during the initialization of the node.
     */
    public StoreNode(final int zeroBasedNodeNumber,
            final QueryPlan inputNode, final int[] columnsToRetain, boolean isSynchronized, ServerQueryContext context)
            throws LeSelectException {
        super(zeroBasedNodeNumber, context);
        this.isSynchronized = isSynchronized;
        // The whole input row is buffered regardless of columnsToRetain; the retained columns are
        // applied only to the output.
        this.inputNode = (ExecutableNode) inputNode;
        // creates the same number of holders with the same types 
        // as in the input plan. No reason to check the columnsToRemain as this
        // will only make the StoreNode more complicated if the variables
        // are kept.
        length = this.inputNode.getOutputColumns();
        setInputVariables(this.inputNode);
        if (TraceLog.S.wouldTrace()) TraceLog.S("Input variables of size " + inputVariables.length + " created.");
        this.outputVariables = new ValueHolder[inputVariables.length];
        for (int i = 0; i < inputVariables.length; i++) {
            // Each output holder is created from its input holder, so output types match the input
            // exactly.
            outputVariables[i] = inputVariables[i].createHolder();
        }
        setOutputVariables(outputVariables, columnsToRetain);
        this.state = STATE_INIT;
        // The spill schema covers every input column, with the widths reported by the input node.
        schema = new Schema(outputVariables,0,this.inputNode.getOutputColumns(),this.inputNode.getOutputSizes(),context);
    }

    /**
     * Constructs a new STORE node with specified parameters.
     * 
     * @param zeroBasedNodeNumber
     *            the zero based node number of this node.
     * @throws LeSelectException
     *             if an error occurs during the initialization of the node.
     */
    protected StoreNode(final int zeroBasedNodeNumber,final ServerQueryContext context)
            throws LeSelectException {
        super(zeroBasedNodeNumber, context);

    }

    /**
     * {@inheritDoc}
     * 
     * @see com.torvevia.datafederator.server.engine.executor.ExecutableNode#openInternal()
     */
    @Override
    protected void openInternal() throws LeSelectException {

        queryMM = getQueryCursor().getMemoryManager();
        // A synchronized node defers opening its input until the first next call; otherwise the
        // input is opened right away.
        if (!isSynchronized) {
        	inputNode.open();
        }
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.torvevia.datafederator.server.engine.executor.ExecutableNode#nextInternal()
     */
    @Override
    protected boolean nextInternal() throws LeSelectException {
        // Cancellation is checked once per call, before any buffering or reading takes place.
        if (queryContext.isCanceling()) {
            throw QueryEngineExceptionHelper.queryCanceled();
        }   
    	while (true) {
            switch (state) {
            case STATE_INIT:           	        		     
                if (isSynchronized) {
                	inputNode.open();
                }
                // The first input tuple is fetched before init, so an empty input never creates a
                // buffer at all.
                if (inputNode.next()) {
                	// build the first buffer file
                    init();
                    // The entire input is drained into the buffer before the first tuple is
                    // returned; the first tuple is already in inputVariables and is written first.
                    consumeInputTuples();
                    memoryBuffer.openRead();
                    state = STATE_NEXT;                  
                } else {
                    state = STATE_END;
                }
                break;

            case STATE_NEXT:
                if (getNextTuple()) {
                    return true;
                } else {
                	freeResources();
                    state = STATE_END;
                }
                break;

            case STATE_END:
            	// release resources kept by this node
            	freeResources();
                inputNode.close();
            // END falls through to default on purpose, so that every call after the input is
            // exhausted closes the input again and returns false.
            default:
                return false;
            }
        }
        
    }

    /**
     * Creates the buffer file manager and the initial in-memory buffer.
     * @throws LeSelectException if an error occurs while creating the buffer.
     */    
    protected void init() throws LeSelectException {	
		// calculate initial buffer size
		noPages = 1;
    	// The in-memory buffer is always sized at one page; anything beyond that spills to disk.
    	TraceLog.S("number of pages: " + noPages);
		// create buffer manager
		BufferManager bufferManager = new DefaultBufferManager(queryContext);		
		bufferFileManager = new BufferFileManagerImpl(bufferManager,noPages,schema);
		// create the initial in-memory buffer
		memoryBuffer = (RandomAccessBufferFile) this.bufferFileManager.createBufferFile(1);
		// allocate resources
		freeResources = false;
		// The state is left at INIT; nextInternal sets NEXT only after the buffer has been filled
		// and opened for reading.
		state = STATE_INIT;
    }
    
    /**
     * Frees all buffer file resources and returns them to the buffer manager.
     */
    private void freeResources() {
    	// Because the flag starts out true, freeing before init is a no-op and never touches a
    	// null buffer.
    	if (freeResources) {
    		// multiple calls to freeResources can occur because
    		// freeResources is called both during close and at the end
    		// of the data set.
    		return;
    	}
    	try {
    		// return page resources and file handles to manager 
    		memoryBuffer.freeResources();
    		bufferFileManager.free(memoryBuffer);
    	} catch (LeSelectException e) {
    		// A failure while freeing is only logged, so close and end-of-data cleanup can
    		// continue.
    		TraceLog.Warning(e.getMessage());
    	}
    	freeResources = true;    	
    }
    
	/**
	 * Reads all tuples from input node.
	 * @throws LeSelectException if an error during reading from the InputNode occurs.
	 */
	protected void consumeInputTuples() throws LeSelectException {
		boolean moreTuples = true;
		while (moreTuples) {
			// A full buffer is written to disk and cleared before the next tuple is written, so
			// memory use stays at one page.
			if (memoryBuffer.overflow()) {
				// save and clear buffer
				memoryBuffer.save();
				memoryBuffer.clear();
			}
			// A tuple is written before next is called, because the caller has already loaded the
			// current tuple into inputVariables.
			memoryBuffer.write(inputVariables,0,inputNode.getOutputColumns());
			moreTuples = inputNode.next();
		}
		// A buffer that already spilled to disk and still holds unsaved tuples is saved now, so
		// the disk copy is complete before reading begins.
		if ((memoryBuffer.isOnDisk()) && (!memoryBuffer.isClean())) {
			// it can happen that only part of the last tuple has been
			// written to disk so we make sure to forget about it
			memoryBuffer.save();
			memoryBuffer.clear();
		}
		// switch to read mode
		memoryBuffer.close();		
	}

    /**
     * Reads next tuple from internal BufferFile and stores it in the output variables.
     * @return True if there was a next tuple.
     * @throws LeSelectException if an error during reading from the tuples occurs.	 
     */
    protected boolean getNextTuple() throws LeSelectException { 
    	// When the in-memory page runs out, the next page is loaded from disk and the read is
    	// retried; this recurses once for each page loaded.
    	if (!this.memoryBuffer.read(this.outputVariables,0,length)) {
    		if (this.memoryBuffer.isOnDisk() && (memoryBuffer.load())) {
    			return getNextTuple();
    		} else {
    			return false;
			}
    	} else {
    		return true;
    	}
    }

    /**
     * Resets the node state and drops the buffer references.
     */
    private void reset() {
    	this.state = STATE_INIT;
    	// Dropping these references makes the next open build new buffers from scratch.
    	queryMM = null;
    	bufferFileManager = null;
    	memoryBuffer = null;
    	// Setting this flag to true keeps a later freeResources call from using the nulled buffer
    	// fields.
    	freeResources = true;
    }  

    /**
     * {@inheritDoc}
     * 
     * @see com.torvevia.datafederator.server.engine.executor.ExecutableNode#closeInternal()
     */
    @Override
    protected void closeInternal() {
    	freeResources();
        // The input is closed here even if END already closed it, which happens when a plan is
        // closed after its data is exhausted.
        inputNode.close();
        reset();
    }
    
    /**
     * Cancel execution.
     */
    @Override
    protected void cancelInternal() {
        inputNode.cancel();
    }

    /**
     * Toggle display mode. Displays the LeSelectStore nodes and the children
     * nodes to the user.
     * 
     * @param displayId
     *                if ids are displayed
     */
    @Override
    protected void toIndentedString(StringBuffer outBuffer, int indentation, boolean doIndent, boolean displayId) {    	
    	if (isSynchronized) {    		
    		toIndentedString(outBuffer, indentation,  doIndent, "sync_store", displayId);
    	} else {    		
    		toIndentedString(outBuffer, indentation,  doIndent, "store", displayId);
    	}
    }
    
    /**
     * Prints the optree indented Method is used from subclass
     * 
     * @param indentation
     *                indentation offset
     * @param doIndent
     *                true if plan will be indented
     * @param name
     *                Name of the Store - Node
     * @param displayId
     *                if ids are displayed
     */
    protected void toIndentedString(StringBuffer outBuffer, int indentation, boolean doIndent,
            String name, boolean displayId) {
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

        outBuffer.append(getOptreeName(name, displayId));
        outBuffer.append("(");
        outBuffer.append(indentStr);

        inputNode.toIndentedString(outBuffer, newIndentation, doIndent, displayId);

        appendColumnsToRetain(outBuffer, commaStr);

        outBuffer.append(")");
    }
    
    @Override
    public int toDotString(StringBuffer sb, int nodeCount) {    	
    	return toDotString(sb, nodeCount, "Store");
    }
    
    public int toDotString(StringBuffer sb, int nodeCount, String name) {
    	sb
    		.append(nodeCount + " [label=\"" + name + "\\n");    		
    	appendColumnsToRetain(sb,"");     
    	sb
        	.append("\", shape=box, style=filled, peripheries=2, color=beige, fontcolor=black, fontname=Arial];\n");
    	// The child is numbered from nodeCount+1, and the id it returns is passed on as the next
    	// free id.
    	int afterChild = inputNode.toDotString(sb, nodeCount + 1);
    	sb.append(nodeCount + " -> " + (nodeCount+1)+";\n");
    	return afterChild;
    }
    
	@Override
	protected boolean doesConsumeMemory() {
		// Memory consumption is reported from the input only, not from this node's own buffer.
		return  this.inputNode.doesConsumeMemory();
    }
	
	@Override
	public int getNodeType(){
		return NodeType.STORE;
	}
}
