package com.torvevia.datafederator.common;

import com.sap.tracelog.TraceLog;

/**
 * Simple profiling tool
 */
public class Profiler
{

    /**
     * from which class has this timer been started ?
     */
    private final String className;

    /**
      * Construct the object and start the profiling.
      * @param className The caller class name.
      */
    private Profiler(String className)
    {
        // Constructor is private; instances come only from startProfiling.
        super();

        this.className = className;
        this.startTime = System.currentTimeMillis();
    }

    /**
     * factory method to instantiate a profiler
     *
     * @param clazz - the class starting the profiler
     * @return the created profiler if profiling is enabled at compile time or null otherwise
     */
    public final static Profiler startProfiling(Class clazz)
    {
        Profiler profiler = null;
        // Compile-time constant false, so this branch is dropped and null is always returned.
        if (CompileMacros.PROFILING)
            profiler = new Profiler(clazz.getName());
        return  profiler;
    }

    /**
     * display the elpased time elpased from the start till now
     * @param profiler - the profiler to be displayed
     * @param context - any string to be output before the tracer
     */
    public final static void showTime(Profiler profiler, String context) {
        if (CompileMacros.PROFILING) {
            // A null profiler is ignored, so callers need no checks.
            if (profiler != null)
                TraceLog.P(context + ":" + (System.currentTimeMillis() - profiler.startTime));
        }
    }

    /**
     * @param profiler
     * @return the time spent since the creation of the profiler, 0 when profiling is disabled
     */
    public final static long getTime(Profiler profiler)  {
        long result = 0L;
        if (CompileMacros.PROFILING) {
            if (profiler!= null) {
                // Elapsed wall-clock milliseconds.
                result = System.currentTimeMillis() - profiler.startTime;
            }
        }
        return result;
    }

	/**
	 * timestamp to count how long has been spent in various parts of the query processing
	 */
	public final long startTime ;
}
