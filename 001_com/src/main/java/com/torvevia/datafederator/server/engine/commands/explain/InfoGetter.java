package com.torvevia.datafederator.server.engine.commands.explain;

/**
 * Describes the methods to get information from an object
 */
public abstract class InfoGetter
{
	/**
	 * Sets the information name to return
	 */
	public abstract void setInfoName(String infoName);
	
	
	/**
	 * Returns the given informaton about the object passed
	 */
	public abstract String getInfo(Object object);
	
	
	/**
	 * Returns an extended information about the object passed
	 */
	public abstract StringBuilder appendInfo(StringBuilder sb, TreeIndentator indentator, Object object, boolean isLast, boolean leafOnly, boolean isWrapperObject);
}
