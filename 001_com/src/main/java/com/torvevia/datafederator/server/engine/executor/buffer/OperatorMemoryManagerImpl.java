package com.torvevia.datafederator.server.engine.executor.buffer;

import com.torvevia.datafederator.server.engine.executor.ExecutableMemoryConsumerNode;
import com.torvevia.datafederator.server.engine.executor.MemoryManager;
import com.torvevia.datafederator.server.engine.executor.OperatorMemoryManager;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.sap.tracelog.TraceLog;

/**
 * Implementation of the OperatorMemoryManager interface
 * An Operator Memory Manager receive some memory from a Query Memory Manager.
 * The Query Memory Manager is abstracted by an interface so we do not have 
 * to bind one to the other.
 *
 */
public class OperatorMemoryManagerImpl extends DefaultBufferManager implements OperatorMemoryManager {

    // Query Memory Manager
    private MemoryManager<ExecutableMemoryConsumerNode, OperatorMemoryManager> qMM;

    // Memory consumer managed by this Operator Memory Manager
    private ExecutableMemoryConsumerNode operator;

    // Fix memory of this manager. This memory how been received 
    // when this operator manager was bind to a Query Memory Manager
    private long staticMemory;

    // Dynamic memory that this operator has allocated
    private long dynamicMemory;
    
    // true if the operator has requested more memory than what currently 
    // allocated to him.
    // This information is used for performance statistics purpose only
    protected boolean hasIO;
    
    /**
     * Constructor for OperatorMemoryManager. 
     * Requires a Query Memory Manager, and a Memory Consumer Operator.
     * An initial amount of memory has to be given.
     * @param qMM Query Memory Manager
     * @param op Memory consumer operator
     * @param initMemory Initial amount of memory
     * @throws LeSelectException
     */
    public OperatorMemoryManagerImpl(QueryMemoryManagerImpl qMM, ExecutableMemoryConsumerNode op, long initMemory) throws LeSelectException {
    	super(op.getQueryContext());
        operator = op;
        staticMemory = initMemory;
        // Adding 0 keeps the field at its default of 0; no dynamic memory is held at creation.
        dynamicMemory += 0;  

        this.qMM = qMM;
        hasIO = false;
        
		if (TraceLog.S.wouldTrace()) {
			TraceLog.S("OMM created with "
					+ MemoryUtil.memorySizeToLongString(staticMemory) +
					" of static memory");
		}
        
    }

    /**
     * @see com.torvevia.datafederator.server.engine.executor.OperatorMemoryManager#getMemoryCapacity()
     */
    public long getMemoryCapacity() {
        // Capacity is the fixed share from registration plus whatever was granted on request
        // later.
        return dynamicMemory + staticMemory;
    }
    
    /**
     * Returns the current static memory.
     * @return memory (in byte)
     */
    public long getStaticMemory() {
    	return staticMemory;
    }
    
    /**
     * Returns the current dynamic memory.
     * @return memory (in byte)
     */    
    public long getDynamicMemory() {
    	return dynamicMemory;
    }

    /**
     * @see com.torvevia.datafederator.server.engine.executor.OperatorMemoryManager#getMemoryConsumer()
     */
    public ExecutableMemoryConsumerNode getMemoryConsumer() {
        return operator;
    }

    /** 
     * @see com.torvevia.datafederator.server.engine.executor.OperatorMemoryManager#decreaseMemoryCapacity(long)
     */
    public synchronized void decreaseMemoryCapacity(long mem) {
    	boolean debug = TraceLog.S.wouldTrace();
    	if (debug)
    		TraceLog.S("OMM called to release " +
    				MemoryUtil.memorySizeToLongString(mem)
    				);	
        
        long memToFree;
        // Clamps the request. For example, asking to free 50 with 30 dynamic frees 30 and keeps
        // the other 20 as static.
        if(mem < dynamicMemory)
            memToFree = mem;
        else
            memToFree = dynamicMemory;
        
        // The query manager is told first and then the counter goes down, so both change within
        // one synchronized call.
        qMM.releaseMemory(memToFree, this);
        dynamicMemory -= memToFree;
    	if (debug) {
    		TraceLog.S("OMM released " +
    				MemoryUtil.memorySizeToLongString(memToFree) +
    				" of dynamic memory to QMM");
    		if(mem>memToFree)
    			TraceLog.S("OMM kept " +
    					MemoryUtil.memorySizeToLongString(mem-memToFree) +
    					" as static memory");
    		TraceLog.S("OMM total memory capacity: " +
    				MemoryUtil.memorySizeToLongString(getMemoryCapacity())
    				);
    	}
    }

    /**
     * @see com.torvevia.datafederator.server.engine.executor.OperatorMemoryManager#increaseMemoryCapacity(long)
     */
    public synchronized long increaseMemoryCapacity(long mem) throws LeSelectException {
    	boolean debug = TraceLog.S.wouldTrace();
    	if (debug)
    		TraceLog.S("OMM called to get " +
    				MemoryUtil.memorySizeToLongString(mem)+
            " from QMM"
    				);
        
        // The query manager may grant less than requested, or nothing; only the amount granted is
        // added.
        long memGot = qMM.requestMemory(mem, this);
        dynamicMemory += memGot;
    	if (debug) {
    		TraceLog.S("OMM obtained " +
    				MemoryUtil.memorySizeToLongString(memGot) +
        		" from QMM");
    		TraceLog.S("OMM total memory capacity: " +
    				MemoryUtil.memorySizeToLongString(getMemoryCapacity())
    				);	
    	}
        
        return memGot;
    }
}
