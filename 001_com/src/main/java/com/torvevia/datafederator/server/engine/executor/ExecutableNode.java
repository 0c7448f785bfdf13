package com.torvevia.datafederator.server.engine.executor;

import com.torvevia.datafederator.server.engine.QueryEngineExceptionHelper;
import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.engine.executor.holders.ValueHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectInternalException;
import com.torvevia.datafederator.server.monitoring.OperatorExecutionInfo;
import com.torvevia.datafederator.server.monitoring.OperatorInfo;
import com.sap.tracelog.TraceLog;

import java.util.ArrayList;

/**
 * A node with a set of input holders and output holders.
 */
public abstract class ExecutableNode extends Node {

   static public enum State {
         INITIAL, OPENNED, CLOSED
   }

   /**
    * The value holder used as input.
    */
   protected ValueHolder[] inputVariables;

   /**
    * The value holder used as output.
    */
   private ValueHolder[] outputVariables;

   /**
    * Information about the context of the operator
    */
   private OperatorInfo operatorContext;

   /**
    * Information about the execution of the operator
    */
   private OperatorExecutionInfo currentExecutionContext = null;

   private State state = State.INITIAL;

   /**
    * Schema of the output rows
    */
   protected Schema outputSchema;

   /**
    * Constructs a node.
    */
   ExecutableNode(final int id, final ServerQueryContext queryContext) {
      super(id, null, queryContext);

      inputVariables = null;
      outputVariables = null;

      operatorContext = createOperatorContext();
   }

   /**
    * Sets the input variables to a given node. Use the output variables of the
    * given plan.
    * 
    * @throws LeSelectException
    */
   protected void setInputVariables(ExecutableNode inputPlan) throws LeSelectException {
      if (inputVariables != null) {
         throw new LeSelectInternalException("Internal error: input variables already set");
      }

      // A single input plan becomes the only child node of this node.
      Node[] children = new ExecutableNode[1];
      children[0] = inputPlan;
      setInputNodes(children);
      getOperatorContext().setInputContexts(children);

      // Holders are shared, not copied: this node reads the same ValueHolder objects the input
      // writes into.
      inputVariables = new ValueHolder[inputPlan.outputVariables.length];
      for (int i = 0; i < inputVariables.length; i++)
         inputVariables[i] = inputPlan.outputVariables[i];
   }

   /**
    * Sets the input variables to a given array of nodes. Use the output
    * variables of the given plan.
    * 
    * @throws LeSelectException
    */
   protected void setInputVariables(ExecutableNode[] inputPlans)
      throws LeSelectException {
      if (inputVariables != null) {
         throw new LeSelectInternalException("Internal error: input variables already set");
      }

      setInputNodes(inputPlans);
      getOperatorContext().setInputContexts(inputPlans);

      // Inputs are concatenated in array order: with inputs of 2 and 3 columns, inputVariables has
      // 5 entries, the second input starting at 4... at offset 2.
      final int np = inputPlans.length;
      int ivs = 0;
      for (int k = 0; k < np; k++) {
         ivs += inputPlans[k].outputVariables.length;
      }

      inputVariables = new ValueHolder[ivs];
      int offset = 0;
      for (int k = 0; k < np; k++) {
         for (int i = 0; i < inputPlans[k].outputVariables.length; i++)
            inputVariables[i + offset] = inputPlans[k].outputVariables[i];
         offset += inputPlans[k].outputVariables.length;
      }

   }// setInputVariables

   /**
    * Sets the output variables.
    * 
    * @throws LeSelectException if already set. Panic !
    */
   public void setOutputVariables(ValueHolder[] vars, int[] columnsToRetain)
      throws LeSelectException {

      // Output variables can be set only once per node; a second call is an internal error.
      if (outputVariables != null) {
         throw new LeSelectInternalException("Internal error: output variables already set");
      }

      // Retain columns
      setColumnsToRetain(columnsToRetain);

      // A null retention list keeps every variable, in order, and keeps the caller's array itself.
      if (columnsToRetain == null) {
         this.outputVariables = vars;
      }
      else {
         outputVariables = new ValueHolder[columnsToRetain.length];
         for (int i = 0; i < columnsToRetain.length; i++) {
            int index = columnsToRetain[i];
            // Each retained index must point into vars; a negative or too-large index fails the
            // whole call.
            if (index < 0 || index >= vars.length) {
               throw new LeSelectInternalException("Internal error: index " + index);
            }

            outputVariables[i] = vars[index];
         }
      }

      // The schema is built last because getOutputSizes may depend on the retained columns set
      // above.
      outputSchema =
         new Schema(outputVariables, 0, outputVariables.length, getOutputSizes(), queryContext);

      getOperatorContext().setOutputSchema(outputSchema);
   }

   /**
    * Gets the output variables.
    * 
    * @return Array of ValueHolder.
    * @throws LeSelectException
    */
   public ValueHolder[] getOutputVariables() throws LeSelectException {
      if (outputVariables == null) {
         throw new LeSelectInternalException("Internal error: output variables not set");
      }

      return outputVariables;
   }

   protected int getOutputColumns() {
      return outputVariables.length;
   }

   /**
    * @see com.torvevia.datafederator.server.engine.Node#getOutputTypes
    */
   public int[] getOutputTypes() throws LeSelectException {
      if (outputVariables == null) {
         throw new LeSelectInternalException("Internal error: output variables not set");
      }

      int[] outputTypes = new int[outputVariables.length];
      for (int index = 0; index < outputTypes.length; index++) {
         outputTypes[index] = outputVariables[index].getType();
      }
      return outputTypes;
   }// getOutputTypes

   /**
    * @see com.torvevia.datafederator.server.engine.Node#getOutputType
    */
   public int getOutputType(int i) {
      return outputVariables[i].getType();
   }// getOutputType

   // ///////////
   // TO STRING
   // ///////////

   /**
    * Gets the names of the variables for the ouput to string.
    * 
    * @return Array of strings, names of the variables.
    */
   protected String[] getVariableNames(int[] sizes) {
      // Total size
      int size = 0;
      for (int i = 0; i < sizes.length; i++)
         size += sizes[i];

      // Get the names
      String[] variableNames = new String[size];
      int l = 0;
      for (int i = 0; i < sizes.length; i++)
         for (int j = 0; j < sizes[i]; j++)
            variableNames[l++] = "r" + i + ".c" + j;

      return variableNames;
   }

   protected String[] getVariableNames(int size) {
      // Get the names
      String[] variableNames = new String[size];
      for (int i = 0; i < size; i++)
         variableNames[i] = "r0.c" + i;

      return variableNames;
   }

   // ///////////
   // OPEN
   // ///////////

   public ArrayList<Throwable> open = new ArrayList<Throwable>();

   public ArrayList<Throwable> close = new ArrayList<Throwable>();

   /**
    * Opens reading the plan.
    * 
    * @throws LeSelectException if something bad occurs.
    */
   public final void open() throws LeSelectException {

      // Every open and close of a Submit node records a stack trace in these lists.
      if (this instanceof Submit) {
         open.add(new Throwable());
      }
      
      // Only the first transition to OPENNED opens the node; opening again only logs. Opening
      // after close throws from setState.
      if (setState(State.OPENNED)) {
         createExecutionContext();

         openInternal();
      }
      else {
         TraceLog.S("The operator " + ExecutableNode.this.getName() + "["
            + ExecutableNode.this.getId() + "]" + " is already opened");
      }
   }

   protected abstract void openInternal() throws LeSelectException;

   // ///////////
   // NEXT
   // ///////////

   /**
    * Goes to the next record if there is one.
    * 
    * @return <code>true</code> if there is a next tuple, <code>false</code> otherwise.
    * @throws LeSelectException if something bad occurs
    */
   public boolean next() throws LeSelectException {
      if (queryContext.isCanceling()) {
         throw QueryEngineExceptionHelper.queryCanceled();
      }
      boolean hasNext;
      // When the node runs out of rows it closes itself, and with it its inputs.
      hasNext = nextInternal();
      if (hasNext == false) {
         close();
      }

      return hasNext;
   }

   /**
    * Does the real <code>next()</code> job.
    * 
    * @return <code>true</code> if there is a next tuple, <code>false</code>
    *         otherwise.
    * @throws LeSelectException if something bad occurs.
    */
   protected abstract boolean nextInternal() throws LeSelectException;

   // ///////////
   // CLOSE
   // ///////////

   /**
    * Closes this node. Only the first call does something. Stops reading the
    * data, closes the result set, and closes the sub nodes if any.
    */
   public final void close() {
      if (this instanceof Submit) {
         close.add(new Throwable());
      }
      
      // A node that was never opened goes straight to CLOSED, so closeInternal is not called on
      // it.
      if (getState() == State.INITIAL) {
         try {
            setState(State.CLOSED);
         }
         catch (LeSelectInternalException e) {
            TraceLog.Warning(e, e.getMessage());
         } // State problem
      }

      // If already closed: do nothing
      if (getState() == State.CLOSED) {
         return;
      }

      // Subclass resources are released before monitoring and before children are closed.
      closeInternal();

      if (currentExecutionContext != null) {
         // The operator is now closed
         currentExecutionContext.setClosed();
         // Skip nodes without a node type
         if (getNodeType() != NodeType.ROOT) {
            currentExecutionContext.monitor();
         }
         currentExecutionContext = null;
      }
      
      if (operatorContext != null) {
         operatorContext.close();
         operatorContext.monitor();
      }      

      // Close sub nodes here below
      for (Node node : getInputNodes()) {
         if (NodeType.isExecutableNode(node)) {
            ((ExecutableNode) node).close();
         }
      }

      try {
         // The state becomes CLOSED only at the end, so an exception in closeInternal leaves the
         // node OPENNED.
         setState(State.CLOSED);
      }
      catch (LeSelectInternalException e) {
         TraceLog.Warning(e, e.getMessage());
      } // State problem
   }

   /**
    * Closes this node. This an abstract method, concrete class must implement it
    * to call close operation on subnodes.
    */
   protected abstract void closeInternal();

   /**
    * Queue this node (start query as soon as possible).
    * 
    * @throws LeSelectException if something bad occurs
    */
   public final void queue() throws LeSelectException {
      queueInternal();
   }

   /**
    * Queues this node. Start reading the data, and queues the sub nodes if any.
    * 
    * @throws LeSelectException if something bad occurs.
    */
   protected void queueInternal() throws LeSelectException {
      // Queue sub nodes here below
      for (Node input : getInputNodes())
         ((ExecutableNode) input).queue();
   }

   // ///////////
   // CANCEL
   // ///////////

   /**
    * Cancels this node. Stops reading the data, cancels the result set, and
    * cancels the sub nodes if any.
    */
   public final void cancel() {
      cancelInternal();
   }

   /**
    * Cancels this node. This an abstract method, concrete class must implement
    * it to call cancel operation on subnodes if they exist.
    */
   protected abstract void cancelInternal();

   // ///////////
   // INTERNAL TOOLS
   // ///////////

   /**
    * Returns <code>true</code> if this is a memory consumer.
    * 
    * @return <code>true</code> if this is a memory consumer.
    */
   public boolean isMemoryConsumerNode() {
      return false;
   }

   /**
    * Creates an operator context.
    * 
    * @return the created operator context
    */
   public OperatorInfo createOperatorContext() {
      return new OperatorInfo(this);
   }

   public OperatorInfo getOperatorContext() {
      return operatorContext;
   }

   /**
    * Creates an execution context.
    * 
    * @return the created execution context
    */
   public OperatorExecutionInfo createExecutionContext() {
      OperatorExecutionInfo context = operatorContext.createExecutionInfo();
      setExecutionContext(context);
      return context;
   }

   public OperatorExecutionInfo getExecutionContext() {
      return currentExecutionContext;
   }

   public void setExecutionContext(OperatorExecutionInfo executionInfo) {
      currentExecutionContext = executionInfo;
   }

   public String nodeIdentity() {
      return getClass().getName() + " (" + hashCode() + ")";
   }

   /**
    * State handler
    * 
    * @param newState The state to set.
    * @return True if the state changes, false otherwise.
    */
   protected boolean setState(State newState) throws LeSelectInternalException {
      // Allowed moves are INITIAL to OPENNED or CLOSED, and OPENNED to CLOSED; staying in the same
      // state returns false, and any move back throws.
      boolean changed = false;

      switch (this.state) {
         case INITIAL:
            switch (newState) {
               case INITIAL:
                  changed = false;
                  break;
               case OPENNED:
               case CLOSED:
                  this.state = newState;
                  changed = true;
                  break;
               default:
                  assert false : "Trying to set operator to unknown state: " + newState;
            }
            break;
         case OPENNED:
            switch (newState) {
               case INITIAL:
                  throw new LeSelectInternalException("Illegal operator state transition: " +
                     this.state + "->" + newState);
               case OPENNED:
                  changed = false;
                  break;
               case CLOSED:
                  this.state = State.CLOSED;
                  changed = true;
                  break;
               default:
                  assert false : "Trying to set operator to unknown state: " + newState;
            }
            break;
         case CLOSED:
            switch (newState) {
               case INITIAL:
               case OPENNED:
                  throw new LeSelectInternalException("Illegal operator state transition: " +
                     this.state + "->" + newState);
               case CLOSED:
                  changed = false;
                  break;
               default:
                  assert false : "Trying to set operator to unknown state: " + newState;
            }
            break;
         default:
            assert false : "Operator has an unknown state: " + this.state;
      }

      return changed;
   }// setState

   protected State getState() {
      return this.state;
   }

}
