package com.sap.datafederator.service.exception;

/**
 * Class to construct id's for message bundle.
 * 
 * <p> Use <b><CODE>MessageResourceLocator</CODE></b> to supply the "prefix" to the messages stored in 
 * messages_xx properties files.</p>
 */
public class MessageResourceLocator {

	private String packageName;
	private String resourceId;

	/**
	 * Constructor for the MessageResourceLocator
	 * 
	 * @param thePackageName name of the package
	 * @param theResourceId  resourceId to be used
	 */
	public MessageResourceLocator(String thePackageName, String theResourceId) {
		packageName = thePackageName;
		resourceId = theResourceId;
	}

	/**
	 * @return the resource id, derived from the package name and resourceId constructor property
	 */
	public String getResourceBundleID() {
		// For example package "a.b" and resource id "en" give "a.b.resource.messages_en"; null
		// parts become the text "null".
		return packageName + ".resource.messages_" + resourceId;
	}
}
