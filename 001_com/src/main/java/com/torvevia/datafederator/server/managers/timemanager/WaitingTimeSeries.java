/*
 * A stateful series of waiting times, whose running total the adjust methods reuse or reset.
 */
package com.torvevia.datafederator.server.managers.timemanager;

public interface WaitingTimeSeries
{
   int nextWaiting();

   int previousWaiting();

   void adjustToCurrentTotal();

   void adjustToValue(int value);

   void adjust(int multiplyFactor, int divideFactor);

   void reset();
}
