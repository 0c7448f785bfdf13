package com.torvevia.datafederator.server.api;

import com.torvevia.datafederator.common.api.LSDriverException;
import com.torvevia.datafederator.server.util.ErrorCodes;

/**
 * Exception thrown by LeSelect JDBC driver when an unmanaged error occurs
 */
public class LSDriverInternalException extends LSDriverException {

	public LSDriverInternalException(String reason) {
		// 10001 is the fixed error code for every internal error.
		super(reason, ErrorCodes.INTERNAL_ERROR);
	}

}
