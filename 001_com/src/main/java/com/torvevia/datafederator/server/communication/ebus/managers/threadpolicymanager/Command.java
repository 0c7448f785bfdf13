package com.torvevia.datafederator.server.communication.ebus.managers.threadpolicymanager;

import com.torvevia.datafederator.server.communication.ebus.managers.querymanager.LSStatementId;

/**
 * Represents a task which has to be executed by the server.<br> A command is an
 * internal utility used for job control in managed query execution.
 */
public class Command {
	public static final byte CLOSE = 0; // closes the managed statement
	public static final byte EXEC = 1; // executes the managed statement
	public static final byte REEXEC = 2; // closes and executes the managed
											// statement

	private final byte id;
	private final QueryMaster qmaster;
	private boolean executable;

	/**
	 * Create a command with the specified commandId on a given QueryMaster.
	 */
	public Command(byte id, LSStatementId qid) {
		// Commands built this way are schedulable at once; the protected constructor lets a
		// command be parked until setAsExecutable.
		this(id, qid, true);
	}

	// create a command with the specified commandId on a given QueryMaster
	// param executable specifies if the command is directly executable
	// (only executable commands can be scheduled)
	protected Command(byte id, LSStatementId qid, boolean executable) {
		this.id = id;
		// The statement id is cast to QueryMaster, so any other LSStatementId implementation fails
		// here with a ClassCastException.
		this.qmaster = (QueryMaster) qid;
		this.executable = executable;
	}

	/**
	 * @return true if command can be executed
	 */
	protected final boolean isExecutable() {
		// CLOSE skips the canExecute check so a close can always run; any command is held back
		// while a pool thread already works on the same query.
		return executable && (id == CLOSE || qmaster.canExecute())
				&& !ThreadPoolManager.THREADPOOLMANAGER.existsThreadForQuery(qmaster);

	}

	/**
	 * Set the executable field of command to true. Notify the ThreadPoolManager
	 * that something changed in the state of scheduled commands.
	 */
	public final void setAsExecutable() {
		// The flag is set under the pool manager's monitor so that threads waiting on it see the
		// change when notifyAll wakes them.
		synchronized (ThreadPoolManager.getInstance()) {
			this.executable = true;
			ThreadPoolManager.getInstance().notifyAll();
		}
	}

	/**
	 * @return the commandID
	 */
	protected final byte getCommandId() {
		return id;
	}

	/**
	 * @return the QueryMaster
	 */
	protected final QueryMaster getQueryMaster() {
		return qmaster;
	}
}
