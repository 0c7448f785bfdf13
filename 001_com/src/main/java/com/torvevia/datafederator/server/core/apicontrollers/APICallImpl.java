package com.torvevia.datafederator.server.core.apicontrollers;

import com.torvevia.datafederator.server.legacycore.APICall;
import com.torvevia.datafederator.server.legacycore.APICallException;

/**
 * Descriptor for an API call. APICall objects are used within APIController to retrieve information about the
 * virtual method call being checked
 */
public class APICallImpl
	implements APICall {

	private String name;
	private int[] requiredFlags;
	private int[] rejectedFlags;
	private int[] setFlags;
	private int[] resetFlags;
	
	/**
	 * Creates a new APICallImpl
	 * 
	 * @param name 		api call name
	 * @param req		mask of required flags 
	 * @param rej		mask of rejected flags
	 * @param set		mask of flags to set
	 * @param reset		mask of flags to reset
	 */
	public APICallImpl(
		final String name,
		final int[] req,
		final int[] rej,
		final int[] set,
		final int[] reset) {
		
		this.name = name;
		this.requiredFlags = req;
		this.rejectedFlags = rej;
		this.setFlags = set;
		this.resetFlags = reset;
	}

	
	/* (non-Javadoc)
	 * @see com.torvevia.datafederator.server.legacycore.APICall#checkFlags(int)
	 */
	public void checkFlags(final int flags)
		throws APICallException {
		
		// The exception carries only the call name, e.g. "next()", not the flags that failed the
		// check.
		if (!isValid(flags)) {
			throw new APICallException(this.name);
		}
	}

	
	/* (non-Javadoc)
	 * @see com.torvevia.datafederator.server.legacycore.APICall#getFlags(int)
	 */
	public int getFlags(final int flags)	{
		// Set masks are applied before reset masks, so a bit in both ends up cleared. Example:
		// flags 0x1000 with set {0x0010} and reset {0x0001} gives 0x1010.
		int newFlags = flags;
		for (int i = 0; i < this.setFlags.length; i++) {
			newFlags |= this.setFlags[i];
		}
		
		for (int i = 0; i < this.resetFlags.length; i++) {
			newFlags &= ~this.resetFlags[i];
		}

		return newFlags;
	}

	
	/*
	 * Checks validity of a set of flags against the required and rejected ones
	 */
	private boolean isValid(final int flags)	{
		// check that all required flags are set in 'flags'
		
		for (int i = 0; i < this.requiredFlags.length; i++) {
			int flag = this.requiredFlags[i] ;
			// Each entry may hold several bits, and all of its bits must be present.
			if ((flags & flag) != flag)	{
				return false;
			}
		}
		
		// check that all rejected flags are off in flags
		for (int i = 0; i < this.rejectedFlags.length; i++) {
			int flag = this.rejectedFlags[i] ;
			// An entry rejects only when all of its bits are present. Empty required and rejected
			// arrays accept any flags.
			if ((flags & flag) == flag)	{
				return false;
			}
		}
		
		return true;
		
	}

}
