package com.torvevia.datafederator.server.communication.ebus.managers.threadpolicymanager;

import com.torvevia.datafederator.server.communication.ebus.managers.chunkmanager.ManagedDataChunk;
import com.torvevia.datafederator.server.managers.LSManagerException;

/**
 * Interface to be implemented by managed execution Executor classes
 */
interface Executor {

   /**
    * Execute command on query specified by qm
    * 
    * @param qm
    *            the query manager controlling the execution of the statement
    */
   void execute(QueryMaster qm);

   /**
    * Close the managed statement specified by qm
    * 
    * @param qm
    *            the query manager controlling the execution of the statement
    */
   void close(QueryMaster qm);

   /**
    * Get the result of the managed statement specified by qm
    * 
    * @param qm
    *            the query manager controlling the execution of the statement
    * @return the data chunk resulting from executing the specified query
    */
   ManagedDataChunk getDataChunk(QueryMaster qm) throws LSManagerException;
}
