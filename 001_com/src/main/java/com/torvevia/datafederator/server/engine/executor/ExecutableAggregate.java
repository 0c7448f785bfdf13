package com.torvevia.datafederator.server.engine.executor;

import com.torvevia.datafederator.server.engine.AggregateFunction;
import com.torvevia.datafederator.server.engine.executor.holders.ValueHolder;
import com.torvevia.datafederator.server.legacycore.LSJdbcHelper;
import com.torvevia.datafederator.server.legacycore.LeSelectConversionException;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectInternalException;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

/**
 * An aggregate function that can be evaluated.
 * <p>
 * Each evaluation is made in 3 steps:
 * <ul>
 *  <li>init() is called to reset the intermediate result,
 *  <li>increment(...) is called for each value,
 *  <li>getValue() is called to get the result.
 * </ul>
 */
public abstract class ExecutableAggregate extends AggregateFunction {

   /**
    * Returns a value holder that holds the result.
    * 
    * @return A value holder that always holds the result.
    */
   abstract public ValueHolder getValueHolder();

   /**
    * Increments the aggregate function. For example, when computing a sum,
    * uses the value hold by the value holder.
    * 
    * @throws LeSelectConversionException if a cast error occurs.
    * @throws LeSelectException when the execution is canceled
    */
   abstract public void increment() throws LeSelectConversionException, LeSelectException;

   /**
    * Increments the aggregate function. For example, when computing a sum, uses the value in the
    * first column pointed by the tuple address.
    * 
    * @param ta the tuple address pointing to the value to get.
    * 
    * @throws LeSelectConversionException if a cast error occurs.
    * @throws LeSelectException when the execution is canceled
    */
   public void increment(TupleAddress ta) throws LeSelectConversionException, LeSelectException {
      // Column 0 of the tuple is used when no offset is given.
      increment(ta, 0);
   }

   /**
    * Increments the aggregate function. For example, when computing a sum, uses the value pointed by offsetTupleSource.
    * 
    * @param ta the tuple address pointing to the partial aggregate to use.
    * @param offsetTupleSource the column number.
    * 
    * @throws LeSelectConversionException if a cast error occurs.
    * @throws LeSelectException when the execution is canceled
    */
   abstract public void increment(TupleAddress ta, int offsetTupleSource)
      throws LeSelectConversionException, LeSelectException;

   /**
    * Initialize the aggregate function (reset the partial result).
    */
   abstract public void init();

   /**
    * Duplicates the aggregate function with its partial result.
    * <p>
    * The new instance will not share the same value holders.
    * 
    * @return The duplicated instance.
    * @throws LeSelectException
    */
   abstract public ExecutableAggregate duplicate() throws LeSelectException;

   /**
    * After last increment, do what you have to do to have this aggregate
    */
   public void finalStep() throws LeSelectConversionException {

   }

   /**
    * @return this aggregate function partial result in an array of ValueHolder's.
    */
   abstract public ValueHolder[] getRunningInfo();

   /**
    * Sets the aggregate a partial result.
    * 
    * @param runningInfo partial result to set the aggregate to.
    * @param offset the column number.
    * 
    * @throws LeSelectException if an exception occurs
    */
   abstract public void setRunningInfo(ValueHolder[] runningInfo, int offset) throws LeSelectException;

   /**
    * Updates the running info.
    * 
    * @param runningInfo array to update the running info in.
    * @param offsetInRunning the position to update in the array.
    * 
    * @throws LeSelectException if an exception occurs
    */
   abstract public void updateRunningInfo(ValueHolder[] runningInfo, int offsetInRunning)
      throws LeSelectException;

   /**
    * Computes an aggregate size.
    * 
    * @param aggregateId the aggregate function number.
    * @param argumentType the function argument type.
    * @param argumentSize the function argument size.
    * 
    * @return the aggregate function result size.
    * @throws LeSelectException if an exception occurs
    */
   public static int[] computeRunningSize(int aggregateId, int argumentType, int argumentSize)
      throws LeSelectException {
      // Each case returns one size per running-info value the aggregate keeps; the array length
      // must match what getRunningInfo returns for that aggregate.
      switch (aggregateId) {
         // Two slots, a flag followed by the running value, in that order.
         case AVG:
            // 2 running info: a flag and a running value
            return new int[] {
               LSJdbcHelper.wrapperTypeColumnSize(WrapperTypes.INTEGER, -1),
               LSJdbcHelper.wrapperTypeColumnSize(WrapperTypes.DECIMAL, argumentSize) };
         case COUNT:// 1 running info: a flag
            return new int[] { LSJdbcHelper.wrapperTypeColumnSize(WrapperTypes.INTEGER, -1) };
         // Cases 3 and 4 keep a single value whose size equals the argument size, unchanged.
         case MIN:
         case MAX:
            // 1 running info with the size of the argument
            return new int[] { argumentSize };
         case SUM:// 1 running info
            return new int[] { LSJdbcHelper.wrapperTypeColumnSize(WrapperTypes.DECIMAL, argumentSize) };
         // Any other aggregate number has no running size and is reported as an internal error
         // rather than guessed.
         default:
            throw new LeSelectInternalException("Internal exception : " +
               "it is not possible to compute the running size.");
      }

   }
}
