package com.torvevia.datafederator.server.communication.ebus.managers.threadpolicymanager;

import com.torvevia.datafederator.server.communication.ebus.managers.EBUSManagersInstallParameters;
import com.torvevia.datafederator.server.communication.ebus.managers.querymanager.LSStatementId;
import com.torvevia.datafederator.server.communication.ebus.module.EBUSModuleInstallParameters;
import com.torvevia.datafederator.server.legacycore.DefaultLocaleHelper;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectFatalError;
import com.torvevia.datafederator.server.managers.LSManagerException;
import com.torvevia.datafederator.server.managers.LSManagerExceptionHelper;
import com.torvevia.datafederator.server.params.SystemParameters;
import com.torvevia.datafederator.server.util.Constants;
import com.sap.tracelog.Scope;
import com.sap.tracelog.TraceLog;

/**
 * This class is a ThreadPool implementation for the LeSelect Server
 */
public final class ThreadPoolManager extends ThreadGroup {

  /**
   * Pool worker; qid and command hold the work in progress, so existsThreadForQuery and
   * uncaughtException can find them after a failure.
   */
  final class CommandThread extends Thread {
    LSStatementId qid = null; //the id of the query master that is executed in this thread
    Command command;
    volatile boolean killed = false; //set by MemTracker before it stops this thread

    CommandThread(ThreadGroup tg, String name) {
      super(tg, name);
    }

    /**
     * The run method is constantly trying to get a command from the ThreadPool's command queue and
     * execute it. If there are no commands it goes in sleep mode until a notify is issued. This is
     * done by the addCommand method. For a command with executable components it is necessary to
     * wake sleeping threads so in addCommand we have a notifyall.
     * <p>
     * A thread stops only when all these conditions are true: <br>
     *  1. Shutdown has started. <br>
     *  2. There are no more executable commands on the command queue.
     */
    @Override
    public void run() {
      // track watcher thread pool activity
      try {
        // Activity counters are updated under the pool monitor, the same lock every worker and
        // addCommand use.
        synchronized (THREADPOOLMANAGER) {

          IntroscopeThreadPool.startThread();

        }

        while (true) {
          synchronized (THREADPOOLMANAGER) {
            boolean notified = false;
            //notify ONLY on completion of a command or on the next cicle and ONLY if you have used
            //your first qid.
            if (qid != null) {
              // Wakes every waiter after a command finishes, because a query's next command may
              // have been held back while this thread held its qid.
              notified = true;
              THREADPOOLMANAGER.notifyAll();
            }
            // Cleared before taking new work, so existsThreadForQuery no longer reports this
            // thread for the finished query.
            qid = null;

            command = null;
            // Keeps waiting until work arrives; after shutdown it still drains executable commands
            // before exiting.
            while (command == null && (!(shutdown) || !(commandsQueue.noExecutables()))) {
              command = commandsQueue.getCommand();
              if (command != null) {
                if (!notified) {
                  notified = true;
                  // At most one notifyAll per cycle; the flag stops a second wake-up when one was
                  // already sent at the top.
                  THREADPOOLMANAGER.notifyAll();
                }
                qid = command.getQueryMaster();
              } else {
                String name = getName();
                IntroscopeThreadPool.setThreadIdle();
                setName(name + " idle");
                try {
                  // Waiting releases the pool monitor; the thread wakes from notifyAll in
                  // addCommand, shutdown, or a completed command.
                  THREADPOOLMANAGER.wait();
                } catch (InterruptedException ie) {
                  // InterruptedException are not important here
                  // next loop can recover the fact, they are used only
                  // to restart the thread faster
                }
                IntroscopeThreadPool.setThreadNonIdle();
                setName(name);
              }
            }
            // Exits only when shutdown is set and no executable command is left, matching the loop
            // condition.
            if (shutdown && commandsQueue.noExecutables()) {
              return;
            }
          }

          // The command runs outside the monitor so other threads can take and add commands
          // meanwhile.
          if (command != null) {
            switch (command.getCommandId()) {
              // Id 0 closes the query; ids 1 and 2 both execute it; other ids are only logged.
              case Command.CLOSE: // close command
                if (TraceLog.S.wouldTrace()) {
                  TraceLog.S("Close command on [" + ((QueryMaster) qid).getQuery() + "]");
                }
                Scope.Scoper scoper =
                  TraceLog.M.asyncStep(((QueryMaster) qid).getAsyncStepSpec(),
                    LSManagerExceptionHelper.COMPONENT.getName(), getName())
                    .scope("ThreadPool: Close for Query");
                try {
                  ((QueryMaster) qid).getExecutor().close(((QueryMaster) qid));
                } finally {
                  scoper.close();
                }
                break;
              case Command.EXEC: // execute commands
              case Command.REEXEC:
                if (TraceLog.S.wouldTrace()) {
                  TraceLog.S("Execute command on [" + ((QueryMaster) qid).getQuery() + "]");
                }
                scoper =
                  TraceLog.M.asyncStep(((QueryMaster) qid).getAsyncStepSpec(),
                    LSManagerExceptionHelper.COMPONENT.getName(), getName()).scope(
                    "ThreadPool: Exec for Query");
                try {
                  ((QueryMaster) qid).getExecutor().execute(((QueryMaster) qid));
                } finally {
                  scoper.close();
                }
                break;
              default:
                TraceLog.Warning("Unknown command found on the commands queue.");
            }
            if (TraceLog.S.wouldTrace()) {
              TraceLog.S("Thread returned to ThreadPool after command with id "
                + command.getCommandId() + " for query [" + command.getQueryMaster().getQuery()
                + "] was completed.");
            }
          }
        }
      } finally {
        // Runs on normal return and on any throwable, so the counters always see the thread stop.
        synchronized (THREADPOOLMANAGER) {
          IntroscopeThreadPool.stopThread();
        }
      }
    }
  }

  /**
   * The ThreadPool has its own thread group for its own thread being a standart one
   */
  private ThreadPoolManager() {
    super("ThreadPool");
    // Creates the queue with PRIORITYLEVELS levels before starting any thread, because a started
    // thread reads it at once.
    commandsQueue = new CommandsQueue(PRIORITYLEVELS);
    commandThreads = new CommandThread[THREADSINPOOL];

    // The pool size is fixed at THREADSINPOOL; a dead thread is replaced in its slot, never
    // appended.
    for (int i = 0; i < THREADSINPOOL; i++) {
      commandThreads[i] = new CommandThread(this, "Execution Thread " + i);
      commandThreads[i].start();
    }
  }

  private static final String P_MEMORY_PROFILE = "leselect.memoryProfile";

  private static final String SIZE_OF_THREADPOOL =
    "com.torvevia.datafederator.communication.ebus.managers.size_of_threadpool";

  private static final byte PRIORITYLEVELS = 3;

  /**
   * Read once at class load; commandThreads and every loop over it use this size.
   */
  static final int THREADSINPOOL =
    EBUSManagersInstallParameters.getInstance().getInt(SIZE_OF_THREADPOOL);

  /**
   * Created eagerly at class load, which starts all worker threads.
   */
  static final ThreadPoolManager THREADPOOLMANAGER = new ThreadPoolManager();

  final CommandsQueue commandsQueue;
  final CommandThread[] commandThreads;
  boolean shutdown = false;
  int killedThreads = 0;

  /**
   * Adds a command with normal priority on the queue, waking the sleeping threads if the queue
   * held no executable command.<br>
   * It has a single parameter to avoid threads to add commands with higher priority from the normal
   * one.
   */
  public synchronized void addCommand(Command command) {
    // Wakes sleepers only when the queue held no executable command before this one; otherwise
    // threads are already awake or busy.
    if ((command.isExecutable()) && commandsQueue.noExecutables()) {
      notifyAll();
    }
    // Priority 0 is the normal level; the public method cannot choose another.
    commandsQueue.addCommand(command, (byte) 0); // normal priority
  }

  /**
   * The system's Query Governor can set different priority to the commands it inserts on the queue
   * not to be blocked by normal priority commands.
   */
  protected synchronized void addCommand(Command command, int priority) {
    if ((command.isExecutable()) && commandsQueue.noExecutables()) {
      notifyAll();
    }
    commandsQueue.addCommand(command, (byte) priority);
  }

  /**
   * The method to get the threadpool from QueryMaster and System Manager
   */
  public static final ThreadPoolManager getInstance() throws SecurityException {
    final SecurityManager secMan = System.getSecurityManager();
    if (secMan != null) {
      // Callers without package access get a SecurityException here instead of the instance.
      secMan.checkPackageAccess("com.torvevia.datafederator.server.managers.ThreadPolicyManager");
    }
    return THREADPOOLMANAGER;
  }

  /**
   * The Threads in the pool check the shutdown variable to stop with the next commands execution
   * and the shutdown of their own thread. If Thread are blocked in the sleeping state it needs a
   * notifyall to make them check again and stop themselves in consequence.
   */
  public final void shutdown() {
    synchronized (THREADPOOLMANAGER) {
      // Set under the monitor together with notifyAll, so a waiting thread cannot miss the change.
      shutdown = true;
      THREADPOOLMANAGER.notifyAll();
    }
  }

  final boolean existsThreadForQuery(final LSStatementId qid) {
    for (int i = 0; i < THREADSINPOOL; i++) {
      // Compared by reference: a match means this exact statement object is in progress.
      if (commandThreads[i].qid==qid) {
        if(TraceLog.S.wouldTrace()) {
          TraceLog.S("A command is already in execution for [" + qid.getQuery() + "]");
        }
        return true;
      }
    }
    return false;
  }

  /**
   *  A command is discardable if its owner QueryMaster has been closed,
   *  or the server is shutting down and Query cannot finish normally.
   *  A close command is not discardable.
   *
   * @param command
   * @return true, if command should be discarded.
   */
  final boolean discardableCommand(final Command command) {
    // Close commands (id 0) are kept during shutdown or closing so the query can still be closed;
    // a closed query discards everything.
    return command.getQueryMaster().isClosed()
      || ((shutdown || command.getQueryMaster().isClosing())
        && (command.getCommandId() != Command.CLOSE)
      );
  }

  /**
   * If the uncaughtException comes from a ThreadKill exception the QueryMaster relative to this
   * command thread is killed
   */
  @Override
  public void uncaughtException(Thread t, Throwable e) {
    // On OutOfMemoryError the JVM is always exited, unless the freeze option suspends the threads
    // first.
    if (e instanceof java.lang.OutOfMemoryError) {
      System.gc();
      TraceLog.Error("OUT OF MEMORY intercepted.\n" + "Available mem:"
        + Runtime.getRuntime().freeMemory() + "\n" + "Max mem:" + Runtime.getRuntime().maxMemory()
        + "Total mem:" + Runtime.getRuntime().totalMemory());
      try {
        if (EBUSModuleInstallParameters.getInstance().getBoolean(P_MEMORY_PROFILE)
          || SystemParameters.getInstance().getBoolean("ACTIVATE_FREEZE_WHEN_OUT_OF_MEMORY")) {
          for (int i = 0; i < THREADSINPOOL; i++) {
            if (commandThreads[i] != t) {
              commandThreads[i].suspend();
            }
          }
          TraceLog.L(t.toString() + " has suspended the other " + "Threads and stopped himself.");
          TraceLog.Warning("Server's management has frozen all managed queries. You can only profile your system state now. SHUTDOWN will not work. You have to kill the java process running the DF server manually.");
          // Suspends the current thread, which is the failing worker, after freezing the others.
          suspend();
        } else {
          TraceLog.L("Java RunTime exit requested due to inconsistent system state.");
          Runtime.getRuntime().exit(Constants.SYSTEM_EXIT_CODE_SERVER_RESPAWN);
        }
      }catch(LeSelectException lse){
       TraceLog.Error(lse,"Error in reading some parameters.");
      }catch(LeSelectFatalError lsf){
       TraceLog.Error(lsf,"Internal error in reading some parameters.");
      }
      TraceLog.L("Java RunTime exit requested due to inconsitent system state after Out of Memory event.");
      // Also reached when parameter reading failed in either catch.
      Runtime.getRuntime().exit(Constants.SYSTEM_EXIT_CODE_SERVER_RESPAWN);
    }
    if (e instanceof ThreadKill || (e instanceof ThreadDeath && ((CommandThread) t).killed)) {
      TraceLog.Warning(t.toString() + " killed.");
      LSStatementId qid = ((CommandThread) t).qid;
      // Close commands are not cancelled; only execute commands of a QueryMaster are.
      if (((CommandThread) t).command.getCommandId() != Command.CLOSE
        && qid instanceof QueryMaster) {
        ((QueryMaster) qid).cancel();
      }
      synchronized (THREADPOOLMANAGER) {
        // Signals waiters that a kill has been processed.
        killedThreads--;
        THREADPOOLMANAGER.notifyAll();
      }
      if (qid instanceof QueryMaster) {
        QueryMaster qm = ((QueryMaster) qid);
        try {
          // Any close failure falls back to reset so the query is not left half-closed.
          qm.getExecutor().close(qm);
        } catch (Throwable thr) {
          TraceLog.Error(
            thr,
            "A query could not be closed. A server restart may be required to free up memory used by the query.");
          qm.reset();
        }
      }
    } else {
      TraceLog.Error(e,
        "Server's ThreadPool has caught an internal error. Please report the following log entries: ");
      if (e instanceof ThreadDeath) {
        TraceLog.L("A ThreadDeath exception was intercepted.");
        // ThreadDeath is passed to the ThreadGroup handling before recording the error on the
        // query.
        super.uncaughtException(t, e);
      }
      // Assumes the dead thread's qid is an ExceptionKeeper; a null qid makes setException fail.
      ExceptionKeeper eKeep = (ExceptionKeeper) ((CommandThread) t).qid;
      if(TraceLog.S.wouldTrace()){
        if(eKeep instanceof QueryMaster){
          if(((QueryMaster)eKeep).isPrepared()){
            TraceLog.S("Fatal exception was for a PreparedStatement");
          }else{
            TraceLog.S("Fatal exception was for a non prepared Statement");
          }
        }
      }
      LSManagerException lsme = new LSManagerException(LSManagerExceptionHelper.COMPONENT, //
        DefaultLocaleHelper.getDefaultLocale(), //
        "INTERNAL_ERROR",//
        new String[] { e.toString() },//
        e);
      eKeep.setException(lsme);
      //a query master whose close command failed is reset
      if (((CommandThread) t).command.getCommandId() == Command.CLOSE
        && ((CommandThread) t).qid instanceof QueryMaster) {
        ((QueryMaster) ((CommandThread) t).qid).reset();
      }
      //creates a new thread since the old one is dead.
      for (int i = 0; i < THREADSINPOOL; i++) {
        // The dead thread is found by identity and replaced in the same slot with the same name.
        if (commandThreads[i] == t) {
          commandThreads[i] = new CommandThread(this, "Execution Thread " + i);
          commandThreads[i].start();
        }
      }
    }
  }
}
