/*
 * Defines one monitoring category and creates and registers its sixteen message definitions once,
 * during class initialization. The static block builds the sole instance first, resets the id
 * counter, and then calls createMessageDef for each message in a fixed order. Each definition
 * therefore receives a sequential id from 0 to 15 that matches that order. A registration failure
 * is traced and recorded only in a flag that callers read through initializationFailed(). The
 * failing definition is still returned and assigned to its constant.
 */
package com.torvevia.datafederator.server.engine.executor.monitor;

import com.torvevia.datafederator.server.util.monitoring.CategoryDef;
import com.torvevia.datafederator.server.util.monitoring.Level;
import com.torvevia.datafederator.server.util.monitoring.MessageDef;
import com.torvevia.datafederator.server.util.monitoring.MonitorException;
import com.torvevia.datafederator.server.util.monitoring.constant.HasTimestamp;
import com.torvevia.datafederator.server.util.monitoring.constant.ValueType;
import com.sap.tracelog.TraceLog;

/**
Definition of the messages of the SubmittableOperator category.
*/
public class SubmittableOperatorCategory extends CategoryDef
{
   /**
    * Blank finals, each assigned once in the static block. Each one's id comes from its position
    * there: NAME gets 0, HI_RESPONSE_TIME gets 1, and EXCEPTION gets 15.
    */
   public final static MessageDef NAME;
   public final static MessageDef HI_RESPONSE_TIME;
   public final static MessageDef LO_RESPONSE_TIME;
   public final static MessageDef SUM_RESPONSE_TIME;
   public final static MessageDef AVG_RESPONSE_TIME;

   public final static MessageDef HI_OUTPUT_CARDINALITY;
   public final static MessageDef LO_OUTPUT_CARDINALITY;
   public final static MessageDef SUM_OUTPUT_CARDINALITY;
   public final static MessageDef AVG_OUTPUT_CARDINALITY;

   public final static MessageDef HI_OUTPUT_SIZE;
   public final static MessageDef LO_OUTPUT_SIZE;
   public final static MessageDef SUM_OUTPUT_SIZE;
   public final static MessageDef AVG_OUTPUT_SIZE;

   public final static MessageDef SOURCE_ADDRESS;
   public final static MessageDef SQL_QUERY;
   public final static MessageDef EXCEPTION;

   /**
    * Returns the instance that the static block built, so it is non-null once the class has been
    * initialized.
    */
   public static SubmittableOperatorCategory getInstance()
   {
      return INSTANCE;
   }

   /**
    * Private so that the static block creates the only instance.
    */
   private SubmittableOperatorCategory ()
   {
      super(CategoryDeclaration.SUBMITTABLE_OPERATOR.getPublicName());
   }

   /**
    * Builds a definition whose id is the current counter value, advances the counter, and
    * registers the definition on the instance. On a MonitorException the definition is still
    * returned, so its constant is set, but the category is flagged as failed. No later call clears
    * the flag.
    */
   private static MessageDef createMessageDef(
      final String messageDefName,
      final Level level,
      final HasTimestamp hasTimestamp,
      final ValueType valueType)
   {
      MessageDef messageDef =
         new MessageDef(
            INSTANCE,
            counter++,
            messageDefName,
            level,
            hasTimestamp,
            valueType
         );
      try
      {
         INSTANCE.addMessageDef(messageDef);
      }
      catch (MonitorException e)
      {
         TraceLog.Error(e, "Initialization failed.");
         initializationFailed = true;
      }
      return messageDef;
   }

   /**
    * Returns the constant 3, independent of how many definitions were registered.
    */
   public int getIdLength()
   {
      return ID_LENGTH;
   }

   public boolean initializationFailed()
   {
      return initializationFailed;
   }

   private final static SubmittableOperatorCategory INSTANCE;
   /**
    * Read and incremented by createMessageDef; after the static block it holds 16, the number of
    * definitions created.
    */
   private static int counter;
   private static final int ID_LENGTH = 3;

   /**
    * True if the category definition initialization failed.
    */
   private static boolean initializationFailed = false;

   // The instance must exist before the message definitions register themselves on it.
   static
   {
      // The flag's initializer sits above this block, and static initializers run in textual
      // order, so a failure recorded here is not overwritten by the false assignment. Moving the
      // flag declaration below this block would reset it after a failure.
      synchronized (SubmittableOperatorCategory.class)
      {
         INSTANCE = new SubmittableOperatorCategory();
         counter = 0;
         // Reordering these calls changes the ids the definitions receive, because ids come from
         // the counter in call order.
         NAME = createMessageDef("NAME", Level.L4, HasTimestamp.FALSE, ValueType.INT);
         HI_RESPONSE_TIME =
            createMessageDef("HI_RESPONSE_TIME", Level.L2, HasTimestamp.FALSE, ValueType.INT);
         LO_RESPONSE_TIME =
            createMessageDef("LO_RESPONSE_TIME", Level.L2, HasTimestamp.FALSE, ValueType.INT);
         SUM_RESPONSE_TIME =
            createMessageDef("SUM_RESPONSE_TIME", Level.L2, HasTimestamp.FALSE, ValueType.INT);
         AVG_RESPONSE_TIME =
            createMessageDef("AVG_RESPONSE_TIME", Level.L2, HasTimestamp.FALSE, ValueType.INT);

         // The cardinality group uses LONG values, while the response-time and output-size groups
         // use INT.
         HI_OUTPUT_CARDINALITY =
            createMessageDef("HI_OUTPUT_CARDINALITY", Level.L2, HasTimestamp.FALSE, ValueType.LONG);
         LO_OUTPUT_CARDINALITY =
            createMessageDef("LO_OUTPUT_CARDINALITY", Level.L2, HasTimestamp.FALSE, ValueType.LONG);
         SUM_OUTPUT_CARDINALITY =
            createMessageDef("SUM_OUTPUT_CARDINALITY", Level.L2, HasTimestamp.FALSE, ValueType.LONG);
         AVG_OUTPUT_CARDINALITY =
            createMessageDef("AVG_OUTPUT_CARDINALITY", Level.L2, HasTimestamp.FALSE, ValueType.LONG);

         HI_OUTPUT_SIZE =
            createMessageDef("HI_OUTPUT_SIZE", Level.L3, HasTimestamp.FALSE, ValueType.INT);
         LO_OUTPUT_SIZE =
            createMessageDef("LO_OUTPUT_SIZE", Level.L3, HasTimestamp.FALSE, ValueType.INT);
         SUM_OUTPUT_SIZE =
            createMessageDef("SUM_OUTPUT_SIZE", Level.L3, HasTimestamp.FALSE, ValueType.INT);
         AVG_OUTPUT_SIZE =
            createMessageDef("AVG_OUTPUT_SIZE", Level.L3, HasTimestamp.FALSE, ValueType.INT);

         // The three text-valued messages are defined at Level.L1, the same level code used by no
         // other group here.
         SOURCE_ADDRESS =
            createMessageDef("SOURCE_ADDRESS", Level.L1, HasTimestamp.FALSE, ValueType.TEXT);
         SQL_QUERY =
            createMessageDef("SQL_QUERY", Level.L1, HasTimestamp.FALSE, ValueType.TEXT);
         EXCEPTION =
            createMessageDef("EXCEPTION", Level.L1, HasTimestamp.FALSE, ValueType.TEXT);
      }
   }
}
