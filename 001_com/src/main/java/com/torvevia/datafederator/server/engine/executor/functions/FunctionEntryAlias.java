/*
 * Exposes an existing function entry under other signatures. Description, category and instance
 * creation all delegate to the wrapped entry, while the name and signatures come from the array
 * passed in, so the alias evaluates exactly like the original.
 */
package com.torvevia.datafederator.server.engine.executor.functions;

import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.engine.common.QueryContext;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.util.collate.Collation;

import java.util.Locale;

/*
 * Implementation of the FunctionEntry for functions having a different unique signature.
 */
public class FunctionEntryAlias implements FunctionEntry
{

	private FunctionEntry originalFunctionEntry;
	private Signature[]   signatures;

	public FunctionEntryAlias(Signature[] signatures, FunctionEntry originalFunctionEntry)
	{
		this.signatures = signatures;
		this.originalFunctionEntry = originalFunctionEntry;
	}

	public String getDescription(Locale l)
	{
		return originalFunctionEntry.getDescription(l);
	}

	public String getCategory(Locale l)
	{
		return originalFunctionEntry.getCategory(l);
	}

	public String getName()
	{
		// The name is taken from the first signature, so the array must hold at least one; an
		// empty array makes this throw ArrayIndexOutOfBoundsException.
		return signatures[0].getName();
	}

	public Signature[] getSignatures()
	{
		return signatures;
	}

	/**
	 * Returns an instance of the ExpressionNode object for the same class as the originalFunctionEntry
	 */
	public ExpressionNode getInstance(int outputType, Collation outputCollation, ExpressionNode[] args, QueryContext context) throws LeSelectException
	{
	  return originalFunctionEntry.getInstance(outputType, outputCollation, args, context );
	}

}
