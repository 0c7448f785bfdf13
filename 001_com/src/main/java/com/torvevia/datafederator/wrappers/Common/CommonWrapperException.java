package com.torvevia.datafederator.wrappers.Common;

import com.torvevia.datafederator.common.Component;
import com.torvevia.datafederator.common.MessageHelper;
import com.torvevia.datafederator.spi.wrapper.WrapperException;

import java.util.Locale;

/**
 * An exception that can be raised by an internal wrapper.
 * <p>
 * These exceptions may be displayed to end-users, over JDBC, typically for
 * compile errors.
 * 
 * @see WrapperException
 */
public class CommonWrapperException extends WrapperException {

	private Component component;
	private String messageKey;
	private Object[] arguments;

	public CommonWrapperException(Component component, String messageKey, Object[] arguments) {
		// The message text is passed as null because getMessage and getLocalizedMessage build it
		// on demand from the key; the SQL state and vendor code are looked up once here from the
		// same key.
		super(null, MessageHelper.getSQLState(component, messageKey), MessageHelper.getVendorCode(component, messageKey));

		this.component = component;
		this.messageKey = messageKey;
		this.arguments = arguments;
	}

	/**
	 * Allow to write in server logs.
	 */
	public String getMessage() {
		return MessageHelper.format(component, Locale.getDefault(), messageKey, arguments);
	}

	/**
	 * Allow end users displays (for SQL exceptions messages).
	 */
	public String getLocalizedMessage() {
		// locale is not declared in this class, so it comes from WrapperException; the end-user
		// text follows that locale while getMessage always uses the JVM default.
		return MessageHelper.format(component, locale, messageKey, arguments);
	}

}
