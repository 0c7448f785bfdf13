/*
 * Adapts a connector wrapper's result set to the column types the engine expects, passing reads
 * straight through when the types already match. The constructor asks the wrapper whether it
 * converts types itself. If it does not, the constructor compares the wrapper's metadata column
 * types with the expected ones and builds a conversion holder of the actual type for each column
 * that differs. Each typed getter then either delegates to the wrapper or fills that holder
 * through setValue and asks it for the requested type. getCurrentTuple builds a whole row of
 * expected-type holders through those getters, next counts delivered rows in an optional
 * monitoring context, and wrapper failures are rethrown as LeSelect exceptions.
 */
package com.torvevia.datafederator.server.engine.executor.connector;

import com.torvevia.datafederator.common.LeSelectWarning;
import com.torvevia.datafederator.server.core.WrapperReference;
import com.torvevia.datafederator.server.legacycore.LeSelectConversionException;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectExceptionHelper;
import com.torvevia.datafederator.server.legacycore.LeSelectInternalException;
import com.torvevia.datafederator.server.legacycore.LeSelectReportedWrapperWarning;
import com.torvevia.datafederator.server.monitoring.SubmitExecutionInfo;
import com.torvevia.datafederator.server.util.typeconversions.BinaryHolder;
import com.torvevia.datafederator.server.util.typeconversions.BlobHolder;
import com.torvevia.datafederator.server.util.typeconversions.BooleanHolder;
import com.torvevia.datafederator.server.util.typeconversions.ConversionException;
import com.torvevia.datafederator.server.util.typeconversions.CreateException;
import com.torvevia.datafederator.server.util.typeconversions.DateHolder;
import com.torvevia.datafederator.server.util.typeconversions.DecimalHolder;
import com.torvevia.datafederator.server.util.typeconversions.DoubleHolder;
import com.torvevia.datafederator.server.util.typeconversions.IntHolder;
import com.torvevia.datafederator.server.util.typeconversions.StringHolder;
import com.torvevia.datafederator.server.util.typeconversions.TimeHolder;
import com.torvevia.datafederator.server.util.typeconversions.TimestampHolder;
import com.torvevia.datafederator.server.util.typeconversions.ValueHolder;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperResultSet;
import com.torvevia.datafederator.spi.wrapper.WrapperResultSetMetaData;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;
import com.torvevia.datafederator.spi.wrapper.WrapperWarning;
import com.sap.tracelog.TraceLog;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

public class RemoteResultSet
    implements ConnectorResultSet {
   /**
    * Wrapper reference, used here only to build the LeSelect exceptions that wrap wrapper
    * failures.
    */
   private final WrapperReference wr;

   /**
    * Underlying wrapper result set; every read, next, wasNull, warning and close call goes to it.
    */
   private final WrapperResultSet wrs;

   private boolean isClosed = false;

   /**
    * Null when no conversion is set up at all, either because the wrapper converts itself or
    * because it gave no metadata. Otherwise it has one entry per column: null where the actual
    * type equals the expected one, else a reusable holder of the wrapper's actual type.
    */
   private ValueHolder[] holders = null;// Used only on conversion

   /**
    * Column types reported by the wrapper metadata, filled only when holders is built and indexed
    * the same way, 0-based.
    */
   private int[] actualTypes = null;// Used only when conversion is necessary

   /**
    * Engine-side types, one per column in order; its length is the column count checked against
    * the metadata and the size of every tuple.
    */
   private final int[] expectedTypes;

   private WrapperResultSetMetaData metadata;

   // whether the wrapper result set needs conversions done on this side
   private boolean needConversion;
   /**
    * Monitoring context for row counts; it may be null, in which case next counts nothing.
    */
   private SubmitExecutionInfo submitExecutionContext;

   /**
    * Wraps a wrapper result set and sets up type conversions when the wrapper does not support them.
    *
    * @param wr
    * @param wrs
    * @param expectedTypes
    * @throws LeSelectException
    */
   protected RemoteResultSet(WrapperReference wr,
                             WrapperResultSet wrs,
                             int[] expectedTypes,
                             SubmitExecutionInfo executionContext)
      throws LeSelectException {
      this.wrs = wrs;
      this.wr = wr;
      this.expectedTypes = expectedTypes;
      submitExecutionContext = executionContext;
      TraceLog.S("size of expected types: " + expectedTypes.length);

      try {
         // When the wrapper reports that it handles conversions itself, holders stays null and
         // every getter passes straight through to the wrapper.
         needConversion = !wrs.supportsConversions(); // exception can be thrown
         if(!needConversion){
            return;
         }
      } catch (WrapperException e) {
         // Checked wrapper failures and any other exception from the wrapper go through different
         // helpers, a split repeated in every method below.
         throw LeSelectExceptionHelper.createFromWrapper(wr, e);
      } catch (Exception e) {
         throw LeSelectExceptionHelper.createFromBadWrapper(wr, e);
      }

      int count;
      try {
         // Initializes the type conversion stuff
         metadata = wrs.getMetaData(); // exception can be thrown
         if (metadata == null) {
            return; // no conversion is possible without metadata
         }
         count = metadata.getColumnCount(); // exception can be thrown
      } catch (WrapperException e) {
         throw LeSelectExceptionHelper.createFromWrapper(wr, e);
      } catch (Exception e) {
         throw LeSelectExceptionHelper.createFromBadWrapper(wr, e);
      }

      // Allocated before the count check; if the counts differ the constructor throws, so the
      // array is never used.
      actualTypes = new int[expectedTypes.length]; // Types returned by the wrapper

      // A column count mismatch is fatal. For example, 3 expected types against 4 metadata columns
      // throws here instead of letting 1-based indexes misalign.
      if (expectedTypes.length != count) {
         throw new LeSelectInternalException("Wrong number of columns in wrapper returned result set.  Was expecting " +
                                             expectedTypes.length + " columns, found " + count);
      }

      // Must run after actualTypes exists and the counts agree, because it fills actualTypes and
      // sizes holders from expectedTypes.
      createTupleStorage(); // exception can be thrown
   }

   /**
    * Repeated calls do nothing: isClosed is set only after wrs.close() returns, so later calls
    * skip the wrapper.
    */
   public void close() {
      if (isClosed) {
         return;
      }

      wrs.close();
      isClosed = true;
   }

   /**
    * Compares each column's metadata type (1-based) with the expected type (0-based) and creates a
    * holder of the actual type only where they differ. For example, if INTEGER is expected but the
    * wrapper reports STRING for column 2, actualTypes[1] becomes STRING and holders[1] a holder
    * for STRING, while matching columns get null. An actual type that ValueHolder cannot create
    * raises an internal exception.
    */
   private void createTupleStorage()
      throws LeSelectException {
      holders = new ValueHolder[expectedTypes.length];
      for (int i = 0; i < expectedTypes.length; i++) {
         actualTypes[i] = getColumnType(metadata, i + 1);
         if (actualTypes[i] != expectedTypes[i]) {
            TraceLog.S("Type mismatch in wrapper returned result set. Activating conversion");

            try{
               holders[i] = ValueHolder.createValueHolder(getColumnType(metadata, i + 1)); // exception can be thrown
            } catch (CreateException e){
               TraceLog.Error("Unknown wrapper type");
               throw new LeSelectInternalException(e.getMessage());
            }

         }
         else {
            holders[i] = null;
         }
      }
   }

   /**
    * Every typed getter follows this pattern. With no holder for the column, the wrapper value is
    * returned unchanged; otherwise setValue reads it under the wrapper's actual type and the
    * holder converts it. For example, getInt on a STRING column runs wrs.getString and then
    * intValue(). Conversion failures become LeSelectConversionException.
    */
   public BigDecimal getBigDecimal(int columnIndex)
      throws LeSelectException {
      try {
         return (holders == null || holders[columnIndex - 1] == null) ? wrs.getBigDecimal(columnIndex) : setValue(columnIndex).decimalValue();

      } catch (ConversionException e){
         throw new LeSelectConversionException(e);
      } catch (WrapperException e) {
         throw LeSelectExceptionHelper.createFromWrapper(wr, e);
      } catch (Exception e) {
         throw LeSelectExceptionHelper.createFromBadWrapper(wr, e);
      }
   }

   public InputStream getBinaryStream(int columnIndex)
      throws LeSelectException {
      try {
         return (holders == null || holders[columnIndex - 1] == null) ? wrs.getBinaryStream(columnIndex) : setValue(columnIndex).binaryValue();

      } catch (ConversionException e){
         throw new LeSelectConversionException(e);
      } catch (WrapperException e) {
         throw LeSelectExceptionHelper.createFromWrapper(wr, e);
      } catch (Exception e) {
         throw LeSelectExceptionHelper.createFromBadWrapper(wr, e);
      }
   }

   public Blob getBlob(int columnIndex)
      throws LeSelectException {
      try {
         return (holders == null || holders[columnIndex - 1] == null) ? wrs.getBlob(columnIndex) : setValue(columnIndex).blobValue();

      } catch (ConversionException e){
         throw new LeSelectConversionException(e);
      } catch (WrapperException e) {
         throw LeSelectExceptionHelper.createFromWrapper(wr, e);
      } catch (Exception e) {
         throw LeSelectExceptionHelper.createFromBadWrapper(wr, e);
      }
   }

   public boolean getBoolean(int columnIndex)
      throws LeSelectException {
      try {
         return (holders == null || holders[columnIndex - 1] == null) ? wrs.getBoolean(columnIndex) : setValue(columnIndex).booleanValue();

      } catch (ConversionException e){
         throw new LeSelectConversionException(e);
      } catch (WrapperException e) {
         throw LeSelectExceptionHelper.createFromWrapper(wr, e);
      } catch (Exception e) {
         throw LeSelectExceptionHelper.createFromBadWrapper(wr, e);
      }
   }

   /**
    * Reads a 1-based column's type from the metadata and wraps wrapper failures the same way the
    * getters do; createTupleStorage uses it.
    */
   private int getColumnType(WrapperResultSetMetaData md, int i)
      throws LeSelectException {
      try {
         return md.getColumnType(i);

      } catch (WrapperException e) {
         throw LeSelectExceptionHelper.createFromWrapper(wr, e);
      } catch (Exception e) {
         throw LeSelectExceptionHelper.createFromBadWrapper(wr, e);
      }
   }

   /**
    * Reads every column into fresh holders of the expected types, through this class's typed
    * getters so that the conversion holders are used where needed.
    */
   public ValueHolder[] getCurrentTuple()
      throws LeSelectException {
      // Holder index i maps to column i + 1, because the getters are 1-based while the array is
      // 0-based.
      ValueHolder tuple[] = new ValueHolder[expectedTypes.length];
      for (int i = 0; i < expectedTypes.length; i++) {
         try {
            tuple[i] = getValue(i + 1);

         } catch (WrapperException e) {
            throw LeSelectExceptionHelper.createFromWrapper(wr, e);
         } catch (CreateException e) {
            throw new LeSelectInternalException(e.getMessage());
         }
      }
      return tuple;
   }

   public Date getDate(int columnIndex)
      throws LeSelectException {
      try {
         return (holders == null || holders[columnIndex - 1] == null) ? wrs.getDate(columnIndex) : setValue(columnIndex).dateValue();

      } catch (ConversionException e){
         throw new LeSelectConversionException(e);
      } catch (WrapperException e) {
         throw LeSelectExceptionHelper.createFromWrapper(wr, e);
      } catch (Exception e) {
         throw LeSelectExceptionHelper.createFromBadWrapper(wr, e);
      }
   }

   /**
    * Same delegate-or-convert pattern as getBigDecimal; a converted value comes from the holder's
    * doubleValue().
    */
   public double getDouble(int columnIndex)
      throws LeSelectException {
      try {
         return (holders == null || holders[columnIndex - 1] == null) ? wrs.getDouble(columnIndex) : setValue(columnIndex).doubleValue();

      } catch (ConversionException e){
         throw new LeSelectConversionException(e);
      } catch (WrapperException e) {
         throw LeSelectExceptionHelper.createFromWrapper(wr, e);
      } catch (Exception e) {
         throw LeSelectExceptionHelper.createFromBadWrapper(wr, e);
      }
   }

   public int getInt(int columnIndex)
      throws LeSelectException {
      try {
         return (holders == null || holders[columnIndex - 1] == null) ? wrs.getInt(columnIndex) : setValue(columnIndex).intValue();

      } catch (ConversionException e){
         throw new LeSelectConversionException(e);
      } catch (WrapperException e) {
         throw LeSelectExceptionHelper.createFromWrapper(wr, e);
      } catch (Exception e) {
         throw LeSelectExceptionHelper.createFromBadWrapper(wr, e);
      }
   }

   public String getString(int columnIndex)
      throws LeSelectException {
      try {
         return (holders == null || holders[columnIndex - 1] == null) ? wrs.getString(columnIndex) : setValue(columnIndex).stringValue();

      } catch (ConversionException e){
         throw new LeSelectConversionException(e);
      } catch (WrapperException e) {
         throw LeSelectExceptionHelper.createFromWrapper(wr, e);
      } catch (Exception e) {
         throw LeSelectExceptionHelper.createFromBadWrapper(wr, e);
      }
   }

   public Time getTime(int columnIndex)
      throws LeSelectException {
      try {
         return (holders == null || holders[columnIndex - 1] == null) ? wrs.getTime(columnIndex) : setValue(columnIndex).timeValue();

      } catch (ConversionException e){
         throw new LeSelectConversionException(e);
      } catch (WrapperException e) {
         throw LeSelectExceptionHelper.createFromWrapper(wr, e);
      } catch (Exception e) {
         throw LeSelectExceptionHelper.createFromBadWrapper(wr, e);
      }
   }

   /**
    * Same pattern again, ending with the holder's timestampValue() for converted columns.
    */
   public Timestamp getTimestamp(int columnIndex)
      throws LeSelectException {
      try {
         return (holders == null || holders[columnIndex - 1] == null) ? wrs.getTimestamp(columnIndex) : setValue(columnIndex).timestampValue();
      } catch (ConversionException e) {
         throw new LeSelectConversionException(e);
      } catch (WrapperException e) {
         throw LeSelectExceptionHelper.createFromWrapper(wr, e);
      } catch (Exception e) {
         throw LeSelectExceptionHelper.createFromBadWrapper(wr, e);
      }
   }

   private ValueHolder getValue(int i)
      throws WrapperException, CreateException, LeSelectException {
      // unlike setValue, a fresh holder of the expected type is created here
      ValueHolder holder = ValueHolder.createValueHolder(expectedTypes[i - 1]);
      int type = expectedTypes[i - 1];
      // Each case fills the expected-type holder through this class's own getter, so a mismatched
      // column is already converted before it is stored.
      switch (type) {
         case WrapperTypes.INTEGER:
            ((IntHolder) holder).value = getInt(i);
            break;
         case WrapperTypes.STRING:
            ((StringHolder) holder).value = getString(i);
            break;
         case WrapperTypes.DOUBLE:
            ((DoubleHolder) holder).value = getDouble(i);
            break;
         case WrapperTypes.BOOLEAN:
            ((BooleanHolder) holder).value = getBoolean(i);
            break;
         // A NULL expected type reads nothing from the wrapper and leaves the holder as created.
         case WrapperTypes.NULL:
            break;
         case WrapperTypes.BINARY:
            ((BinaryHolder) holder).value = getBinaryStream(i);
            break;
         case WrapperTypes.TIMESTAMP:
            ((TimestampHolder) holder).value = getTimestamp(i);
            break;
         case WrapperTypes.DATE:
            ((DateHolder) holder).value = getDate(i);
            break;
         case WrapperTypes.TIME:
            ((TimeHolder) holder).value = getTime(i);
            break;
         case WrapperTypes.DECIMAL:
            ((DecimalHolder) holder).value = getBigDecimal(i);
            break;
         case WrapperTypes.BLOB:
            ((BlobHolder) holder).value = getBlob(i);
            break;
         // An unknown expected type aborts with an Error rather than a LeSelectException, so
         // callers catching LeSelectException do not see it.
         default:
            TraceLog.Error("Unknown wrapper type: "+type);
            throw new Error("Unknown wrapper type: "+type);
      }
      // wasNull reports on the last wrapper read, which for a converted column is setValue's read
      // of the same column; it must therefore come after the getter call.
      holder.isNull = wrs.wasNull();
      return holder;
   }

   /**
    * Returns null when the wrapper has no warning, otherwise the wrapper warning wrapped as a
    * reported wrapper warning.
    */
   public LeSelectWarning getWarnings()
      throws LeSelectException {
      try {
         WrapperWarning wrapperWarning = wrs.getWarnings();
         return (wrapperWarning != null) ? new LeSelectReportedWrapperWarning(wrapperWarning) : null;

      } catch (WrapperException e) {
         throw LeSelectExceptionHelper.createFromWrapper(wr, e);
      } catch (Exception e) {
         throw LeSelectExceptionHelper.createFromBadWrapper(wr, e);
      }
   }

   public boolean isClosed() {
      return isClosed;
   }

   public boolean next()
      throws LeSelectException {
      try {
         boolean hasNext = wrs.next();
         // Only rows actually delivered are counted; the final false that signals the end of data
         // adds nothing.
         if (hasNext && submitExecutionContext != null) {
            submitExecutionContext.incrementOutputTupleCount();
         }
         return hasNext;
         
      } catch (WrapperException e) {
         e.printStackTrace();
         throw LeSelectExceptionHelper.createFromWrapper(wr, e);
      } catch (Exception e) {
         throw LeSelectExceptionHelper.createFromBadWrapper(wr, e);
      }
   }

   /**
    * Fills the conversion holder of a column with the value read using the wrapper's actual type.
    * @param i index gives the index in holders, the index in actualTypes is the same since they have the same length
    *
    * @return ValueHolder
    * @throws WrapperException
    */
   private ValueHolder setValue(int i)
      throws WrapperException {
      ValueHolder holder = holders[i - 1];// reuses the holder created in createTupleStorage
      // The read uses the actual type rather than the expected one, so the wrapper is asked for
      // the value in the form its metadata reports.
      int type = actualTypes[i - 1];
      switch (type) {
         case WrapperTypes.INTEGER:
            ((IntHolder) holder).value = wrs.getInt(i);
            break;
         case WrapperTypes.STRING:
            ((StringHolder) holder).value = wrs.getString(i);
            break;
         case WrapperTypes.DOUBLE:
            ((DoubleHolder) holder).value = wrs.getDouble(i);
            break;
         case WrapperTypes.BOOLEAN:
            ((BooleanHolder) holder).value = wrs.getBoolean(i);
            break;
         // For NULL nothing is read, and the holder keeps whatever an earlier call stored in it.
         case WrapperTypes.NULL:
            break;
         case WrapperTypes.BINARY:
            ((BinaryHolder) holder).value = wrs.getBinaryStream(i);
            break;
         case WrapperTypes.TIMESTAMP:
            ((TimestampHolder) holder).value = wrs.getTimestamp(i);
            break;
         case WrapperTypes.DATE:
            ((DateHolder) holder).value = wrs.getDate(i);
            break;
         case WrapperTypes.TIME:
            ((TimeHolder) holder).value = wrs.getTime(i);
            break;
         case WrapperTypes.DECIMAL:
            ((DecimalHolder) holder).value = wrs.getBigDecimal(i);
            break;
         case WrapperTypes.BLOB:
            ((BlobHolder) holder).value = wrs.getBlob(i);
            break;
         default:
            TraceLog.Error("Unknown wrapper type: "+type);
            throw new Error("Unknown wrapper type: "+type);
      }
      // The same holder instance comes back on every call for this column, so each read overwrites
      // the previous value.
      return holder;
   }

   /**
    * Reports on the last column read from the wrapper, including reads done inside setValue for
    * converted columns.
    */
   public boolean wasNull()
      throws LeSelectException {
      try {
         return wrs.wasNull();

      } catch (WrapperException e) {
         throw LeSelectExceptionHelper.createFromWrapper(wr, e);
      } catch (Exception e) {
         throw LeSelectExceptionHelper.createFromBadWrapper(wr, e);
      }
   }

}
