package com.torvevia.datafederator.server.communication.ebus.managers.threadpolicymanager;

import com.torvevia.datafederator.server.communication.ebus.managers.EBUSManagersInstallParameters;
import com.torvevia.datafederator.server.communication.ebus.module.EBUSModuleInstallParameters;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectFatalError;
import com.torvevia.datafederator.server.params.SystemParameters;
import com.torvevia.datafederator.server.util.Constants;
import com.sap.tracelog.AdminLog;
import com.sap.tracelog.TraceLog;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;

/**
 * This class triggers a thread in which a soft reference loops until memory is
 * cleared. The purpose is to avoid a system whose status is inconsistent
 * because of Out of Memory state.<br>
 */
class MemTracker extends Thread {

	private static final String MANAGERS_RESERVED_SAFE_MEM_PARAM = "com.torvevia.datafederator.communication.ebus.managers.size_of_safe_memory_region_for_threadpool";
	private static final String P_MEMORY_PROFILE = "leselect.memoryProfile";

	/**
	 * Read once at class load; the reserve and the thresholds below all derive from it.
	 */
	private static final int MEM_SAFE_SIZE = EBUSManagersInstallParameters
			.getInstance().getInt(MANAGERS_RESERVED_SAFE_MEM_PARAM);

	/*
	 * a referent to the chunk of memory which is used to be notified on the
	 * state of memory. If losing track of this referent, Out of memory can be
	 * anticipated
	 */
	private SoftReference memSafeObject;

	/**
	 * The Queue onto which SoftReferences can be enqueued when the objects they
	 * refer to are freed from memory.
	 */
	private ReferenceQueue refQ = new ReferenceQueue();

	MemTracker() {
		// This chunk of memory is the one I have to take care of.
		// I will notify the system when little is still left.
		byte[] mem = new byte[MEM_SAFE_SIZE];
		// Registering with refQ makes the collector enqueue this reference when it clears the soft
		// referent, which happens only under memory pressure.
		memSafeObject = new SoftReference(mem, refQ);
	}

	/**
	 * This method doesn't stop. It interrupt only while it is taking various
	 * actions to avoid an inconsistent state of the system, not recoverable
	 * through expected system resources.
	 */
	public void run() {
		while (true) {
			try {
				// Wait for reference notifications
				Reference ref = null;

				try {
					// Blocks until the collector clears the reserve; an interrupt leaves ref null
					// and the null check below logs and loops.
					ref = refQ.remove();
				} catch (InterruptedException e) {
					// ignore, loop around again to wait for the next reference
				}

				TraceLog.M("Memory tracker is running.");
				if (ref == null || !(ref instanceof SoftReference)) {
					TraceLog.Warning("False MEM tracker reference.");
					continue;
				}

				Object refered = ref.get();
				if (refered != null) {
					TraceLog.Warning("Soft ref still valid.");
				}

				/*
				 * We expect at this point that we have as a source of
				 * information the freeMemory() method.
				 */
				Runtime runtime = Runtime.getRuntime();
				// Free memory counts the heap not yet committed: with max 512, total 256 and free
				// 10, it is 10 + 512 - 256 = 266.
				long freeMem = runtime.freeMemory() + runtime.maxMemory()
						- runtime.totalMemory();

				/*
				 * It is "OK" to spend one GC / check cycle if there is a
				 * chance to evade throwing an OutOfMemory exception.
				 */
				if (freeMem < 2 * MEM_SAFE_SIZE) {
					TraceLog.Warning("Low free memory (" + freeMem + "). Forcing GC.");
					System.gc();
					freeMem = runtime.freeMemory() + runtime.maxMemory()
							- runtime.totalMemory();
				}

				// Twice the reserve leaves room for a fresh reserve allocation plus the same
				// amount again, so re-arming cannot itself run out.
				if (freeMem > 2 * MEM_SAFE_SIZE) {
					// The above comparison has two benefits: it makes sure that
					// the new allocation for the safety chunk of memory cannot
					// go wrong and cause an OOM; it makes us spend another
					// new + collect cycle only when free memory is low anyway.
					TraceLog.M("Enough free mem (" + freeMem
							+ "). Continuing to track memory.");
					/*
					 * Free memory is above the previously observed threshold.
					 * Continue to track memory, but first create new reserved
					 * chunk. This one is definitely going to be distinct from
					 * the old one because the old wasn't freed.
					 */
					try {
						byte[] mem = new byte[MEM_SAFE_SIZE];
						memSafeObject = new SoftReference(mem, refQ);
					} catch (OutOfMemoryError e) {
						TraceLog.Error(e, "Could not retrigger memory tracker.");
						// In this case, too bad, this really IS the end - do
						// like in previous case and rethrow
						throw e;
					}
				} else {
					// Imminent Out of Memory
					TraceLog.Warning("Imminent Out of Memory.");
					// The reference is dead either way; clearing it drops any referent still held
					// so it can be collected.
					ref.clear();
					switch (MemActions.getImminentMemOutAction()) {

						case MemActions.FREEZE:
							// freeze managed queries
							TraceLog
									.L("Freezing all managed threads. No more managed queries can be run.");
							// CHECK IF ANY LOCKS ARE SET WHEN FROZEN
							synchronized (ThreadPoolManager.THREADPOOLMANAGER) {
								for (int i = 0; i < ThreadPoolManager.THREADSINPOOL; i++) {
									Thread t = ThreadPoolManager.THREADPOOLMANAGER.commandThreads[i];
									if (t != null)
										t.suspend();
								}
							}
							TraceLog.L("All managed Threads were frozen.");
							break;

						case MemActions.CANCEL_RUN:
							// cancel all currently running managed queries
							TraceLog
									.L("Canceling all currently running managed queries.");
							synchronized (ThreadPoolManager.THREADPOOLMANAGER) {
								for (int i = 0; i < ThreadPoolManager.THREADSINPOOL; i++) {
									ThreadPoolManager.CommandThread t = ThreadPoolManager.THREADPOOLMANAGER.commandThreads[i];
									if (t != null && t.qid != null) {
										t.qid.cancel();
										if (AdminLog.INFO.wouldTrace())
											AdminLog
													.Info("Execution thread '"
															+ t.getName()
															+ " '("
															+ t
																	.getId()
															+ ")"
															+ " has been canceled because of"
															+ " an imminent out of memory.");
									}
								}
							}
							TraceLog.L("Running managed queries canceled.");
							try {
								// Cancellation proceeds on the pool threads, so the tracker waits
								// five seconds before trying to re-arm the reserve.
								Thread.sleep(5000);
							} catch (InterruptedException e) {
							} //sleep, for cancellation to do its work

							try {
								byte[] mem = new byte[MEM_SAFE_SIZE];
								memSafeObject = new SoftReference(mem, refQ);
							} catch (OutOfMemoryError e) {
								TraceLog.Error(e, "Could not retrigger memory tracker.");
								// In this case, too bad, this really IS the
								// end
								throw e;
							}
							break;

						case MemActions.CANCEL_ALL:
							// cancel all managed queries
							TraceLog.L("Canceling all currently managed queries.");
							synchronized (ThreadPoolManager.THREADPOOLMANAGER) {
								for (int i = 0; i < ThreadPoolManager.THREADSINPOOL; i++) {
									ThreadPoolManager.CommandThread t = ThreadPoolManager.THREADPOOLMANAGER.commandThreads[i];
									if (t != null && t.qid != null) {
										t.qid.cancel();
										if (AdminLog.INFO.wouldTrace())
											AdminLog
													.Info("Execution thread '"
															+ t.getName()
															+ " '("
															+ t
																	.getId()
															+ ")"
															+ " has been canceled because of"
															+ " an imminent out of memory.");
									}
								}//for
								// Queued commands are copied with toArray so cancelling them does
								// not walk a list being changed.
								for (int i = 0; i < ThreadPoolManager.THREADPOOLMANAGER.commandsQueue.commands.length; i++) {
									Object[] commands = ThreadPoolManager.THREADPOOLMANAGER.commandsQueue.commands[i].toArray();
									for (int j = 0; j < commands.length; j++)
										((Command) commands[j]).getQueryMaster().cancel();
								}
							}
							TraceLog.L("Managed queries canceled.");
							try {
								Thread.sleep(5000);
							} catch (InterruptedException e) {
							} //sleep, for cancellation to do its work

							try {
								byte[] mem = new byte[MEM_SAFE_SIZE];
								memSafeObject = new SoftReference(mem, refQ);
							} catch (OutOfMemoryError e) {
								TraceLog.Error(e, "Could not retrigger memory tracker.");
								// In this case, too bad, this really IS the
								// end
								throw e;
							}
							break;
							
						case MemActions.KILL:
							// kill all managed threads
							TraceLog.L("Killing all managed threads. No more managed queries can be run.");
							synchronized (ThreadPoolManager.THREADPOOLMANAGER) {//prevent access when a killed thread loses lock
								// The counter is reset, then counted up per stopped thread; the
								// wait below relies on the dying threads counting it down and
								// notifying the manager.
								ThreadPoolManager.THREADPOOLMANAGER.killedThreads = 0;
								for (int i = 0; i < ThreadPoolManager.THREADSINPOOL; i++) {
									Thread t = ThreadPoolManager.THREADPOOLMANAGER.commandThreads[i];
									if (t != null) {
										// Java 17 has no Thread.stop(Throwable): the thread is marked as killed,
										// then stop() throws a plain ThreadDeath in it.
										((ThreadPoolManager.CommandThread) t).killed = true;
										t.stop();
										ThreadPoolManager.THREADPOOLMANAGER.killedThreads++;
									}
								}//for
								// No reserve is re-created after KILL, so the tracker stops
								// watching memory from here on.
								while (ThreadPoolManager.THREADPOOLMANAGER.killedThreads > 0) 
									try {
										ThreadPoolManager.THREADPOOLMANAGER.wait();
									} catch (InterruptedException e) {}
							}
							TraceLog.L("All managed Threads were killed.");
							break;

						case MemActions.NONE:// do nothing, except tracing
						default:
							// do nothing except tracing some info
							break;
					}//switch
					TraceLog.M("MEM: free = " + Runtime.getRuntime().freeMemory()
							+ " total = " + Runtime.getRuntime().totalMemory()
							+ " max = " + Runtime.getRuntime().maxMemory());
				}//else
			} catch (OutOfMemoryError e) {
				// An OutOfMemoryError inside the tracker ends the process unless memory profiling
				// or freeze-on-out-of-memory is set.
				System.gc();
				TraceLog
						.Error(
								"OUT OF MEMORY intercepted.\nAvailable mem after force clean:"
										+ Runtime.getRuntime().freeMemory()
										+ "\n" + "Max mem:"
										+ Runtime.getRuntime().maxMemory()
										+ "Total mem:"
										+ Runtime.getRuntime().totalMemory());
				// if profiler is used as leselect.memoryProfile do not exit
				try {
					if (!EBUSModuleInstallParameters.getInstance().getBoolean(
							P_MEMORY_PROFILE)
							&& !SystemParameters.getInstance()
									.getBoolean(
											"ACTIVATE_FREEZE_WHEN_OUT_OF_MEMORY")) {

						// Out of memory and no profiler or no freeze is set.
						TraceLog
								.L("Java RunTime exit requested due to inconsistent system state.");
						// Forcing the java machine to exit is the safest way out.
						Runtime.getRuntime().exit(Constants.SYSTEM_EXIT_CODE_SERVER_RESPAWN);
					}
					TraceLog.M("Putting managed threads in suspend state");
					// Unlike the other loops this one does not lock the manager.
					for (int i = 0; i < ThreadPoolManager.THREADSINPOOL; i++) {
						Thread t = ThreadPoolManager.THREADPOOLMANAGER.commandThreads[i];
						if (t != null)
							t.suspend();
					}

					TraceLog.M(toString() + " has suspended the other "
							+ "Threads and stopped himself.");
					TraceLog
							.Warning("Server's management has frozen all managed queries. "
									+ "You can only profile your system state now. SHUTDOWN "
									+ "will not work. You have to kill the java process "
									+ "running the DF server manually.");
					// stop this one too
					this.suspend();
				} catch (LeSelectException e1) {
					// problem reading this parameter
					TraceLog.Error(e1,
							"Error in reading some parameters.",
							new Object[] {e1});
				} catch (LeSelectFatalError e1) {
					TraceLog.Error(e1,
							"Internal error in reading some parameters.",
							new Object[] {e1});
				}
				// Reached after the suspended tracker is resumed or when reading the parameters
				// failed, so the process exits in those cases too.
				TraceLog.L("Java RunTime exit requested due to inconsitent system "
						+ "state after Out of Memory event.");
				// Forcing the java machine to exit is the safest way out.
				Runtime.getRuntime().exit(Constants.SYSTEM_EXIT_CODE_SERVER_RESPAWN);
			} catch (Throwable t) {
				TraceLog
						.Error(
								t,
								"A fatal error was intercepted by Memorytracker when taking some actions.");
				// There is a chance for the error to come from the previously
				// unchecked operations... who knows?
				if (null != memSafeObject)
					memSafeObject.clear();
				try {
					byte[] mem = new byte[MEM_SAFE_SIZE];
					memSafeObject = new SoftReference(mem, refQ);
				} catch (OutOfMemoryError e) {
					TraceLog.Error(e, "Could not retrigger memory tracker.");
					// In this case, too bad, this really IS the end - do
					// like in previous case.
					throw e;
				}
				// Memory is back, thus continue in the main loop.
				// Memory will be tracked until next time important amount
				// is missing in current available free memory pool.
			} // Throwable catch
		} // infinite loop
	} // MemTracker.run()
} // class MemTracker
