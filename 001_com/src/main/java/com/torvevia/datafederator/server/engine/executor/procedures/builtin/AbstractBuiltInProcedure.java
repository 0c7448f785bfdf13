package com.torvevia.datafederator.server.engine.executor.procedures.builtin;

import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.engine.executor.holders.ValueHolder;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureArgument;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureExecution;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureSignature;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

/**
 * Base class of the built-in procedures: it keeps the selected signature, the actual arguments,
 * the query context, and one output holder per output column of the signature, which next() fills.
 */
public abstract class AbstractBuiltInProcedure implements ProcedureExecution {

	/**
	 * Selected signature.
	 */
	protected ProcedureSignature signature;

	/**
	 * Actual arguments.
	 */
	protected ProcedureArgument[] arguments;

	/**
	 * Context of the query calling the procedure.
	 */
	protected ServerQueryContext queryContext;

	/**
	 * Output holders, one per output column, typed by the signature.
	 */
	protected ValueHolder[] valueHolders;

	/**
	 * @param signature    selected signature
	 * @param arguments    actual arguments
	 * @param queryContext query context
	 * @throws LeSelectException if an output type has no holder
	 */
	protected AbstractBuiltInProcedure(ProcedureSignature signature, ProcedureArgument[] arguments,
			ServerQueryContext queryContext) throws LeSelectException {
		this.signature = signature;
		this.arguments = arguments;
		this.queryContext = queryContext;
		// One holder per output column, in the order of the signature's output columns; the
		// signature is read at once, so it must not be null.
		this.valueHolders = new ValueHolder[signature.getOutputColumnCount()];
		for (int i = 0; i < this.valueHolders.length; i++) {
			// The holder type follows the output type at the same index; a type without a holder
			// makes the constructor throw LeSelectException.
			this.valueHolders[i] = ValueHolder.createValueHolder(signature.getOutputType(i));
		}
	}

	/**
	 * @see ProcedureExecution#getName()
	 */
	public String getName() {
		return this.signature.getProcedureName();
	}

	/**
	 * @see ProcedureExecution#getOutputHolders()
	 */
	public ValueHolder[] getOutputHolders() throws LeSelectException {
		// The same array on every call, not a copy, so callers see the values as they are set in
		// these holders.
		return this.valueHolders;
	}

	/**
	 * @see ProcedureExecution#getSignature()
	 */
	public ProcedureSignature getSignature() {
		return this.signature;
	}
}
