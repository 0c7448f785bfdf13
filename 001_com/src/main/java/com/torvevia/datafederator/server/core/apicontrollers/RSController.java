/*
 * Defines the flag bits and call descriptors that enforce result-set call order: next() needs an
 * opened, unclosed set and clears the get flag; a getter needs a prior next() and no end-of-rows
 * flag; wasNull() needs a prior getter.
 */
package com.torvevia.datafederator.server.core.apicontrollers;

import com.torvevia.datafederator.server.legacycore.APICall;
import com.torvevia.datafederator.server.legacycore.APIController;

/**
 * API controller for resultsets.<br>
 * You can not get column data before calling next(),<br>
 * and wasNull() requires a previous getXXX().<br>
 */
public class RSController
	extends APIController {

	/**
	 * Each flag is its own bit, so a state is their OR.
	 */
	public static final int FLAG_GET_CALLED			= 0x0001;
	public static final int FLAG_NEXT_CALLED		= 0x0010;
	public static final int FLAG_NO_MORE_ROWS		= 0x0100;

	public static final int FLAG_OPENED				= 0x1000;
	public static final int FLAG_CLOSED				= 0x10000;
	
	/**
	 * Example: state 0x1011 passes, and getFlags gives 0x1010.
	 */
	public static final APICall APICALL_NEXT =
		new APICallImpl(
			"next()",
			new int[] { FLAG_OPENED },
			new int[] { FLAG_CLOSED },
			new int[] { FLAG_NEXT_CALLED },
			new int[] { FLAG_GET_CALLED });

	/**
	 * Example: state 0x1010 passes, and getFlags gives 0x1011.
	 */
	public static final APICall APICALL_GET =
		new APICallImpl(
			"getXXX()",
			new int[] { FLAG_NEXT_CALLED },
			new int[] { FLAG_NO_MORE_ROWS },
			new int[] { FLAG_GET_CALLED },
			new int[] {  });

	public static final APICall APICALL_WASNULL =
		new APICallImpl(
			"wasNull()",
			new int[] { FLAG_GET_CALLED },
			new int[] {  },
			new int[] {  },
			new int[] {  });

}
