package com.torvevia.datafederator.server.communication.ebus.managers.threadpolicymanager;

/**
 * Keeps a count of the active execution threads of the pool, for monitoring.
 */
public class IntroscopeThreadPool {

	private static volatile int numberOfActiveThreads = 0;

	static void setThreadIdle() {
		// The same counter serves both idle/busy and stop/start, so each decrement must pair with
		// an earlier increment. ++ and -- are not atomic even on a volatile field.
		numberOfActiveThreads--;
	}

	static void setThreadNonIdle() {
		numberOfActiveThreads++;
	}

	static void stopThread() {
		numberOfActiveThreads--;
	}

	static void startThread() {
		numberOfActiveThreads++;
	}

	/**
	 * @return number of active threads running at the moment.
	 */
	public static int getNumberOfActiveExecutionThreads() {
		return numberOfActiveThreads;
	} // getNumberOfActiveExecutionThreads()
}
