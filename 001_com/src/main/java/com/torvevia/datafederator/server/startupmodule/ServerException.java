package com.torvevia.datafederator.server.startupmodule;

/**
* The exception thrown when the server can't proceed.
*/
public class ServerException extends Exception
{
	/**
	 * @param message Exception message.
	 */
	protected ServerException(String message)
	{
		// The constructor is protected, so only this package or subclasses create it.
		super(message);
	}
}
