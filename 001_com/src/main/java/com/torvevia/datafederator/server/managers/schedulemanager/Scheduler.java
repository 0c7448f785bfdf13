/*
 * Runs each registered worker's job once, after a delay counted in timeslices, on a single
 * background daemon thread. registerWorker turns the worker's initial time (times 1000, divided by
 * the timeslice, which the thread sleeps in milliseconds) into a countdown held in a one-element
 * int array. That array is shared by the workers map and the worker itself, so resetWorkerTimer
 * can restart a pending countdown in place. The thread starts on the first registration and
 * decrements every countdown after each sleep, all under the Scheduler lock. It removes the
 * workers that reach zero and runs their jobs outside the lock, then stops once the map is empty;
 * the next registration starts a new thread.
 */
package com.torvevia.datafederator.server.managers.schedulemanager;

import com.torvevia.datafederator.server.legacycore.DefaultLocaleHelper;
import com.torvevia.datafederator.server.managers.LSManagerException;
import com.torvevia.datafederator.server.managers.LSManagerExceptionHelper;
import com.torvevia.datafederator.server.managers.ManagersInstallParameters;
import com.torvevia.datafederator.server.util.Constants;
import com.sap.tracelog.TraceLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/*
 * <tthView:class name="com.torvevia.tth.view.TthVObject"> <tthView:class
 * name="com.torvevia.tth.dttest.DttTestCaseMetaClass">
 */

/**
 * <tthView:method name="public" type="constructor"/>
 */

public class Scheduler
{

   /**
    * Private so that the single static instance is the only scheduler, and every synchronized
    * method and the thread lock the same monitor.
    */
   private Scheduler()
   {
      workers = new HashMap();
      started = false;
   }

   /* ****************************************************************************************************************** */
   /*                                                       SIMPLE METHODS                                               */
   /* ****************************************************************************************************************** */
   /**
    * <tthView:method name="public" type="factory"/>
    */
   public static Scheduler getInstance()
   {
      return SCHEDULER;
   }

   /**
    * <tthView:method name="public" type="modifier"/>
    */
   public synchronized void registerWorker(final Worker worker)
   {
      // A one-element array is used so the countdown can be changed in place by both the map entry
      // and the worker's timer reference. For example, an initial time of 3 with a 500 ms
      // timeslice gives 3000 / 500 = 6 timeslices.
      final int[] value = new int[1];
      value[0] = (worker.getInitialTime() * 1000) / TIMESLICE; // number of timeslice to wait
      // Also true after the thread has stopped on an empty map, since it clears started under this
      // same lock, so a later registration starts a fresh thread.
      if (!started)
      {
         started = true;
         currentThread = new SchedulerThread();
         // Daemon, so a waiting scheduler does not keep the JVM alive.
         currentThread.setDaemon(true);
         currentThread.setName("Scheduler"); //$NON-NLS-1$
         TraceLog.S("Start scheduler thread"); //$NON-NLS-1$
         currentThread.start();
      }
      worker.setTimerRef(value);
      // Registering the same worker again replaces its countdown with a new one.
      workers.put(worker, value);
      TraceLog.S("Worker registered"); //$NON-NLS-1$
   }

   /**
    * <tthView:method name="public" type="modifier"/>
    */
   public final synchronized void resetWorkerTimer(final Worker worker) throws LSManagerException
   {
      final int[] value = (int[]) worker.getTimerRef();
      // A null reference means the worker was never registered. A count of zero or less means its
      // countdown has already run out; the thread removes a worker when its count reaches zero.
      if ((value == null) || (value[0] <= 0))
      {
         throw new LSManagerException(LSManagerExceptionHelper.COMPONENT, DefaultLocaleHelper.getDefaultLocale(),
               "WORKER_BAD_STATE", Constants.VOID_ARGUMENTS);
      }
      value[0] = (worker.getInitialTime() * 1000) / TIMESLICE; // number of timeslice to wait
   }

   /**
    * <tthView:method name="public" type="modifier"/>
    */
   public synchronized void unregisterWorker(final Worker worker) throws LSManagerException
   {
      // Fails for a worker whose job has already been scheduled, since the thread removed it from
      // the map at that point.
      final Object removed = workers.remove(worker);
      if (removed == null)
      {
         throw new LSManagerException(LSManagerExceptionHelper.COMPONENT, DefaultLocaleHelper.getDefaultLocale(),
               "WORKER_BAD_STATE", Constants.VOID_ARGUMENTS);
      }
      TraceLog.S("Worker unregistered."); //$NON-NLS-1$
   }

   //
   // Attributes list
   //
   // tthView:attribute
   private final static Scheduler SCHEDULER = new Scheduler();

   /**
    * Read once when the class is loaded; used both as the sleep length in milliseconds and as the
    * divisor for countdowns.
    */
   private static final int TIMESLICE = ManagersInstallParameters.getInstance().getInt(
         "com.torvevia.datafederator.managers.scheduler_time_slice");

   /**
    * Maps each waiting worker to its countdown array; it is read and changed only while holding
    * the Scheduler monitor.
    */
   private HashMap workers;

   private boolean started;

   private Thread currentThread = null;

   private static final String TIMESLICE_PARAMETER = "com.torvevia.datafederator.managers.scheduler_time_slice";

   /* ****************************************************************************************************************** */

   class SchedulerThread extends Thread
   {
      /**
       * One pass per timeslice: sleep, count down under the lock, run due jobs without the lock,
       * then decide under the lock whether to stop.
       */
      public void run()
      {
         boolean keepRunning = true;
         TraceLog.S("Scheduler started."); //$NON-NLS-1$
         // Reused on every pass and cleared after the jobs run.
         final ArrayList toBeDone = new ArrayList(3);

         while (keepRunning)
         {
            try
            {
               sleep(TIMESLICE);
            }
            catch (InterruptedException e)
            {
               // just continue but it is strange to be interrupted
            }

            // Locks the same object as the synchronized methods, so countdowns never change while
            // a worker registers, resets or unregisters.
            synchronized (SCHEDULER)
            {
               Map.Entry mapEntry;
               for (final Iterator i = workers.entrySet().iterator(); i.hasNext();)
               {
                  mapEntry = (Map.Entry) i.next();
                  final int[] value = (int[]) mapEntry.getValue();
                  value[0]--;
                  if (TraceLog.S.wouldTrace())
                  {
                     TraceLog.S("[" + mapEntry.getKey() + "] has " + value[0] + " timeslices before scheduling.");
                  }
                  // A worker is scheduled only when its decremented count equals exactly zero.
                  if (value[0] == 0)
                  {
                     toBeDone.add(mapEntry.getKey());
                     // Removing through the iterator avoids a ConcurrentModificationException
                     // while walking the entry set.
                     i.remove(); // remove from waiting list
                     TraceLog.S("Worker scheduled and removed."); //$NON-NLS-1$
                  }
               }
            }
            // Jobs run without the lock, so other threads can register, reset or unregister
            // workers while a slow job is running.
            for (int index = 0; index < toBeDone.size(); index++)
            {
               try
               {
                  ((Worker) toBeDone.get(index)).doJob();
               }
               catch (RuntimeException e)
               {
                  // Only RuntimeException is caught here, so one failing job does not stop the
                  // others or end the thread.
                  TraceLog.Error(e, "Worker job failed."); //$NON-NLS-1$
               }
            }
            toBeDone.clear(); // ready for next operation
            synchronized (SCHEDULER)
            { // checked after doJob() so that a worker registered again during doJob() is not lost
               if (workers.size() == 0)
               {
                  TraceLog.S("No more workers."); //$NON-NLS-1$
                  started = false;
                  currentThread = null;
                  keepRunning = false;
               }
            }
         }
         TraceLog.S("Scheduler suspended."); //$NON-NLS-1$
      }
   }

}
/**
 * <tthView:closeTag name="com.torvevia.tth.dtt.DttTestCaseMetaClass"> </tthView:closeTag>
 */
/**
 * <tthView:closeTag name="com.torvevia.tth.view.TthVObject"> </tthView:closeTag>
 */
