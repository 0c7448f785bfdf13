package com.torvevia.datafederator.server.metadata.cache;

/**
 * The priority manager defines the semantics of the notion of priority
 * 
 */
public class PriorityManager {

	/**
	 * Clock (precision 1 minute used to compute priority)
	 */
	Clock clock = new Clock(60 * 1000) ;

	/**
	 * The deprecation factor defines how priority should be discounted
	 */
	int deprecationFactor = 1;

	/*
	priority = (usage.e^(- Ln(2) /deprecationFactor * (now - timestamp)))

	We use deprecation factor expressed in clock steps (minutes by default)
	*/

	private Priority currentPriority;

	public PriorityManager() {
		currentPriority = new Priority(this);
	}

	public Priority createCurrentPriority() {
		Priority priority = new Priority(this);
		priority.reset();
		return priority;
	}

	/**
	 * Returns one shared instance that is reset on each call. Callers must not keep it or put it
	 * in a queue.
	 */
	public Priority getCurrentPriority() {
		currentPriority.reset();
		return currentPriority;
	}

	/**
	 * Returns the deprecation half time
	 */
	public int getDeprecationFactor() {
		return deprecationFactor;
	}

	/**
	 * Modifies the time interval of clock
	 */
	public void setClockInterval(int interval) {
		clock.setStep(interval);
	}

	/**
	 * Gives the priority of an object at a certain time
	 */
	public double getPriority(Priority priority, long time) {
		// The integer division makes decay stepwise. With factor 2, elapsed times of 0 and 1 both
		// divide by 1, while elapsed 3 divides by 2.
		return priority.getUsage()
				/ Math.pow(2, (time - priority.getTimestamp()) / deprecationFactor);
	}
	
	/**
	 * Returns the actual time
	 * 
	 * Of course this time is not precise but it should be enough (see {@link Clock#getTime()})
	 */
	public long getTime() {
		return clock.getTime();
	}

}
