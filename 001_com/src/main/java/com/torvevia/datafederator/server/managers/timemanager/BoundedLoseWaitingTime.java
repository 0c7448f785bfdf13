/*
 * Produces a growing series of waiting times. Each value is repeated a number of times and then
 * multiplied by startMaximumLose * 100 / (endMaximumLose * (100 - startMaximumLose)), unless that
 * would pass maxAllowed. partialSum and previousPartialSum track the total of the values returned.
 * The adjust methods use that total to rescale initialWaiting and restart the series, and
 * previousWaiting steps back a level. The constructor divides by endMaximumLose, so it must not be
 * zero.
 */
package com.torvevia.datafederator.server.managers.timemanager;

/*
 * <tthView:class name="com.torvevia.tth.view.TthVObject"> <tthView:class
 * name="com.torvevia.tth.dttest.DttTestCaseMetaClass"> <tthView:class
 * name="com.torvevia.datafederator.server.managers.timemanager.BoundedLoseWaitingTime">
 */

public class BoundedLoseWaitingTime implements WaitingTimeSeries
{

   // Series of waiting times whose step grows so that the percentage of waiting lost stays
   // bounded by startMaximumLose and endMaximumLose, without exceeding maxAllowed.

   /* ****************************************************************************************************************** */
   /*                                                       SIMPLE METHODS                                               */
   /* ****************************************************************************************************************** */
   /**
    * <tthView:method name="public" type="factory"/>
    */
   public int nextWaiting()
   {
      // A value set by adjustToValue is returned once without advancing the substep count.
      if (jumpValue != 0)
      {
         final int result = jumpValue;
         jumpValue = 0;
         previousPartialSum = partialSum;
         partialSum += result;
         return result;
      }
      currentSubStep++;
      // For example, with initialWaiting 5, startMaximumLose 20 and endMaximumLose 10, the first
      // 10 calls return 5. The 11th call computes 5 * 20 * 100 / (10 * 80) = 12, and then 12 is
      // repeated (2000 - 1000) / 200 + 1 = 6 times.
      if (currentSubStep > currentY)
      {
         final int newX = (currentX * startMaximumLose * 100) / (endMaximumLose * (100 - startMaximumLose));

         if (newX <= maxAllowed)
         {
            // Integer division can leave small values unchanged, so the value is raised by one to
            // make sure the series still grows.
            if (newX == currentX)
            {
               currentX = newX + 1;
            }
            else
            {
               currentX = newX;
            }
            currentStep++;
         }
         else
         {
            // The current value is kept and its repetitions restart, so once the limit would be
            // passed the series repeats this value.
            maxAllowedExceeded = true;
         }
         currentSubStep = 1;
         if (currentStep > 1)
         {
            currentY = (((100 * startMaximumLose) - (100 * endMaximumLose)) / (startMaximumLose * endMaximumLose)) + 1;
         }
      }
      previousPartialSum = partialSum;
      partialSum += currentX;
      return currentX;
   }

   public void adjust(final int multiplyFactor, final int divideFactor)
   {
      // Clamped to between 1 and maxAllowed; the new initial value only takes effect at the next
      // reset.
      initialWaiting = (initialWaiting * multiplyFactor) / divideFactor;
      if (initialWaiting == 0)
      {
         initialWaiting = 1;
      }
      if (initialWaiting > maxAllowed)
      {
         initialWaiting = maxAllowed;
      }
      partialSum = 0;
      previousPartialSum = 0;
   }

   /**
    * <tthView:method name="public" type="factory"/>
    */
   public void reset()
   {
      currentX = initialWaiting;
      currentY = 100 / endMaximumLose;
      currentStep = 1;
      currentSubStep = 0;
      partialSum = 0;
      previousPartialSum = 0;
      maxAllowedExceeded = false;
      jumpValue = 0;
   }

   public int previousWaiting()
   {
      if (currentStep > 1)
      {
         currentStep--;
         // The inverse of the growth factor; rounding may not return the earlier value, so 12 with
         // the numbers above becomes 9600 / 2000 = 4.
         final int newX = (currentX * (endMaximumLose * (100 - startMaximumLose))) / (startMaximumLose * 100);
         if ((newX == currentX) && (newX > 1))
         {
            currentX = newX - 1;
         }
         else
         {
            currentX = newX;
         }
         if (currentStep == 1)
         {
            currentY = 100 / endMaximumLose;
         }
         else
         {
            currentY = (((100 * startMaximumLose) - (100 * endMaximumLose)) / (startMaximumLose * endMaximumLose)) + 1;
         }
      }
      else
      {
         // At the first level there is nothing to step back to, so the initial value shrinks to
         // three fifths and the series restarts.
         adjust(3, 5);
         reset();
      }
      currentSubStep = 1;
      previousPartialSum = partialSum;
      partialSum += currentX;
      return currentX;
   }

   public void adjustToCurrentTotal()
   {
      // Targets the middle of the last waiting time; for example, totals of 50 then 62 give 62 - 6
      // = 56.
      adjustToValue(partialSum - ((partialSum - previousPartialSum) / 2));
   }

   public void adjustToValue(int value)
   {
      if (value > maxAllowed)
      {
         value = maxAllowed;
      }
      // The series restarts at endMaximumLose percent of the target, for example 56 * 10 / 100 =
      // 5, but at least 1.
      initialWaiting = value * endMaximumLose / 100;
      if (initialWaiting == 0)
      {
         initialWaiting = 1;
      }
      reset();
      // Walks the series forward until its total reaches the target, leaving the level and step
      // size positioned as they would be after that much waiting.
      while (partialSum < value)
      {
         nextWaiting();
      }
      // The next call then returns the target itself, and the running total restarts from zero.
      jumpValue = value;
      partialSum = 0;
   }

   /**
    * <tthView:method name="public" type="constructor"/>
    */
   public BoundedLoseWaitingTime(final int initialWaiting, final int startMaximumLose, final int endMaximumLose,
         final int maxAllowedWaiting)
   {
      this.initialWaiting = initialWaiting;
      this.startMaximumLose = startMaximumLose;
      this.endMaximumLose = endMaximumLose;
      maxAllowed = maxAllowedWaiting;

      currentX = initialWaiting;
      currentY = 100 / endMaximumLose;
      currentStep = 1;
      currentSubStep = 0;
      partialSum = 0;
      previousPartialSum = 0;
      maxAllowedExceeded = false;
      jumpValue = 0;

   }

   private int initialWaiting; // starting value for block of try
   private int startMaximumLose; // starting value for maximum loose
   private int endMaximumLose; // maximum loose for last try
   private int currentX; // current waiting time
   /**
    * How many times the current value is returned before it grows: 100 / endMaximumLose at the
    * first level, fewer at later ones.
    */
   private int currentY;
   private int currentStep;
   private int currentSubStep;
   private int partialSum; // sum of the waiting times returned so far
   private int previousPartialSum; // partial sum before the last waiting time
   private int maxAllowed;
   private boolean maxAllowedExceeded;
   private int jumpValue; // value returned once by the next call to nextWaiting()

}
/**
 * <tthView:closeTag name="com.torvevia.tth.dtt.DttTestCaseMetaClass"> </tthView:closeTag>
 */
/**
 * <tthView:closeTag name="com.torvevia.tth.view.TthVObject"> </tthView:closeTag>
 */
