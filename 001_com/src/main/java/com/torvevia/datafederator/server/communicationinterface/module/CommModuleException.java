/*
 * Checked exception whose two constructors both log the message and the new instance's stack trace
 * through TraceLog.S, so each one is recorded at creation, before any handler sees it.
 */
package com.torvevia.datafederator.server.communicationinterface.module;

import com.torvevia.datafederator.common.ExceptionHelper;
import com.sap.tracelog.TraceLog;

/**
 * Exception raised by a Communication Module.
 */
public class CommModuleException extends Exception {

	public CommModuleException(String msg) {
		super(msg);
		TraceLog.S(msg + ExceptionHelper.stackTrace(this));
	}

	public CommModuleException(String msg, Throwable e) {
		super(msg, e);
		TraceLog.S(msg + ExceptionHelper.stackTrace(this));
	}
}
