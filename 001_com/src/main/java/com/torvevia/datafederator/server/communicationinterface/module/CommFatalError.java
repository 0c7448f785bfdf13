/*
 * Unchecked exception that writes its message and its own stack trace to TraceLog.Error as soon as
 * it is constructed, so every instance is logged even if never caught.
 */
package com.torvevia.datafederator.server.communicationinterface.module;

import com.torvevia.datafederator.common.ExceptionHelper;
import com.sap.tracelog.TraceLog;

public class CommFatalError extends RuntimeException {

	public CommFatalError(String msg) {
		super(msg);
		TraceLog.Error(msg + ExceptionHelper.stackTrace(this));
	}

	public CommFatalError(String msg, Throwable e) {
		super(msg, e);
		TraceLog.Error(msg + ExceptionHelper.stackTrace(this));
	}
}
