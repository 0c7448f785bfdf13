/*
 * Creates waiting-time series whose limits come from the managers install parameters, read again
 * on each call. Each call returns a new series with its own independent state.
 */
package com.torvevia.datafederator.server.managers.timemanager;

import com.torvevia.datafederator.server.api.ConnectionContext;
import com.torvevia.datafederator.server.managers.ManagersInstallParameters;

import java.util.Properties;

public class TimeManagerFactory
{

   /**
    * <tthView:method name="public" type="constructor"/>
    */
   public TimeManagerFactory(final Properties connectionProperties, final ConnectionContext connectionContext)
   {
      this.connectionProperties = connectionProperties;
      this.connectionContext = connectionContext;

   }

   public WaitingTimeSeries getBoundedLoseWaitingSeries(final int initialValue)
   {
      // Arguments in order: the initial value, then the start maximum lose, end maximum lose and
      // maximum wait parameters.
      return new BoundedLoseWaitingTime(initialValue, ManagersInstallParameters.getInstance().getInt(TIME_START_MAX_LOSE),
            ManagersInstallParameters.getInstance().getInt(TIME_END_MAX_LOSE), ManagersInstallParameters
                  .getInstance().getInt(TIME_MAX_WAIT));
   }

   public WaitingTimeSeries getConstantWaiting(final int initialValue)
   {
      // Only the maximum wait parameter applies to a constant series.
      return new ConstantWaitingTime(initialValue, ManagersInstallParameters.getInstance().getInt(TIME_MAX_WAIT));
   }

   Properties connectionProperties;

   private final ConnectionContext connectionContext;

   private final static String TIME_START_MAX_LOSE = "com.torvevia.datafederator.managers.time_start_max_lose";

   private final static String TIME_END_MAX_LOSE = "com.torvevia.datafederator.managers.time_end_max_lose";

   /**
    * Shared by both series types as their upper limit for a single waiting time.
    */
   private final static String TIME_MAX_WAIT = "com.torvevia.datafederator.managers.time_max_wait";
}
