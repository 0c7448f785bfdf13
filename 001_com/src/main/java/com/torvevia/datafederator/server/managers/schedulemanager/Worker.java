/*
 * Base class for a job that the Scheduler runs once, after the delay given to the constructor. A
 * subclass supplies doJob. The scheduler stores its countdown array through setTimerRef, and
 * resetTimer uses it to restart a pending countdown.
 */
package com.torvevia.datafederator.server.managers.schedulemanager;

import com.torvevia.datafederator.server.managers.LSManagerException;

/**
 * <tthView:method name="public" type="constructor"/>
 */
public abstract class Worker
{
   /* ****************************************************************************************************************** */
   /*                                                       SIMPLE METHODS                                               */
   /* ****************************************************************************************************************** */

   final int getInitialTime()
   {
      return initialTime;
   }

   /**
    * Called on the scheduler thread after the worker has been removed from the scheduler's map; a
    * RuntimeException thrown here is logged, not propagated.
    */
   public abstract void doJob();

   /**
    * <tthView:method name="public" type="modifier"/>
    */
   public final void resetTimer() throws LSManagerException
   {
      // Throws LSManagerException if the worker was never registered or its countdown has already
      // run out.
      Scheduler.getInstance().resetWorkerTimer(this);
   }

   public Worker(final int time)
   {
      initialTime = time;
   }

   final void setTimerRef(final Object ref)
   {
      this.ref = ref;
   }

   final Object getTimerRef()
   {
      return ref;
   }

   //
   // Attributes list
   //
   // tthView:attribute
   private int initialTime;

   /**
    * The int[] countdown shared with the Scheduler's map; it stays null until registration.
    */
   private Object ref;

   /* ****************************************************************************************************************** */

}
/**
 * <tthView:closeTag name="com.torvevia.tth.dtt.DttTestCaseMetaClass"> </tthView:closeTag>
 */
/**
 * <tthView:closeTag name="com.torvevia.tth.view.TthVObject"> </tthView:closeTag>
 */
