/*
 * Runs a managed query in precreate mode, filling the chunks of a pool before any is read.
 * execute() runs the statement once, attaches a pool from DataChunkManager to the QueryMaster,
 * then fills free chunks in turn until the data ends or no free chunk is left. getDataChunk()
 * hands filled chunks to the caller, frees the one sent before, and queues a REEXEC command when
 * the pool is full and data remains. The pool object is the shared lock and monitor: the filling
 * thread notifies it after each chunk and the reader waits on it for a configured time. close()
 * closes the statement and then resets the QueryMaster.
 */
package com.torvevia.datafederator.server.communication.ebus.managers.threadpolicymanager;

import com.torvevia.datafederator.common.api.LSResultSet;
import com.torvevia.datafederator.common.password.FakeSAPPassport;
import com.torvevia.datafederator.server.communication.ebus.managers.EBUSManagersInstallParameters;
import com.torvevia.datafederator.server.communication.ebus.managers.chunkmanager.DataChunkManager;
import com.torvevia.datafederator.server.communication.ebus.managers.chunkmanager.DataChunkPool;
import com.torvevia.datafederator.server.communication.ebus.managers.chunkmanager.ManagedDataChunk;
import com.torvevia.datafederator.server.managers.LSManagerException;
import com.sap.tracelog.Context;
import com.sap.tracelog.TraceLog;

import java.sql.SQLException;

/**
 * Execution in Precreate mode.<br> Executes a managed statement filling all
 * chunks of the chunk pool before getting the chunks.
 */
public class PrecreateExecutor implements Executor {

   /**
    * Single shared instance, reachable only through getInstance() because the constructor is
    * private.
    */
   private static final Executor EXECUTOR = new PrecreateExecutor();

   /**
    * Parameter read on every wait in getDataChunk; its int value is the wait time in milliseconds,
    * and a value of 0 makes Object.wait block until notified.
    */
   private static final String MAX_TIME_TO_WAIT_FOR_NEXT_CHUNK = "com.torvevia.datafederator.communication.ebus.managers.max_time_to_wait_for_next_chunk";

   private PrecreateExecutor() {
   }

   /**
    * Get the <code>PrecreateExecutor</code> instance
    * 
    * @return the instance
    */
   public static final Executor getInstance() throws SecurityException {
      // The package access check runs only when a security manager is installed; otherwise the
      // shared instance is returned without any check.
      SecurityManager secMan = System.getSecurityManager();
      if (secMan != null)
         secMan.checkPackageAccess("com.torvevia.datafederator.server.managers.ThreadPolicyManager.Precreate");

      return EXECUTOR;
   }

   /**
    * Execute the statement from the query on specified in <code>qm</code>
    * 
    * @param qm
    *            the query manager controlling the execution
    */
   public void execute(QueryMaster qm) {
      if (TraceLog.S.wouldTrace()) {
         TraceLog.S("[Passport] PrecreateExecutor.execute - Action of SAP Passport is "
               + FakeSAPPassport.actionOfPassport(Context.Info.get()
                     .passport()));
      }

      try {
         LSResultSet rs;
         // First run: the REEXEC command is stored but built not executable, so the scheduler
         // passes over it until setAsExecutable() is called. If executeQuery fails, reserved
         // memory is given back before rethrowing; an SQLException then lands in the outer catch
         // and is stored on qm.
         if (!qm.isInitialised()) {
            // prepare on rexecution after close after finishing chunks
            qm.setReexecuteCommand(new Command(Command.REEXEC, qm, false));
            try {
               rs = qm.executeQuery();
            } catch (SQLException e) {
               qm.giveBackReservedMemory();
               throw e;
            } catch (Error e) {
               qm.giveBackReservedMemory();
               throw e;
            } catch (RuntimeException e) {
               qm.giveBackReservedMemory();
               throw e;
            }
            // The pool is sized from the result metadata, and initialize() makes later calls take
            // the re-execution branch.
            DataChunkPool dataPool = (DataChunkManager.getInstance())
                  .getDataPool(rs.lsGetMetaData(), qm.getContext(), qm);

            qm.initialize(dataPool);
         } else {
            // we are rexecuting after fetching is over
            rs = qm.getStatement().lsGetResultSet();
         }

         // A closed result set means nothing is left to fill, so the stored REEXEC command is
         // queued at priority 1 instead.
         if (!rs.isOpened()) {
            qm.giveBackReservedMemory();

            Command rexec = qm.getReexecuteCommand();
            ThreadPoolManager.getInstance().addCommand(rexec, 1);

            return;
         }

         DataChunkPool dataPool = qm.getDataPool();
         boolean dataend = false;
         ManagedDataChunk dataChunk;

         // With no free chunk the method returns here, which also skips the anticipated close at
         // the end.
         synchronized (dataPool) {
            dataChunk = dataPool.getFreeDataChunk();
            if (dataChunk == null)
               return;
         }

         // fillDataChunk returns true once the data ends. On any failure the chunk goes back to
         // the free list before rethrowing, so the pool does not lose it.
         while (!dataend) {
            try {
               dataend = (DataChunkManager.getInstance()).fillDataChunk(
                     dataPool, dataChunk, rs, qm);
            } catch (SQLException se) {
               synchronized (dataPool) {
                  dataPool.returnFreeDataChunk(dataChunk);
               }

               throw se;
            } catch (Error e) {
               synchronized (dataPool) {
                  dataPool.returnFreeDataChunk(dataChunk);
               }

               throw e;
            } catch (RuntimeException e) {
               synchronized (dataPool) {
                  dataPool.returnFreeDataChunk(dataChunk);
               }

               throw e;
            }
            // notify() wakes a reader waiting in getDataChunk. If no free chunk is left, filling
            // stops; a REEXEC queued by getDataChunk resumes it later.
            synchronized (dataPool) {
               dataPool.putFilledDataChunk(dataChunk);
               dataPool.notify();

               if (!dataend) {
                  dataChunk = dataPool.getFreeDataChunk();
                  if (dataChunk == null)
                     return;
               }
            }
         }
      } catch (SQLException se) {
         // SQL failures are kept on qm rather than thrown to the pool thread.
         qm.setException(se);
      }

      if (qm.getCanAnticipateClose()) {
         if (TraceLog.S.wouldTrace()) {
            TraceLog.S("Close on API anticipated for [" + qm.getQuery() + "]");
         }
         try {
            qm.closeStatement();
         } catch (SQLException se) {
            qm.setException(se);
         }
      }
   }

   /**
    * Get the data chunk resulting from executing the managed statement
    * controlled by <code>qm</code>
    * 
    * @param qm
    *            the query manager controlling the execution
    * @return the data chunk resulting from executing the managed statement
    */
   public ManagedDataChunk getDataChunk(QueryMaster qm) throws LSManagerException {
      if (TraceLog.S.wouldTrace()) {
         TraceLog.S("[Passport] PrecreateExecutor.getDataChunk - Action of SAP Passport is "
               + FakeSAPPassport.actionOfPassport(Context.Info.get()
                     .passport()));
      }
      // Before the first execution there is no pool, so null is returned.
      if (qm.isInitialised()) {
         DataChunkPool dataPool = qm.getDataPool();
         if (dataPool == null)
            return null;
         // The sent flag marks that the caller already holds the first filled chunk, which is
         // freed below. A full pool with data remaining means the filler stopped for lack of a
         // free chunk, so an executable REEXEC is queued first.
         if (qm.isSentDataChunk()) {
            qm.setSentDataChunk(false);

            // reexecute after returning a data chunk in order to refill pool
            synchronized (dataPool) {
               if (!dataPool.isDataEnd() && dataPool.isAllChunksFilled()) {
                  Command rexec = new Command(Command.REEXEC, qm, true);
                  ThreadPoolManager.getInstance().addCommand(rexec, 1);
               }

               dataPool.freeFirstFilledDataChunk();

               // On timeout or interrupt the method goes on, and the read below may then return
               // null.
               if (!dataPool.isDataChunkFilled()) { // wait for next chunk
                  try {
                     dataPool.wait(EBUSManagersInstallParameters
                           .getInstance()
                           .getInt(MAX_TIME_TO_WAIT_FOR_NEXT_CHUNK));
                  } catch (InterruptedException ie) {
                  }
               }
            }
         }
         ManagedDataChunk dc = dataPool.getFilledDataChunk();
         if (dc != null) {
            // Setting the flag makes the next call free this chunk before handing out another.
            qm.setSentDataChunk(true);

            if (dc.isLast && qm.getCanAnticipateClose()) {
               if (TraceLog.S.wouldTrace()) {
                  TraceLog.S("A close command was placed with anticipation on commands queue for ["
                        + qm.getQuery() + "]");
               }
               // CLOSE is queued at priority 2, above REEXEC's 1; CommandsQueue scans the highest
               // layer first, so a waiting close is taken before any re-execution.
               Command c = new Command(Command.CLOSE, qm);
               ThreadPoolManager.getInstance().addCommand(c, 2);
            }
         }

         return dc;
      }
      return null;
   }

   /**
    * Close the managed statement controlled by <code>qm</code>
    * 
    * @param qm
    *            the query manager controlling the execution
    */
   public void close(QueryMaster qm) {
      if (TraceLog.S.wouldTrace()) {
         TraceLog.S("[Passport] PrecreateExecutor.close - Action of SAP Passport is "
               + FakeSAPPassport.actionOfPassport(Context.Info.get()
                     .passport()));
      }

      // The finally block resets qm even when closeStatement fails, because the return in the
      // catch still runs finally.
      try {
         qm.closeStatement();
      } catch (SQLException se) {
         qm.setException(se);
         return;
      } finally {
         qm.reset();
      }
   }
}
