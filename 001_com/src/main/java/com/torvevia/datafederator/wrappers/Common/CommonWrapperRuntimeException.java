package com.torvevia.datafederator.wrappers.Common;

import com.torvevia.datafederator.common.Component;
import com.torvevia.datafederator.common.MessageHelper;
import com.torvevia.datafederator.common.i18n.Localizable;

import java.util.Locale;

/**
 * An localized "runtime" exception that can be raised by an internal wrapper.
 * <p>
 * These exceptions may be displayed to end-users, over JDBC, typically for
 * compile errors.
 */
public class CommonWrapperRuntimeException extends RuntimeException implements Localizable {
	private static final long serialVersionUID = 1L;
	/**
	 * Starts at the JVM default so getLocalizedMessage matches getMessage until setLocale is
	 * called.
	 */
	protected Locale locale = Locale.getDefault();

	private Component component;
	private String messageKey;
	private Object[] arguments;

	/**
	 * The message is not formatted here; it is built on each call, so a later setLocale changes
	 * what getLocalizedMessage returns.
	 */
	public CommonWrapperRuntimeException(Component component, String messageKey, Object[] arguments) {
		this.component = component;
		this.messageKey = messageKey;
		this.arguments = arguments;
	}

	/**
	 * Allow to write in server logs.
	 * @see Throwable#getMessage()
	 */
	public String getMessage() {
		return MessageHelper.format(component, Locale.getDefault(), messageKey, arguments);
	}

	/**
	 * Allow end users displays (for SQL exceptions messages).
	 * @see Throwable#getLocalizedMessage()
	 */
	public String getLocalizedMessage() {
		// Formats with the locale set through setLocale, while getMessage keeps the server default
		// for logs.
		return MessageHelper.format(component, locale, messageKey, arguments);
	}

	/**
	 * @see com.torvevia.datafederator.common.i18n.Localizable#setLocale(Locale)
	 */
	public void setLocale(Locale locale) {
		this.locale = locale;
	}

}
