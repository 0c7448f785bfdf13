/*
 * Exception for the XML query engine: each one carries a message key and its arguments under the
 * shared "xmlqueryengine" component.
 */
package com.torvevia.datafederator.wrappers.XML.Engine.Exception;

import com.torvevia.datafederator.common.Component;
import com.torvevia.datafederator.wrappers.XML.Commons.Exception.XMLException;

public class EngineException extends XMLException {

	private static final long serialVersionUID = 1;

	static final Component COMPONENT = new Component(
			EngineException.class.getPackage(), "xmlqueryengine");

	public EngineException(String messageKey, Object[] arguments) {
		super(COMPONENT, messageKey, arguments);
	}

}
