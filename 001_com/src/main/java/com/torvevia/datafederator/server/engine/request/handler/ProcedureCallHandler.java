package com.torvevia.datafederator.server.engine.request.handler;

/**
 * The <code>ProcedureCallHandler</code> handles execution of PROCEDURE CALL requests.
 */
public class ProcedureCallHandler extends AbstractPreparedProcedureCallHandler {

	/*
	 * (non-Javadoc)
	 * @see com.torvevia.datafederator.server.engine.request.handler.AbstractPreparedProcedureCallHandler#getPocedureCallSyntax()
	 */
	@Override
	protected String getPocedureCallSyntax() {
		// The procedure call syntax is the raw query text of the request, passed on unchanged.
		return getRequest().getQuery();
	}
}
