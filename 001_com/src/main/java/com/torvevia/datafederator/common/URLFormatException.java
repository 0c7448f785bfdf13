package com.torvevia.datafederator.common;

/**
 * An exception caused by problems splitting the connection URI.
 */
public class URLFormatException extends Exception
{	
	/**
	 * No message or cause is attached. Callers can only tell that the URL could not be split.
	 */
	URLFormatException(){ }
}
