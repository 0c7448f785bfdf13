package com.torvevia.datafederator.sourcedefiner;

/**
 * Names one property whose current value can deactivate a configuration property; a match against
 * either the plain values or the regexp values is enough.
 */
public interface ActivatorReference {
	/**
	 * get the activator property name
	 * the configuration property will be deactivated if the value of the activator 
	 * property matches one of the <code>#getPropertyValues#</code> or <code>#getRegexpValues#</code> 
	 * @return the activator property name
	 */
	public String getPropertyName();
	/**
	 * get the deactivator values
	 * if the value of the {@link ActivatorReference#getPropertyName} matches one of these values
	 * the configuration property will be deactivated  
	 * @return the deactivator values
	 */
	public String[] getPropertyValues();
	
	/**
	 * get the deactivator regexp value
	 * if the value of the {@link ActivatorReference#getPropertyName} matches one of these values
	 * the configuration property will be deactivated  
	 * @return the deactivator regexp values
	 */
	public String[] getRegexpValues();
}
