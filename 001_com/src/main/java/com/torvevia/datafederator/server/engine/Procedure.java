package com.torvevia.datafederator.server.engine;

import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureArgument;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureSignature;

/**
 * Procedure.
 *
 */
public interface Procedure extends Query
{
	/**
	 * Get the signature of the procedure.
	 * @return the signature
	 */
	public ProcedureSignature getSignature();
	/**
	 * Get the arguments of the procedure.
	 * @return the arguments
	 */
	public ProcedureArgument[] getArguments();
}
