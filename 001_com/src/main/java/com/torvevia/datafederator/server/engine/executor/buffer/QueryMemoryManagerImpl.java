package com.torvevia.datafederator.server.engine.executor.buffer;

import com.torvevia.datafederator.server.engine.QueryCursor;
import com.torvevia.datafederator.server.engine.executor.ExecutableMemoryConsumerNode;
import com.torvevia.datafederator.server.engine.executor.MemoryManager;
import com.torvevia.datafederator.server.engine.executor.OperatorMemoryManager;
import com.torvevia.datafederator.server.engine.executor.QueryMemoryManager;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.sap.tracelog.TraceLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a query's memory among its operators. Each operator gets an equal static share, and
 * dynamic memory is requested from the global manager when needed.
 */
public class QueryMemoryManagerImpl implements QueryMemoryManager {

    // Global Memory Manager
    private MemoryManager<QueryCursor, QueryMemoryManager> memoryManager;
    
    // Manager parameters
    private BufferManagerParameters parameters;

    // Fix memory allocated to the query
    private long staticMemory;
    
    // Static memory share by each operator
    private long staticMemoryPerOperator;
    
    // Dynamic memory that has been allocated by the Global memory manager
    private long dynamicMemory;
    
    // Query concerned
    // May differ from the query executed by the operators is the query is a 
    // sub-query which is executed as an operator.
    private QueryCursor query;
    
    // List of operator registered
    private List<OperatorMemoryManagerImpl> registeredOperators;
    
    public QueryMemoryManagerImpl(GlobalMemoryManagerImpl manager, QueryCursor query, long memInit) throws LeSelectException{
        memoryManager = manager;        
        this.query = query;
        parameters = BufferManagerParameters.getInstance(); 
        // Integer division gives each of at most MOP operators the same share. For example, 1000
        // bytes with MOP 3 gives 333 each, and 1 byte is never handed out.
        staticMemoryPerOperator = memInit/(long)parameters.getMOP();
        staticMemory = memInit;
        registeredOperators = new ArrayList<OperatorMemoryManagerImpl>();
        dynamicMemory = 0;
		if (TraceLog.S.wouldTrace()) {
			TraceLog.S("QMM created with "
					+ MemoryUtil.memorySizeToLongString(staticMemory) +
					" of static memory");
		}
    }    

    /**
     * @see com.torvevia.datafederator.server.engine.executor.QueryMemoryManager#register(com.torvevia.datafederator.server.engine.executor.ExecutableMemoryConsumerNode)
     */
    public synchronized OperatorMemoryManager register(ExecutableMemoryConsumerNode op) throws LeSelectException{
        int currentOperators = registeredOperators.size();
        // Caps the number of operators at MOP, so the static shares never add up to more than
        // staticMemory.
        if(currentOperators >= parameters.getMOP())
            throw BufferManagerExceptionHelper.cannotRegisterOperator(parameters.getMOP(), currentOperators);
        // Compares by identity; an operator can hold only one manager.
        if(this.getOperatorMemoryManager(op) != null)
        	throw BufferManagerExceptionHelper.operatorAlreadyRegistered();
        OperatorMemoryManagerImpl opMM = new OperatorMemoryManagerImpl(this, op, staticMemoryPerOperator);
        registeredOperators.add(opMM);

		if (TraceLog.S.wouldTrace()) {
			TraceLog.S("operator registered");
			TraceLog.S("QMM total memory: Used " + MemoryUtil.memorySizeToLongString(getUsedMemory()) + " from "
        			+ MemoryUtil.memorySizeToLongString(getMemoryCapacity()));
        }
		
		// Inform the query context that memory starts being consumed
		// (for statistic purpose)
		op.getExecutionContext().startMemoryConsuming();
        		
        // Counted after the add, so the peak includes this operator.
        query.getQueryContext().getQueryInfo().updateMaxConcurrentMemOperator(registeredOperators.size());
        updateMemoryUsageStatistics(opMM);
        return opMM;
    }

    
    /**
     * Returns the OperatorMemoryManager binded to the operator
     * @param op operator concerned
     * @return OperatorMemoryManagerImpl managing operator
     */
    protected synchronized OperatorMemoryManagerImpl getOperatorMemoryManager(ExecutableMemoryConsumerNode op){
        for(OperatorMemoryManagerImpl opManager : registeredOperators)
            if(opManager.getMemoryConsumer() == op)
                return opManager;
        
        return null;
    }

    /**
     * @see com.torvevia.datafederator.server.engine.executor.MemoryManager#getRegisteredMemoryHolder(ExecutableMemoryConsumerNode)
     */
    public synchronized OperatorMemoryManager getRegisteredMemoryHolder(ExecutableMemoryConsumerNode op) {
        return getOperatorMemoryManager(op);
    }
    
    /**
     * @see com.torvevia.datafederator.server.engine.executor.MemoryManager#getRegisteredMemoryHolders()
     */    
    public synchronized List<OperatorMemoryManager> getRegisteredMemoryHolders() {
        // Returns a copy, so callers can go through it while operators register or unregister.
        List<OperatorMemoryManager> result = new ArrayList<OperatorMemoryManager>(registeredOperators.size());
        result.addAll(registeredOperators);
        return result;
    }

    /**
     * @see com.torvevia.datafederator.server.engine.executor.MemoryManager#isRegistered(MemoryHolder)
     */
    public synchronized boolean isRegistered(OperatorMemoryManager manager) {
        return registeredOperators.contains(manager);
    }

    /**
     * @see com.torvevia.datafederator.server.engine.executor.MemoryManager#requestMemory(long, MemoryHolder)
     */
    public synchronized long requestMemory(long memory, OperatorMemoryManager holder) throws LeSelectException{
        if(isRegistered(holder)){
            long memGot = 0;
            double maxPart = parameters.getMaxOperatorPart();
            
            // No operator may hold more than maxPart of the global capacity. For example, capacity
            // 1000 and part 0.25 give a cap of 250; an operator holding 200 may ask for 50 more at
            // most.
            long maxMemoryToGive = (long)((double)memoryManager.getMemoryCapacity() * maxPart);          
            long maxMemToAsk = maxMemoryToGive-holder.getMemoryCapacity();
                        
            if(maxMemToAsk > 0){                
                long memToAsk;
                if(memory > maxMemToAsk)
                    memToAsk = maxMemToAsk;
                else
                    memToAsk = memory;
                    
                // Memory is taken from the global manager on each request and added to this
                // query's dynamic memory before the operator's.
                memGot = this.increaseMemoryCapacity(memToAsk);
            }
            
            // Getting nothing marks the operator as one that must use disk from now on; the flag
            // is never cleared.
            if(memGot == 0) {
                ((OperatorMemoryManagerImpl)holder).hasIO = true;
                updateIoStatistics((OperatorMemoryManagerImpl)holder);
            }
            updateMemoryUsageStatistics(holder);
            return memGot;
        } else {
            throw BufferManagerExceptionHelper.operatorNotRegistered();
        }
    }
     
    /**
     * @see com.torvevia.datafederator.server.engine.executor.MemoryManager#releaseMemory(MemoryHolder)
     */
    public synchronized void releaseMemory(OperatorMemoryManager manager) {
        releaseMemory(((OperatorMemoryManagerImpl)manager).getDynamicMemory(), manager);
    }

    /**
     * @see com.torvevia.datafederator.server.engine.executor.MemoryManager#releaseMemory(long, MemoryHolder)
     */    
    public synchronized void releaseMemory(long memToFree, OperatorMemoryManager manager) {
        // An unknown holder is only logged and nothing is freed, so this method never throws.
        if(!isRegistered(manager)){
            TraceLog.Error(BufferManagerExceptionHelper.operatorNotRegistered());
            return;
        }
        
        this.decreaseMemoryCapacity(memToFree);       
    }

    /**
     * @see com.torvevia.datafederator.server.engine.executor.MemoryManager#unregister(MemoryHolder)
     */    
    public synchronized boolean unregister(OperatorMemoryManager manager) {
        if(!isRegistered(manager)){
        	TraceLog.Error(BufferManagerExceptionHelper.operatorNotRegistered());
            return false;
        }
        
        OperatorMemoryManagerImpl opManager = (OperatorMemoryManagerImpl)manager;
        // Dynamic memory still held goes back to the global manager before removal, so it is not
        // lost.
        if(opManager.getDynamicMemory() != 0){
        	TraceLog.Warning("Operator has not freed is memory before unregistering");
            releaseMemory(manager);
        }
        registeredOperators.remove(opManager);
        
		if (TraceLog.S.wouldTrace()) {
			TraceLog.S("operator unregistered");
			TraceLog.S("QMM total memory: Used " + MemoryUtil.memorySizeToLongString(getUsedMemory()) + " from "
        			+ MemoryUtil.memorySizeToLongString(getMemoryCapacity()));
		}
		opManager.getMemoryConsumer().getExecutionContext().stopMemoryConsuming();
        return true;
        
    }

    /**
     * @see com.torvevia.datafederator.server.engine.executor.MemoryManager#getMemoryConsumer()
     */
    public QueryCursor getMemoryConsumer() {
        return query;
    }
 
       
    /**
     * For monitoring purpose only : Update different stats concerning
     * memory.
     * @param opManager memory concerned
     */
    private void updateMemoryUsageStatistics(OperatorMemoryManager opManager){
        ExecutableMemoryConsumerNode op = opManager.getMemoryConsumer();
        op.getExecutionContext().setMaxMemoryUsage(opManager.getMemoryCapacity());
        query.getQueryContext().getQueryInfo().updateMaxMemoryUsage(getDynamicMemory()+getStaticMemory());      
    }
    
    private void updateIoStatistics(OperatorMemoryManagerImpl opManager){
        ExecutableMemoryConsumerNode op = opManager.getMemoryConsumer();
        op.getExecutionContext().setNoMoreMemoryTimestamp();
        int ioOp = 0;
    	  // Counts every registered operator that ever had a request refused, not only the current
    	  // one.
    	  for(OperatorMemoryManagerImpl anOpManager : registeredOperators) {
            if(anOpManager.hasIO){
        		ioOp++;
            }
         }
        query.getQueryContext().getQueryInfo().updateMaxConcurrentIOOperator(ioOp);
    }
    
    /**
     * Returns the total memory of allocated to this manager
     * @return total memory (in byte)
     */
    public synchronized long getMemoryCapacity(){
        return getStaticMemory() + getDynamicMemory();
    }
    
    /**
     * Returns the amount of memory currently allocated and not used
     * @return free memory (in byte)
     */    
    public synchronized long getFreeMemory() {
        return 0;
    }
    
    /**
     * Return the amount of memory currently used by memory requester
     * @return used memory (in byte)
     */
    public synchronized long getUsedMemory() {
        return getUsedStaticMemory() + getUsedDynamicMemory();
    }
    
    /**
     * Returns the current used dynamic memory
     * @return used dynamic memory (in byte)
     */
    protected synchronized long getUsedDynamicMemory() {
        return dynamicMemory;
    }
    
    /**
     * Returns the current used static memory
     * @return used static memory (in byte)
     */
    protected synchronized long getUsedStaticMemory() {
        // Counts the static share of every registered operator, even when it is not fully used.
        return staticMemoryPerOperator*registeredOperators.size();
    }
    
    /**
     * Returns the current free dynamic memory
     * @return free dynamic memory (in byte)
     */
    protected synchronized long getFreeDynamicMemory() {
        return 0;
    }
    
    /**
     * Returns the current free static memory
     * @return free static memory (in byte)
     */
    protected synchronized long getFreeStaticMemory() {
        return staticMemory - getUsedStaticMemory();
    }
    
    /**
     * Returns the memory allocated with the memory consuming application start
     * @return static memory (in byte)
     */
    protected synchronized long getStaticMemory() {
        return staticMemory;
    }
    
    
    /**
     * Return the total amount of memory allocated by the manager
     * @return dynamic memory (in byte)
     */
    protected synchronized long getDynamicMemory() {
        return getFreeDynamicMemory() + getUsedDynamicMemory();
    }

    /**
     * @see com.torvevia.datafederator.server.engine.executor.MemoryPart#decreaseMemoryCapacity(long)
     */
    public synchronized void decreaseMemoryCapacity(long mem) {
    	boolean debug = TraceLog.S.wouldTrace();
    	if (debug)
    		TraceLog.S("QMM called to release " +
    				MemoryUtil.memorySizeToLongString(mem)
    				);	
        
        long memToFree;
        // Clamps to the dynamic memory held, as the operator manager does; static memory stays
        // with the query.
        if(mem < dynamicMemory)
            memToFree = mem;
        else
            memToFree = dynamicMemory;
        
        memoryManager.releaseMemory(memToFree, this);
        dynamicMemory -= memToFree;
    	if (debug) {
    		TraceLog.S("QMM released " +
    				MemoryUtil.memorySizeToLongString(memToFree) +
    				" of dynamic memory to GMM");
    		if(mem>memToFree)
    			TraceLog.S("QMM kept " +
    					MemoryUtil.memorySizeToLongString(mem-memToFree) +
    					" as static memory");
    		TraceLog.S("QMM total memory: Used " +
    				MemoryUtil.memorySizeToLongString(getUsedMemory()) +
    				" from "+MemoryUtil.memorySizeToLongString(getMemoryCapacity()));
    	}
    }

    /**
     * @see com.torvevia.datafederator.server.engine.executor.MemoryPart#increaseMemoryCapacity(long)
     */
    public synchronized long increaseMemoryCapacity(long mem) throws LeSelectException {
    	boolean debug = TraceLog.S.wouldTrace();
    	if (debug)
    		TraceLog.S("QMM called to get " +
    				MemoryUtil.memorySizeToLongString(mem)+
            " from GMM"
    				);
        
        long memGot = memoryManager.requestMemory(mem, this);
        dynamicMemory += memGot;
    	if (debug) {
    		TraceLog.S("QMM obtained " +
    				MemoryUtil.memorySizeToLongString(memGot) +
        		" from GMM");
    		TraceLog.S("QMM total memory: Used " +
    				MemoryUtil.memorySizeToLongString(getUsedMemory()) +
    				" from "+MemoryUtil.memorySizeToLongString(getMemoryCapacity()));	
    	}
        
        return memGot;
    }
    
}
