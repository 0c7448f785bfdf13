/*
 * Returns the same waiting time on every call and keeps a running total of what it has returned.
 * Each adjustment replaces the value, caps it at maxAllowed and clears the total.
 */
package com.torvevia.datafederator.server.managers.timemanager;

public class ConstantWaitingTime implements WaitingTimeSeries
{
   public int nextWaiting()
   {
      partialSum += value;
      return value;
   }

   public void adjust(final int multiplyFactor, final int divideFactor)
   {
      // Zero is raised to 1 before scaling so it can grow; note that 1 scaled by 3/5 still gives
      // 0.
      if (value == 0)
      {
         value = 1;
      }
      value = (value * multiplyFactor) / divideFactor;
      if (value > maxAllowed)
      {
         value = maxAllowed;
      }
      partialSum = 0;
   }

   public void reset()
   {
      value = initialValue;
      partialSum = 0;
   }

   public int previousWaiting()
   {
      // Shrinks the value to three fifths and returns it, adding it to the total.
      adjust(3, 5);
      partialSum += value;
      return value;
   }

   public void adjustToCurrentTotal()
   {
      // The total waited so far becomes the new constant value.
      value = partialSum;
      if (value > maxAllowed)
      {
         value = maxAllowed;
      }
      partialSum = 0;
   }

   public void adjustToValue(final int value)
   {
      this.value = value;
      if (this.value > maxAllowed)
      {
         this.value = maxAllowed;
      }
      partialSum = 0;
   }

   public ConstantWaitingTime(final int initialValue, final int maxAllowed)
   {
      this.initialValue = initialValue;
      value = initialValue;
      this.maxAllowed = maxAllowed;
      partialSum = 0;
   }

   private int initialValue;

   private int value;

   private int partialSum;

   private int maxAllowed;
}
