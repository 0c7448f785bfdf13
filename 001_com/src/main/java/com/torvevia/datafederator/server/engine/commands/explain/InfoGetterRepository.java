package com.torvevia.datafederator.server.engine.commands.explain;

import java.util.Enumeration;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Repository of information getter class names
 */
public class InfoGetterRepository
{

	
	/*********************************************************************
	 * ATTRIBUTES
	 *********************************************************************/
	private static ResourceBundle mappings;
	
	
	/*********************************************************************
	 * METHODS
	 *********************************************************************/
	/** 
	 * Static initializer for the #InfoGetterRepository
	 */	
	static {
		// The bundle is named after this class, so a properties resource with the same qualified
		// name must be on the classpath, or class initialisation fails.
		synchronized (InfoGetterRepository.class) {
			mappings = ResourceBundle.getBundle(InfoGetterRepository.class.getName());
		}		
	}
	
	/**
	 * Returns the class name corresponding to the given information name
	 */
	public static String getGetterClassName(String infoName)
	{
	    try {
	    	// Keys are looked up in lower case, so bundle keys must be lower case too; a missing
	    	// key or null name gives null rather than an exception.
	    	return mappings.getString(infoName.toLowerCase(Locale.ENGLISH));
	    }
	    catch (Throwable e) {
	        return null;
	    }
	}
	
	
	/**
	 * Returns an enumeration of all the information getters name 
	 */
	public static Enumeration<String> getInfoNames() {
		return mappings.getKeys();
	}	
}
