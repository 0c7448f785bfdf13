package com.torvevia.datafederator.server.engine.executor;

import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.engine.executor.buffer.MemoryUtil;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.sap.tracelog.TraceLog;

/**
 * Query plan that consumes memory.
 * <p>
 * A <code>ExecutableMemoryConsumerNode</code> consumes memory because it
 * maintain a list of values or a list of records between two steps of its
 * execution. It helps the <code>QueryMemoryManager</code> to plan the memory
 * used by a query.
 */

public abstract class ExecutableMemoryConsumerNode extends ExecutableNode
   implements MemoryConsumer {

   /** The (one and only) operator manager */
   protected OperatorMemoryManager opManager;

   /** grow factor value constant **/
   protected static final double GROW_FACTOR = 0.15;

   /**
    * true if you can try to grab more memory on your Memory manager Can become
    * false when you can not grow more (like when all the input records have
    * been loaded into memory)
    */
   protected boolean tryToAcquireNewPages = true;

   /**
    * Relies on the OperatorMemoryManager to obtain more memory pages for the
    * BufferFileManager when needed
    * 
    * @param bfManager
    *           the buffer file manager the new pages will be assigned to
    * @return true if the new pages could be allocated and assigned (false
    *         otherwise)
    */
   protected boolean acquireNewPages(BufferFileManager bfManager)
      throws LeSelectException {
      // a previous attempt got no memory: do not try again
      if (!this.tryToAcquireNewPages) {
         return false;
      }

      final Schema schema = bfManager.getSchema();
      // Asks for 15% more pages than the current maximum: with 100 max pages, 15 pages are
      // requested; with fewer than 7 pages the cast gives 0 and only the extra byte is asked for.
      final int pagestoGet = (int) (bfManager.getMaxPages() * GROW_FACTOR);
      // The extra byte makes the request non-zero even when pagestoGet is 0.
      final long memToGet = schema.getMemorySize(pagestoGet) + 1;

      // obtain more memory from the operator memory manager
      final long memGot = opManager.increaseMemoryCapacity(memToGet);

      if (TraceLog.S.wouldTrace()) {
         TraceLog.S("got more memory: " + MemoryUtil.memorySizeToString(memGot));
      }
      if (memGot > 0) {
         // Memory granted may not cover a whole page; only full pages are added to the buffer.
         final int gotPages = schema.getNumberOfRealPages(memGot);
         if (gotPages > 0) {
            bfManager.setMaxPages(bfManager.getMaxPages() + gotPages);
            return true;
         }
         else {
            // Too little memory availlable. Release it to other operator
            // managers.
            opManager.decreaseMemoryCapacity(memGot);
         }
      }

      // get zero memory, next time do not try
      this.tryToAcquireNewPages = false;
      return false;
   }// acquireNewPages


   /**
    * Releases the unused memory for all the unfilled portion of the pages.
    * 
    * @param bfManager
    *           represent the buffer file manager from which unused pages are to
    *           be released
    */
   protected void releaseUnusedMemoryFromUnfilledPages(
      final BufferFileManager bfManager) {

      final boolean debug = TraceLog.S.wouldTrace();

      if (debug) {
         TraceLog
            .S("Attempt to release the memory corresponding to the unfilled part of buffer pages");
      }

      // Page and tuple sizes are adjusted first so that used-page counts and measured sizes below
      // reflect the actual content.
      bfManager.adjustTupleSizeAndNumberOfPages();

      long memToRelease = 0;

      final Schema schema = bfManager.getSchema();

      final long realUsedMemory = schema.getMeasuredMemorySize();
      // Nothing is released when measured usage is zero or exceeds what the used pages account
      // for.
      if (realUsedMemory > 0) {
         final long allocatedMemory = schema.getMemorySize(bfManager
            .getUsedPagesCount());
         if (allocatedMemory > realUsedMemory) {
            memToRelease = allocatedMemory - realUsedMemory;

            if (debug) {
               TraceLog.S("Memory released from unfilled buffer pages: "
                  + MemoryUtil
                     .memorySizeToLongString(allocatedMemory - realUsedMemory));
            }
         }
      }

      // decrease the operator memory manager capacity
      if (memToRelease > 0) {
         if (debug) {
            TraceLog.S("Releasing memory: "
               + MemoryUtil.memorySizeToLongString(memToRelease));
         }
         opManager.decreaseMemoryCapacity(memToRelease);
      }
   }// releaseUnusedMemoryFromUnfilledPages

   /**
    * Releases the unused pages for the BufferFileManager.
    * 
    * @param bfManager
    *           represent the buffer file manager from which unused pages are to
    *           be released
    */
   protected void releaseUnusedPages(final BufferFileManager bfManager) {

      final boolean debug = TraceLog.S.wouldTrace();

      if (debug) {
         TraceLog
            .S("Attempt to release the memory corresponding to the unused buffer pages");
      }

      bfManager.adjustTupleSizeAndNumberOfPages();

      long memToRelease = 0;

      final Schema schema = bfManager.getSchema();
      final int unusedPages = bfManager.getAvailablePagesCount();
      if (unusedPages > 0) {
         // The maximum is cut to the used pages before the memory is returned, so the buffer
         // cannot grow back into memory it no longer holds.
         bfManager.setMaxPages(bfManager.getUsedPagesCount());
         memToRelease = schema.getMemorySize(unusedPages);
         if (debug) {
            TraceLog.S("Memory released from unused buffer pages: "
               + MemoryUtil.memorySizeToLongString(memToRelease));
         }
      }

      // decrease the operator memory manager capacity
      if (memToRelease > 0) {
         if (debug) {
            TraceLog.S("Releasing memory: "
               + MemoryUtil.memorySizeToLongString(memToRelease));
         }
         opManager.decreaseMemoryCapacity(memToRelease);
      }
   }// releaseUnusedPages

   /**
    * Creates a node with the given input query plan.
    * 
    * @param id
    *           The identifier of the node.
    * @param queryContext
    *           The query context.
    */
   ExecutableMemoryConsumerNode(final int id, final ServerQueryContext queryContext) {
      super(id, queryContext);
   } // contructor

   /*
    * (non-Javadoc)
    * 
    * @see
    * com.torvevia.datafederator.server.engine.executor.ExecutableNode
    * #isMemoryConsumerNode
    */
   public boolean isMemoryConsumerNode() {
      return true;
   }

   /**
    * @see com.torvevia.datafederator.server.engine.executor.ExecutableNode#openInternal
    */
   protected void openInternal() throws LeSelectException {
      // the default implementation open all children
      for (final Node inputNode: getInputNodes()) {
         if (NodeType.isExecutableNode(inputNode)) {
            ((ExecutableNode) inputNode).open();
         }
      }
   }

   /**
    * Returns the minimum memory size needed by the query node
    * 
    * @return the minimum memory size needed by the query node
    */
   public abstract long getMinMemory() throws LeSelectException;

   /**
    * Unregisters from the QueryMemoryManager
    */
   protected void unregister() {
      final QueryMemoryManager queryMM = getQueryCursor().getMemoryManager();
      // release the memory before unregistering
      opManager.decreaseMemoryCapacity(this.opManager.getMemoryCapacity());
      queryMM.unregister(this.opManager);
   }

   /**
    * Registers to the QueryMemoryManager.
    */
   protected void register() throws LeSelectException {
      final QueryMemoryManager queryMM = getQueryCursor().getMemoryManager();
      // opManager stays null until this runs; acquire, release and unregister depend on it.
      opManager = queryMM.register(this);
   }
}
