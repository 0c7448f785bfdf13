package com.torvevia.datafederator.sourcedefiner;

import com.torvevia.datafederator.sourcedefiner.checkers.PropertyCheckerInterface;

/**
 * A property with an optional checker and activation links to other properties.
 */
public interface ConfigurationProperty  extends UpdatableConfigurationProperty {

	/**
	 * return the property checker or null if no checker is specified
	 * setting a value requires the value to be compliant with the checker
	 * otherwise a {@link CheckerException} is thrown
	 * @return the property checker or null if no checker is specified
	 */
	PropertyCheckerInterface getChecker();
	
	/**
	 * return the deactivators property
	 * if the current configuration property is one of dependent properties and  
	 * (i) if activators are empty the dependent property is active by default
	 * (ii) if one of the activator is active the current configuration property is active
	 * (iii) if all of the activators are not active the current configuration property is deactivated
	 * @return the deactivator property
	 */
	ActivatorReference [] getActivators();
	
	/**
	 * return the dependent configuration properties
	 * if the current configuration property is one of deactivator properties of a configuration property
	 * then the current activator value will influence the status (active/not active) of the dependent properties 
	 * @return the dependent configuration properties
	 */
	ConfigurationProperty [] getDependents();
	
	/**
	 * Is the property deactivated ?
	 *  
	 * @return true if if the current configuration property is deactivated false otherwise
	 */
	boolean isDeactivated();
}
