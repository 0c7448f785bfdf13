/*
 * Callback through which CascadeCloseThread records any Throwable from its background close.
 */
package com.torvevia.datafederator.server.util.cascade;

public interface HiddenExceptionLogger
{
	public void log(Throwable t);
}
