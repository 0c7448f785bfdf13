package com.torvevia.datafederator.server.metadata.cache;

/**
 * An simple encapsulation of the system clock
 */
public class Clock {

	/**
	 * Step (in milliseconds) by which the system time is divided
	 */
	private int step = 60000;

	/**
	 * Constructs a precision clock
	 * 
	 * To increment the actual time, we use step in order to get a coarser view of the system
	 * time
	 * 
	 * @param step the step
	 */
	public Clock(int step) {
		// The step divides the epoch milliseconds, so it must be non-zero. A step of 60000 makes
		// getTime() count whole minutes.
		this.step = step;
	}

	/**
	 * Returns the actual time
	 */
	public long getTime() {
		return System.currentTimeMillis() / step;
	}

	/**
	 * Modifies the clock's step
	 */
	public void setStep(int step) {
		this.step = step;
	}

}
