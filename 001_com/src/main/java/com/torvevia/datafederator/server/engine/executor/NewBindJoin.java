/*
 * Executes a bind join: each left row is copied, its key columns become parameters of a prepared
 * query on the right source, and every row that query returns is joined to the stored left row. A
 * background BindAccess thread runs the queries. It takes parameter sets from a shared BindingSet
 * and publishes result sets into a BindingResultSet, on whose monitor this node waits. Left rows
 * wait in a map keyed by a bind tuple id until their results arrive; their holder arrays come
 * from, and go back to, a stack of preallocated slots. open must precede next, and the first next
 * prepares the statement and starts the thread; close stops the thread, runs it once more and
 * resets the node. With the outer flag, a left row whose result is empty yields one row with null
 * right columns.
 */
package com.torvevia.datafederator.server.engine.executor;

import com.torvevia.datafederator.server.core.WrapperReference;
import com.torvevia.datafederator.server.engine.QueryEngineExceptionHelper;
import com.torvevia.datafederator.server.engine.QueryPlan;
import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.engine.executor.connector.Connector;
import com.torvevia.datafederator.server.engine.executor.connector.ConnectorPreparedStatement;
import com.torvevia.datafederator.server.engine.executor.connector.ConnectorResultSet;
import com.torvevia.datafederator.server.engine.executor.holders.ValueHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.metadata.ServerSource;
import com.torvevia.datafederator.server.metadata.Source;
import com.torvevia.datafederator.server.monitoring.OperatorInfo;
import com.torvevia.datafederator.server.monitoring.SchemaInfo;
import com.torvevia.datafederator.server.monitoring.SubmitExecutionInfo;
import com.torvevia.datafederator.server.monitoring.SubmitInfo;
import com.torvevia.datafederator.spi.wrapper.TranslationContext;
import com.torvevia.datafederator.spi.wrapper.WrapperExpressionTranslator;
import com.torvevia.datafederator.spi.wrapper.WrapperQuery;
import com.torvevia.datafederator.spi.wrapper.WrapperQueryContext;
import com.torvevia.datafederator.spi.wrapper.WrapperQueryParameterSet;
import com.sap.tracelog.TraceLog;

import java.sql.SQLWarning;
import java.util.HashMap;
import java.util.Stack;

/**
 * Output rows are all left columns followed by all right columns; columnsToRetain then selects
 * which of them are exposed.
 */
public final class NewBindJoin extends ExecutableNode {

   @SuppressWarnings("rawtypes")
   private Connector wrapperConnection;

   private WrapperReference wrapperReference;

   private ExecutableNode leftPlan;

   private SubmitableBindAccess rightPlan;

   /**
    * Indices into the left output row; the values at these positions, in this order, become the
    * query parameters P0, P1, and so on.
    */
   private int[] leftKeys;

   /**
    * Type code of every left output column, indexed by column position.
    */
   private int[] leftTypes;

   private int leftColumnCount;

   /**
    * Number of right columns; outVars holds leftColumnCount + rightColumnCount holders.
    */
   private int rightColumnCount;

   // holders to receive the left input variables
   private ValueHolder[] leftInput;

   // the result variables
   private ValueHolder[] outVars;

   /**
    * Becomes false once the left plan is exhausted; after that no more left rows are fed into the
    * binding set.
    */
   private boolean leftHasNext = true;

   // true for a left outer bind join (null-padded rows when the right side has no match)
   private boolean produceOuter = false;

   // left tuples waiting for their bind results, keyed by bind tuple id
   private HashMap waitingTuples = null;

   // the thread executing the BindAccess
   private Thread bindAccessThread = null;

   // the BindAccess object itself
   private BindAccess bindAccess = null;

   /**
    * Monitoring info for the right-side bind access, carrying the right schema, parameter schema,
    * native and DF query text and any exception raised by a bind query.
    */
   private SubmitInfo bindOperatorContext = null;

   static final int STATE_INIT = 0;

   static final int STATE_NEXT = 1;

   static final int STATE_END = 2;

   /**
    * -1 means not started: the first next pulls a left row and calls init. STATE_INIT moves on to
    * STATE_NEXT, where rows come from nextTuple, and STATE_END returns false.
    */
   private int state = -1;

   /**
    * Filled by the BindAccess thread with one result set, or an exception, per bind tuple; the
    * consumer waits on its monitor.
    */
   private BindingResultSet bindingResultSet = null;

   /**
    * Queue of parameter sets read by the BindAccess thread; its capacity is the number of left
    * rows allowed to wait.
    */
   private BindingSet bindingSet = null;

   /**
    * Free list of holder arrays pushed in pairs (left row copy first, parameters second), so each
    * pop yields the parameters first.
    */
   private Stack vhSlots;

   /**
    * Source of bind tuple ids, incremented once per left row placed in the binding set and set
    * back to 0 by reset.
    */
   private long currentId = 0;

   // the prepared statement for the right plan query
   @SuppressWarnings("rawtypes")
   private ConnectorPreparedStatement preparedStatement = null;

   /**
    * Result set being drained for the current bind tuple; null between bind tuples.
    */
   private ConnectorResultSet currentRs = null;

   WrapperQuery wrapperQuery;

   /**
    * Timing info for the current result set, taken from bindingResultSet and closed and cleared
    * once its rows run out.
    */
   private SubmitExecutionInfo threadExecutionContext;

   private Source source;

   /**
    * Multiplier from concurrent queries to waiting left rows; with one concurrent query it gives a
    * single slot.
    */
   private static final int COEF_WT = 1;

   NewBindJoin(int bindJoinId, int bindAccesId, QueryPlan leftPlan, ServerSource source, QueryPlan rightPlan,
               int[] leftKeys, int[] columnsToRetain, boolean isOuter, ServerQueryContext queryContext)
         throws LeSelectException {
      super(bindJoinId, queryContext);
      this.leftPlan = (ExecutableNode)leftPlan;
      this.rightPlan = (SubmitableBindAccess)rightPlan;
      this.leftKeys = leftKeys;
      this.produceOuter = isOuter;
      this.source = source;

      this.wrapperReference = source.getWrapperReference();

      // These are the left plan's own holders, whose contents change on every leftPlan.next;
      // putWaitingTuple therefore stores copies.
      leftInput = this.leftPlan.getOutputVariables();
      leftColumnCount = this.leftPlan.getOutputColumns();
      leftTypes = new int[leftColumnCount];
      for (int i = 0; i < leftColumnCount; i++)
         leftTypes[i] = this.leftPlan.getOutputType(i);
      int[] rightTypes = this.rightPlan.getOutputTypes();
      rightColumnCount = rightTypes.length;

      int cols = leftColumnCount + rightColumnCount;
      outVars = new ValueHolder[cols];
      for (int i = 0; i < cols; i++) {
         // With 3 left and 2 right columns there are 5 holders; index 3 takes rightTypes[0] and
         // index 4 takes rightTypes[1].
         int type = i < leftColumnCount ? leftTypes[i] : rightTypes[i - leftColumnCount];
         outVars[i] = ValueHolder.createValueHolder(type);
      }
      // rightVars share the tail of outVars, so the schema registered for the bind access
      // describes the same holders that constructOutput fills.
      ValueHolder[] rightVars = new ValueHolder[rightColumnCount];
      for (int i = 0; i < rightColumnCount; i++)
         rightVars[i] = outVars[leftColumnCount + i];

      bindOperatorContext = new SubmitInfo(NodeType.BIND_ACCESS, bindAccesId, getQueryContext());
      bindOperatorContext.setSourceName(source.getName());
      bindOperatorContext.setParamaterized(true);
      bindOperatorContext.setOutputSchema(new Schema(rightVars, 0, rightColumnCount, this.rightPlan.getOutputSizes(), queryContext));
      getOperatorContext().setInputContexts(new OperatorInfo[] { this.leftPlan.getOperatorContext(), bindOperatorContext});
      // Parameter schema has one column per key, named P0, P1, ... and typed as the matching left
      // column.
      SchemaInfo bindingInfo = new SchemaInfo(leftKeys.length);
      for (int i = 0; i < leftKeys.length; i++) {
         bindingInfo.setColumn(i, "P" + i, this.leftPlan.getOutputType(leftKeys[i]));
      }
      bindOperatorContext.addParameterSchemas(bindingInfo);

      setInputNodes(new Node[] { this.leftPlan, this.rightPlan});
      setOutputVariables(outVars, columnsToRetain);
   }

   public void openInternal() throws LeSelectException {
      // The connection is fetched here because init, run by the first next, needs it to translate
      // and prepare the right query.
      wrapperConnection = queryContext.getPlanCursor().getWrapperConnection(wrapperReference);
      leftPlan.open();
   }

   protected void queueInternal() throws LeSelectException {
      leftPlan.queue();
   }

   // Gets the next tuple of this bind join.
   public synchronized boolean nextInternal() throws LeSelectException {
      if (queryContext.isCanceling())
         throw QueryEngineExceptionHelper.queryCanceled();
      while (true) {
         // With -1, a left row is pulled and init stores it and sets STATE_INIT; the loop then
         // moves to STATE_NEXT and returns nextTuple's result. Later calls go straight to
         // STATE_NEXT.
         switch (state) {
            case -1:
               // With no left row at all, the right query is never prepared and no thread is
               // started; an empty left input ends the join at once.
               if (leftPlan.next()) {
                  init();
                  continue;
               }
               state = STATE_END;
               return false;
            case STATE_INIT:
               state = STATE_NEXT;
               continue;
            case STATE_NEXT:
               boolean hasNext = false;
               try {
                  hasNext = nextTuple();
               } catch (LeSelectException e) {
                  throw e;
               }
               return hasNext;
            default:
               return false;
         }
      }
   }

   private void init() throws LeSelectException {

      int[] parameterTypes = new int[leftKeys.length];

      for (int index = 0; index < parameterTypes.length; index++) {
         // Types follow the key order: keys {2, 0} give the types of left columns 2 and then 0.
         parameterTypes[index] = leftTypes[leftKeys[index]];
      }

      TranslationContext translationContext = new TranslationContextImpl(queryContext);

      @SuppressWarnings("rawtypes")
      WrapperExpressionTranslator translator = wrapperConnection.getExpressionTranslator(translationContext);

      WrapperQueryGenerator wqg = rightPlan.generateParameterizedWrapperQuery(parameterTypes, wrapperReference,
            new WrapperQueryInfo(translator));

      StringBuffer opTree = new StringBuffer();
      rightPlan.toOpTreeQuery(opTree);
      wrapperQuery = new WrapperQueryImpl(wqg, opTree.toString(), rightPlan.getOutputTypes(), rightPlan.getOutputSizes());

      WrapperQueryContext wrapperQueryContext = new WrapperQueryContextImpl(queryContext.getQueryID(), null, queryContext);

      // Monitoring stores both query texts, the first call generating the native form and the
      // second the DF form.
      bindOperatorContext.setNativeQuery(SubmitUtil.generateParameterizedWrapperQuery(true, parameterTypes, queryContext,
            wrapperConnection, wrapperReference, rightPlan));
      bindOperatorContext.setDFQuery(SubmitUtil.generateParameterizedWrapperQuery(false, parameterTypes, queryContext,
            wrapperConnection, wrapperReference, rightPlan));

      // the size of the waiting tuples set follows the number of concurrent queries (fixed to one)
      int waitingTuplesSize = 0;

      int wrapperMaxConcurrent = 0;

      preparedStatement = wrapperConnection.prepareStatement(wrapperQuery, wrapperQueryContext);

      // Concurrency is fixed at one, so waitingTuplesSize is 1 * COEF_WT = 1; the binding set, map
      // and slot stack are all sized from it.
      wrapperMaxConcurrent = 1;

      bindingResultSet = new BindingResultSet(preparedStatement, wrapperMaxConcurrent);

      waitingTuplesSize = wrapperMaxConcurrent * COEF_WT;

      bindingSet = new BindingSet(waitingTuplesSize);
      waitingTuples = new HashMap(waitingTuplesSize);

      // pre-allocate out value holders and parameter value holders
      vhSlots = new Stack();

      // One pair of holder arrays per waiting slot; the push order must match removeWaitingTuple
      // so pops keep returning parameters first.
      for (int i = 0; i < waitingTuplesSize; i++) {

         ValueHolder[] input = new ValueHolder[leftInput.length];
         for (int j = 0; j < input.length; j++)
            input[j] = ValueHolder.createValueHolder(leftInput[j].getType());
         vhSlots.push(input);

         ValueHolder[] params = new ValueHolder[leftKeys.length];
         for (int j = 0; j < params.length; j++)
            params[j] = ValueHolder.createValueHolder(leftInput[leftKeys[j]].getType());
         vhSlots.push(params);
      }

      // Fills the binding set before the thread starts. The left row already fetched by
      // nextInternal is stored first, and when the loop stops with leftHasNext true, leftInput
      // holds a row that has not been stored yet.
      do {
         putWaitingTuple();
         leftHasNext = leftPlan.next();
      } while (leftHasNext && !bindingSet.isFull());

      // launch the BindAccess in its own thread
      bindAccess = new BindAccess(bindOperatorContext, wrapperQuery, bindingSet, bindingResultSet, Math.min(
            bindingSet.size(), wrapperMaxConcurrent), wrapperReference);

      bindAccessThread = new Thread(bindAccess);
      bindAccessThread.setName(bindAccess.getName());

      bindAccessThread.start();

      state = STATE_INIT;

   }

   // next tuple from the output of the prepared statement
   @SuppressWarnings("unchecked")
   private synchronized boolean nextTuple() throws LeSelectException {
      Long tId = null;
      boolean gotNewRs = false;
      boolean hasNext = false;
      // Each pass handles one result set position. Bind tuples that yield no row are skipped,
      // except in outer mode, where an empty new result still yields a padded row.
      do {
         if (currentRs == null) {
            synchronized (bindingResultSet) {
               // Waits until the BindAccess thread publishes a result. The join ends only when
               // nothing is published and no left row is still waiting, and cancellation is
               // checked before and after each wait.
               while (bindingResultSet.isEmpty()) {
                  // no more waiting tuples and the RS is empty
                  if (waitingTuples.size() == 0) {
                     state = STATE_END;
                     return false;
                  }
                  if (queryContext.isCanceling())
                     throw QueryEngineExceptionHelper.queryCanceled();
                  try {
                     bindingResultSet.wait();
                  } catch (InterruptedException e) {
                  }
                  if (queryContext.isCanceling())
                     throw QueryEngineExceptionHelper.queryCanceled();
               }
            }
            currentRs = bindingResultSet.getCurrentResultSet();
            threadExecutionContext = bindingResultSet.getCurrentExecutionContext();
            // A null result set with an exception means the bind query failed: the bind tuple is
            // dropped, the error is recorded in monitoring and thrown. A null result set without
            // an exception is treated as empty.
            if (currentRs == null) {
               LeSelectException exception = bindingResultSet.getCurrentException();
               if (exception != null) {
                  bindingResultSet.removeCurrentBindTuple();
                  this.bindOperatorContext.setException(exception);
                  throw exception;
               }
            }
            gotNewRs = true;
            // try and get a first row from the new result set
            if (threadExecutionContext != null)
               threadExecutionContext.startResponseTimer();
            hasNext = currentRs == null ? false : currentRs.next();
            if (hasNext) {
               SQLWarning warnings = currentRs.getWarnings();
               if (warnings != null)
                  TraceLog.Warning(warnings, "Connector result set warning: " + warnings.getMessage());
            }
            if (threadExecutionContext != null)
               threadExecutionContext.stopResponseTimer();
         } else {
            // try and get next row from the current result set
            hasNext = currentRs == null ? false : currentRs.next();
            if (hasNext) {
               SQLWarning warnings = currentRs.getWarnings();
               if (warnings != null)
                  TraceLog.Warning(warnings, "Connector result set warning: " + warnings.getMessage());
            }
         }
         // Timing for this result set is closed with its last row.
         if (!hasNext || threadExecutionContext == null)
            closeExecutionContext();

         // get the bind tuple id for the current result set
         if (hasNext) {
            // The current id says which waiting left row this result belongs to.
            tId = bindingResultSet.getCurrentId();
            // get the outer tuple and construct the output
            ValueHolder[] vhs = getWaitingTuple(tId);
            constructOutput(vhs, currentRs);
            return true;
         } else {
            // end of result set
            if (produceOuter && gotNewRs) {
               // we did not have a row, with produceOuter we produce a null-padded row
               tId = bindingResultSet.getCurrentId();
               ValueHolder[] vhs = getWaitingTuple(tId);
               // The padded row is copied into outVars before its holders are released below, so
               // reusing them in putWaitingTuple does not alter the output.
               constructOutputOuter(vhs);
            }
            if (currentRs != null)
               currentRs.close();
            currentRs = null;
            // remove the bind tuple of the current result set and release its waiting tuple
            removeWaitingTuple(bindingResultSet.removeCurrentBindTuple());
            if (leftHasNext && !bindingSet.isFull()) {
               putWaitingTuple();
               leftHasNext = leftPlan.next();
               if (!leftHasNext)
                  // close the binding set to let the bind access thread finish properly
                  bindingSet.setClosed();
            }
         }
      } while (!produceOuter || !gotNewRs);

      return true;
   }

   // store the current input of the left operator as a waiting tuple and add its parameters
   // to the binding set (the query is executed in the BindAccess thread)
   private WrapperQueryParameterSet putWaitingTuple() throws LeSelectException {
      // get a pre-allocated output and parameter holders
      ValueHolder[] params = (ValueHolder[])vhSlots.pop();
      // Pops follow the reverse of the push order, so the parameter array comes first; popping an
      // empty Stack throws EmptyStackException.
      ValueHolder[] vhs = (ValueHolder[])vhSlots.pop();
      // get a new id for the output
      Long tId = new Long(currentId++);
      // read all inputs from the left plan into the outer tuple and construct the parameters
      for (int i = 0; i < vhs.length; i++) {
         vhs[i].setFrom(leftInput[i]);
      }
      for (int i = 0; i < leftKeys.length; i++) {
         // Parameters are copied from the stored row, not from leftInput, so they stay fixed when
         // the left plan advances.
         params[i].setFrom(vhs[leftKeys[i]]);
      }
      WrapperQueryParameterSet parameterSet = new WrapperQueryParameterSetImpl(params);
      // put the outer tuple into the 'waiting' tuples list (map)
      waitingTuples.put(tId, vhs);
      // put the parameters into the binding set
      bindingSet.add(new BindingTuple(tId, parameterSet));

      return parameterSet;
   }

   // get an outer tuple identified by the given bind tuple id
   private ValueHolder[] getWaitingTuple(Long tId) {
      return (ValueHolder[])waitingTuples.get(tId);
   }

   private void removeWaitingTuple(BindingTuple t) {
      // Returns both arrays of the finished tuple to the stack in init's push order; the parameter
      // array is taken back from the parameter set's values field.
      ValueHolder[] vhs = (ValueHolder[])waitingTuples.remove(t.getId());
      vhSlots.push(vhs);
      vhSlots.push(((WrapperQueryParameterSetImpl)t.getParameters()).values);
   }

   // construct the output tuple for this bind join from the given outer tuple and
   // the result set of the inner access
   private void constructOutput(ValueHolder[] vhs, ConnectorResultSet rs) throws LeSelectException {
      // With 3 left columns, outVars[0..2] copy the stored left row and outVars[3] reads result
      // column 0, outVars[4] result column 1.
      for (int i = 0; i < outVars.length; i++) {
         if (i < vhs.length)
            outVars[i].setFrom(vhs[i]);
         else
            outVars[i].readFrom(rs, i - vhs.length);
      }
   }

   // construct a null-padded output
   private void constructOutputOuter(ValueHolder[] vhs) throws LeSelectException {
      // Right columns are only flagged null; their previous contents stay in the holders.
      for (int i = 0; i < outVars.length; i++) {
         if (i < vhs.length)
            outVars[i].setFrom(vhs[i]);
         else
            outVars[i].isNull = true;
      }
   }

   // reinitilize all fields (except the id and the two child nodes)
   // this is used by closeInternal
   private void reset() {
      // State -1 and id 0 make a later next start again through init; the connection, prepared
      // statement, monitoring contexts and child nodes are not touched here.
      leftHasNext = false;
      waitingTuples = null;
      bindAccessThread = null;
      bindAccess = null;
      state = -1;
      bindingResultSet = null;
      bindingSet = null;
      vhSlots = null;
      currentId = 0;
      currentRs = null;
      wrapperQuery = null;
   }

   public SubmitInfo getBindOperatorContext() {
      return bindOperatorContext;
   }

   public synchronized void closeInternal() {
      // doClose runs while the fields are still set; reset then sets state to -1, replacing the
      // STATE_END set just before.
      doClose();
      state = STATE_END;
      reset();
   }

   private void doClose() {
      closeExecutionContext();
      leftPlan.close();

      // close the BindAccess (if created)
      if (bindAccess != null) {
         bindAccess.signalTermination();

         // empty and close the binding set to deblock getNextBindTuple, so that BindAccess
         // awakes from doWait
         bindingSet.empty();
         bindingSet.setClosed();
         // If the thread is still running, both monitors are notified to wake it wherever it
         // waits, and close then blocks until it ends.
         if (bindAccessThread.isAlive()) {
            TraceLog.S("thread bindacces still alive");
            synchronized (bindingSet) {
               bindingSet.notify();
            }
            synchronized (bindingResultSet) {
               bindingResultSet.notify();
            }
            try {
               TraceLog.S("waiting for bindaccess to finish");
               bindAccessThread.join();
            } catch (InterruptedException e) {
            }
         }

         // run the BindAccess once more to clean up
         TraceLog.S("start cleaning thread");
         // A Thread can be started only once, so a new one runs the same BindAccess; the join
         // makes close return only after that run finishes.
         bindAccessThread = new Thread(bindAccess);

         bindAccessThread.start();

         try {
            TraceLog.S("waiting for cleaning thread to finish");
            bindAccessThread.join();
         } catch (InterruptedException e) {
         }
      }
      // Runs whether or not the BindAccess was ever created.
      bindOperatorContext.close();
   }

   private void closeExecutionContext() {
      if (threadExecutionContext != null) {
         // Marked closed, then reported; clearing the field keeps it from being reported twice.
         threadExecutionContext.setClosed();
         threadExecutionContext.monitor();
         threadExecutionContext = null;
      }
   }

   // try to cancel the underlying query
   public void cancelInternal() {
      // cancel the left plan and the current statement
      leftPlan.cancel();
      // Not synchronized, so it does not need this node's monitor, which a running nextInternal
      // holds. The statement exists only after init.
      if (preparedStatement != null)
         preparedStatement.cancel();
   }

   protected final void toIndentedString(StringBuffer outBuffer, int indentation, boolean doIndent,
         boolean displayId) {
      // Children are printed two spaces deeper than this node.
      int newIndentation = indentation + 2;

      StringBuffer indentStr = new StringBuffer();
      if (doIndent) {
         indentStr.append("\n");
         for (int indexSpaces = newIndentation; indexSpaces > 0; indexSpaces-- ) {
            indentStr.append(" ");
         }
      }
      String commaStr;
      // With indenting, each separator is a comma, a newline and the child indentation; otherwise
      // it is ", ".
      if (doIndent)
         commaStr = "," + indentStr.toString();
      else
         commaStr = ", ";

      if (produceOuter)
         outBuffer.append(getOptreeName("leftbindouterjoin", displayId));
      else
         outBuffer.append(getOptreeName("bindjoin", displayId));

      outBuffer.append("(");
      outBuffer.append(indentStr);

      leftPlan.toIndentedString(outBuffer, newIndentation, doIndent, displayId);

      outBuffer.append(commaStr);

      // keys
      outBuffer.append("{");
      // Keys print as left column numbers, e.g. {c0, c2}, followed by the quoted wrapper
      // reference.
      for (int i = 0; i < leftKeys.length; i++) {
         if (i > 0)
            outBuffer.append(", ");
         outBuffer.append("c" + leftKeys[i]);
      }
      outBuffer.append("}, \"" + wrapperReference + "\"");

      outBuffer.append(commaStr);

      // inner plan name
      rightPlan.toIndentedString(outBuffer, newIndentation, doIndent, displayId);

      appendColumnsToRetain(outBuffer, commaStr);

      outBuffer.append(")");
   }

   /**
    * Emits Graphviz dot text and returns the next free node number.
    */
   public int toDotString(StringBuffer sb, int nodeCount) {
      if (produceOuter)
         sb.append(nodeCount).append("  [label=\"LeftBindOuterJoin\\n");
      else
         sb.append(nodeCount).append("  [label=\"BindJoin\\n");

      for (int i = 0; i < leftKeys.length; i++) {
         if (i > 0)
            sb.append(", ");
         sb.append("c" + leftKeys[i]);
      }
      sb.append("\", shape=diamond, color=gold, style=filled, "
            + "peripheries=2, distortion=0.4, fontname=Arial];\n");
      // The left child is numbered nodeCount + 1, and the number it returns becomes the right
      // child's number.
      int afterLeft = leftPlan.toDotString(sb, nodeCount + 1);
      sb.append(nodeCount).append(" -> ").append(nodeCount + 1).append(";\n");
      int afterRight = rightPlan.toDotString(sb, afterLeft);
      sb.append(nodeCount).append(" -> ").append(afterLeft).append(";\n");
      return afterRight;
   }

   protected boolean doesConsumeMemory() {
      // Memory use is taken from the left plan alone.
      return leftPlan.doesConsumeMemory();
   }

   public int getNodeType() {
      return NodeType.BIND_JOIN;
   }

}
