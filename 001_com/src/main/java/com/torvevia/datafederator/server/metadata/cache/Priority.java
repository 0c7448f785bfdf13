package com.torvevia.datafederator.server.metadata.cache;

/**
 * Represents a priority for an entry in a cache
 */
public class Priority implements Comparable<Priority> {

	/**
	 * Stores a reference to the priority manager that created it
	 */
	private PriorityManager manager;

	/**
	 * Usage represents somehow the usage frequency
	 */
	private double usage;

	/**
	 * Time of the last usage that is contributing to the usage
	 */
	private long timestamp;

	/**
	 * Number of usages that are contributing to the usage
	 */
	private long requests;

	/**
	 * References the object associated with this priority
	 */
	private Object target;

	/**
	 * priority = usage / (2 ^ (today - timestamp))
	 */

	/**
	 * Constructs a new {@link Priority}
	 */
	/* package */Priority(PriorityManager manager) {
		this.manager = manager;
	}

	/**
	 * Updates the priority according to the actual time
	 */
	public void update() {
		long currentTime = manager.getTime();
		usage = manager.getPriority(this, currentTime);
		usage += 1;
		timestamp = currentTime;
		++requests;
	}

	/**
	 * Compares two priority objects together
	 * 
	 * The priority must be computed according to the actual time.
	 */
	public int compareTo(Priority priority) {
		long currentTime = manager.getTime();
		return Double.compare(manager.getPriority(this, currentTime), manager.getPriority(priority,
				currentTime));
	}

	/**
	 * Reset the priority
	 */
	public void reset() {
		usage = 1;
		timestamp = manager.getTime();
		requests = 1;
	}

	/**
	 * Returns the object associated with this priority
	 */
	public Object getTarget() {
		return target;
	}

	/**
	 * Modifies the object associated with this priority
	 */
	public void setTarget(Object target) {
		this.target = target;
	}

	/**
	 * Returns the usage
	 */
	public double getUsage() {
		return usage;
	}

	/**
	 * Returns the timestamp
	 */
	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * Returns the number of requests that contributed to the usage
	 */
	public long getNbRequests() {
		return requests;
	}

	/**
	 * Returns a string representation of the priority
	 */
	public String toString() {
		return "P[" + usage + "@" + timestamp + "]";
	}
}
